/*
 * Reads the install id from the default shared preferences through SharedPreferencesUtil and
 * creates it on first use, so SharedPreferencesUtil must be initialised before this runs.
 */
package com.lv.imanara.core.base.manager;

import com.lv.imanara.core.base.util.SharedPreferencesUtil;

import java.util.UUID;

/**
 * アプリが保存する設定値を扱う。
 */
public final class PreferencesManager {

    private static final String KEY_INSTALL_ID = "install_id";

    /**
     * インストールIDを返す。初回に作成して保存する。
     */
    public static String getInstallId() {
        String installId = SharedPreferencesUtil.getString(KEY_INSTALL_ID);
        // A random UUID is generated only when no value is stored. Later calls return the stored
        // string unchanged.
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            SharedPreferencesUtil.setString(KEY_INSTALL_ID, installId);
        }
        return installId;
    }
}
