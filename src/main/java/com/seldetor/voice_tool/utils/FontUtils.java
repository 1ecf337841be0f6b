/*
 * Makes a font from the assets the app's default: the static Typeface fields (DEFAULT,
 * SANS_SERIF, SERIF, MONOSPACE) and the system font map's "sans-serif" are replaced through
 * reflection. A field that cannot be replaced keeps the system font.
 */
package com.seldetor.voice_tool.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.util.Map;

public class FontUtils {

    private static FontUtils instance;

    public static FontUtils getInstance() {
        if (instance == null) {
            instance = new FontUtils();
        }
        return instance;
    }

    private FontUtils() {
    }

    public void replaceSystemDefaultFontFromAsset(Context context, String fontAssetPath) {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontAssetPath);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        for (String name : new String[]{"DEFAULT", "SANS_SERIF", "SERIF", "MONOSPACE"}) {
            replaceStaticField(name, typeface);
        }
        try {
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Typeface> fontMap = (Map<String, Typeface>) field.get(null);
            fontMap.put("sans-serif", typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void replaceStaticField(String name, Typeface typeface) {
        try {
            Field field = Typeface.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
