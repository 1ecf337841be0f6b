/*
 * Keeps a map from number to display alias, persisted as JSON text in a hidden file in the app
 * directory, and derives a Selection of filter options from it. The single instance loads the file
 * once, on first access. setAlias updates the map and rewrites the whole file, but options are
 * only rebuilt through reload or the first getOptions. A built Selection lists each non-empty
 * alias, then a catch-all "#others#" entry in the last position. isEnabled checks a key against
 * that Selection and maps unknown keys to the catch-all.
 */
package com.seldetor.voice_tool.action;

import android.text.TextUtils;
import android.util.SparseArray;

import com.seldetor.utils.FileUtils;
import com.seldetor.utils.Logger;
import com.seldetor.voice_tool.config.FileConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class AliasStore {

    private static AliasStore instance;
    private File aliasFile;
    /**
     * Starts empty so lookups and isEmpty work when the file is missing or unreadable.
     */
    public JSONObject aliases = new JSONObject();
    /**
     * Stays null when the file is missing or empty; isEnabled then treats every key as enabled
     * until getOptions or reload builds one.
     */
    public Selection options;

    private AliasStore() {
        load();
    }

    public static AliasStore getInstance() {
        if (instance == null) {
            instance = new AliasStore();
        }
        return instance;
    }

    /**
     * aliasFile is set before reading, so setAlias can still write the file after a failed read. A
     * read or parse error is only logged, and the previous aliases stay.
     */
    public void load() {
        aliasFile = new File(FileConfig.APP_DIR, ".alias_map");
        try {
            String content = FileUtils.readFile(aliasFile);
            if (!TextUtils.isEmpty(content)) {
                aliases = new JSONObject(content);
                options = buildOptions(aliases);
            }
        } catch (Exception e) {
            Logger.log("暂未设置联系人备注");
        }
    }

    /**
     * A null or empty alias removes the entry. Options are not rebuilt here; call reload to
     * reflect the change.
     */
    public void setAlias(String number, String alias) {
        try {
            if (TextUtils.isEmpty(alias)) {
                aliases.remove(number);
            } else {
                aliases.put(number, alias);
            }
            FileUtils.writeFile(aliasFile.getPath(), aliases.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the number itself when there is no entry or the value is not a String. For
     * example, getAlias("123") with no entry returns "123".
     */
    public String getAlias(String number) {
        String result = number;
        try {
            result = (String) aliases.get(number);
        } catch (Exception e) {
        }
        return result;
    }

    public boolean isEmpty() {
        return aliases.length() == 0;
    }

    /**
     * checked only ever stores true, so a non-null lookup means checked. A key with no alias entry
     * is judged by the "#others#" entry.
     */
    public boolean isEnabled(String key) {
        if (options != null) {
            String realKey = key;
            if (!options.values.containsKey(key)) {
                realKey = "#others#";
            }
            Boolean checked = options.checked.get(realKey);
            return checked != null;
        } else {
            return true;
        }
    }

    /**
     * Built lazily from the current aliases. Later setAlias calls are not seen until reload.
     */
    public Selection getOptions() {
        if (this.options == null) {
            this.options = buildOptions(aliases);
        }
        return this.options;
    }

    public void reload() {
        this.options = buildOptions(aliases);
    }

    /**
     * Empty values are skipped without using a position, so positions stay contiguous. For
     * example, {"a":"A","b":"","c":"C"} gives a→0, c→1 and "#others#"→2. Order follows JSONObject
     * key iteration.
     */
    public static Selection buildOptions(JSONObject obj) {
        Selection selection = new Selection();
        int i = 0;
        if (obj.length() > 0) {
            Iterator keys = obj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = obj.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    selection.addEntry(key, value, i);
                    i++;
                }
            }
            selection.addEntry("#others#", "其他", i);
        } else {
            selection.addEntry("#others#", "其他", 0);
        }
        return selection;
    }

    /**
     * values, keys, checked and positions are kept in step by addEntry. keys maps a position back
     * to its key.
     */
    public static class Selection {
        public LinkedHashMap<String, String> values = new LinkedHashMap<>();
        public LinkedHashMap<String, Boolean> checked = new LinkedHashMap<>();
        public SparseArray<String> keys = new SparseArray<>();
        public List<Integer> positions = new ArrayList<>();

        /**
         * Every new entry starts checked, and its position is recorded as selected.
         */
        public void addEntry(String key, String value, int position) {
            values.put(key, value);
            keys.put(position, key);
            checked.put(key, true);
            positions.add(position);
        }

        public Integer[] getPositions() {
            return positions.toArray(new Integer[positions.size()]);
        }

        /**
         * checked is cleared first, so any key whose position is not in selected becomes
         * unchecked.
         */
        public void setPositions(Integer[] selected) {
            positions = new ArrayList<>(Arrays.asList(selected));
            checked.clear();
            for (int i = 0; i < selected.length; i++) {
                int position = selected[i];
                String key = keys.get(position);
                checked.put(key, true);
                Logger.log("pos:" + position + " -- key:" + key + " -- selected:true");
            }
        }

        /**
         * Sets positions back to 0..size-1 but leaves checked unchanged.
         */
        public void resetPositions() {
            positions.clear();
            for (int i = 0; i < values.size(); i++) {
                positions.add(i);
            }
        }
    }

}
