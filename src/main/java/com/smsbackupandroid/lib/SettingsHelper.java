package com.smsbackupandroid.lib;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's stored settings (its default SharedPreferences).
 */
public class SettingsHelper {

    /**
     * Returns defaultValue when the key has never been stored.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
