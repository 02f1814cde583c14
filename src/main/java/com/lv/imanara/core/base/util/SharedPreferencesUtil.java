/*
 * Static access to the app's default SharedPreferences through an application context stored by
 * init. init must run before any read or write; DorriVexApplication calls it in onCreate.
 */
package com.lv.imanara.core.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * アプリのデフォルトSharedPreferencesへの読み書き。
 */
public final class SharedPreferencesUtil {

    private static Context sContext;

    /**
     * アプリ起動時に呼び出す。
     */
    public static void init(Context context) {
        // Stores the application context rather than the caller, so no activity is held in a
        // static field.
        sContext = context.getApplicationContext();
    }

    public static void setString(String key, String value) {
        // apply writes to disk asynchronously, but getString sees the new value at once.
        preferences().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // Returns null when the key was never stored, and callers treat null as "not set".
        return preferences().getString(key, null);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }
}
