/*
 * Debug and error log helpers that write every message under one fixed tag, which the tests filter
 * on.
 */
package com.lv.imanara.core.base.util;

import android.util.Log;

/**
 * アプリのログ出力。
 */
public final class LogUtil {

    private static final String TAG = "IMANARA";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
