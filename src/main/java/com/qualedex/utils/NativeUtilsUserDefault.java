package com.qualedex.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user defaults of the game, kept in the app's SharedPreferences.
 */
public class NativeUtilsUserDefault {
    private static Context context;

    public static void configure (Context p_context) {
        // Every static getter reads through this context, so configure must run before them.
        context = p_context;
    }

    /**
     * Returns the value stored under key, or defaultValue when none is stored.
     */
    public static String getEncryptedStringForKey(String key, String defaultValue) {
        // Call this only after configure; UtilActivity calls configure in its onCreate.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
