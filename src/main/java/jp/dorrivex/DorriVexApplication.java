/*
 * Application entry point. Its onCreate hands the application context to SharedPreferencesUtil
 * before any activity runs, which the preference reads require.
 */
package jp.dorrivex;

import android.app.Application;

import com.lv.imanara.core.base.util.SharedPreferencesUtil;

/**
 * アプリ。起動時にSharedPreferencesUtilへアプリのContextを渡す。
 */
public class DorriVexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferencesUtil.init(this);
    }
}
