/*
 * Process-wide holder of the private preferences file "shakeme_torch" for boolean settings. The
 * first getInstance call builds it from the given context, and later calls return it. Unwritten
 * keys read false, and setBoolean applies edits in memory at once while saving to disk in the
 * background.
 */
package com.gardatix.chocolate.torch.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    private static SettingsStore instance = null;
    private SharedPreferences prefs;
    private SettingsStore(Context context) {

        prefs = context.getSharedPreferences("shakeme_torch", Context.MODE_PRIVATE);

    }
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }


    public Boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }
    public void setBoolean(String key, Boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
