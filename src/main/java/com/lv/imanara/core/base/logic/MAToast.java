/*
 * Thin wrapper that returns a plain Android Toast for the given text and duration; the caller
 * still has to call show.
 */
package com.lv.imanara.core.base.logic;

import android.content.Context;
import android.widget.Toast;

/**
 * アプリのトースト。
 */
public final class MAToast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
