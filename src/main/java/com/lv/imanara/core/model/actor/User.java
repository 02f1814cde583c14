/*
 * Singleton that reads the member's CID and iMANARA id from shared preferences. Both getters
 * return null until something has stored the value.
 */
package com.lv.imanara.core.model.actor;

import com.lv.imanara.core.base.util.SharedPreferencesUtil;

/**
 * 会員。会員登録で保存されたIDを返す。
 */
public final class User {

    private static final String KEY_CID = "cid";
    private static final String KEY_IMANARA_ID = "imanara_id";

    /**
     * Created eagerly. The object holds no state of its own, and each getter reads the preferences
     * again.
     */
    private static final User sInstance = new User();

    private User() {
    }

    public static User getInstance() {
        return sInstance;
    }

    public String getCID() {
        return SharedPreferencesUtil.getString(KEY_CID);
    }

    public String getImanaraId() {
        return SharedPreferencesUtil.getString(KEY_IMANARA_ID);
    }
}
