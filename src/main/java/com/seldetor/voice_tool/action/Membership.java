/*
 * Decides whether the user counts as paid, from a stored preference flag or, failing that, from an
 * encrypted benefits file in the app directory. A paid result found in the file is written back to
 * the flag. Later calls then return 1 from preferences without reading the file again. Nothing
 * here sets the flag back to false.
 */
package com.seldetor.voice_tool.action;

import com.seldetor.utils.FileUtils;
import com.seldetor.voice_tool.AppFlags;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.req.model.ActivateRes;
import com.seldetor.voice_tool.utils.SingleGson;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.security.AES;

import java.io.File;

public class Membership {

    private static Membership instance;
    private int paidState;

    public static Membership getInstance() {
        if (instance == null) {
            instance = new Membership();
        }
        return instance;
    }

    private Membership() {
    }

    /**
     * Returns 1 or 0. A type 0 benefit counts as paid with no expiry. Type 1 counts only while the
     * current time in seconds is below expire_time, e.g. now 999 and expire_time 1000 gives 1.
     * Other types, or no file, give 0.
     */
    public int isPaid() {
        boolean f = Preferences.instance().getBoolean("paid", AppFlags.DEFAULT_PAID);
        if (f) {
            paidState = 1;
        } else {
            paidState = 0;
            ActivateRes.Data data = loadBenefits();
            if (data != null) {
                if (data.type == 0) {
                    paidState = 1;
                } else if (data.type == 1) {
                    if (System.currentTimeMillis() / 1000 < data.expire_time) {
                        paidState = 1;
                    }
                }
                if (paidState == 1) {
                    Preferences.instance().putBoolean("paid", true);
                }
            }
        }
        return paidState;
    }

    /**
     * Returns null when the file is missing, or on any read, decrypt or parse error.
     */
    public ActivateRes.Data loadBenefits() {
        File df = new File(FileConfig.APP_DIR, ".benefits");
        try {
            if (df.exists()) {
                String data = FileUtils.readFile(df);
                String json = AES.decrypt("YOUR_BENEFITS_KEY", data);
                ActivateRes.Data benefits = SingleGson.get().fromJson(json, ActivateRes.Data.class);
                return benefits;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
