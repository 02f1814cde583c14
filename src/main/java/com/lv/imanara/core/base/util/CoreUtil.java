/*
 * Static helpers that force a window to full brightness and later restore it, plus access to the
 * WebView default user agent. brightnessIncrease remembers the raised window through a weak
 * reference, so backToUserSetBrightness can undo the change without keeping the activity alive.
 */
package com.lv.imanara.core.base.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import java.lang.ref.WeakReference;

/**
 * 画面の明るさとUser-Agentのユーティリティ。
 */
public final class CoreUtil {

    /** 最後に明るさを上げたウィンドウ */
    private static WeakReference<Window> sRaisedWindow = new WeakReference<>(null);

    /**
     * 画面を最大の明るさにする。
     */
    public static void brightnessIncrease(Activity activity) {
        setScreenBrightness(activity.getWindow(), WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
        // Only the most recent window is remembered. Raising a second window before restoring
        // replaces the reference to the first.
        sRaisedWindow = new WeakReference<>(activity.getWindow());
    }

    /**
     * 明るさを上げたウィンドウを、ユーザーが設定した明るさに戻す。
     */
    public static void backToUserSetBrightness() {
        Window window = sRaisedWindow.get();
        // Nothing happens if no window was raised, if it was already restored, or if it has been
        // garbage-collected.
        if (window != null) {
            setScreenBrightness(window, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
            sRaisedWindow.clear();
        }
    }

    private static void setScreenBrightness(Window window, float brightness) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = brightness;
        // Changed attributes take effect only after they are written back with setAttributes.
        window.setAttributes(params);
    }

    /**
     * 端末のWebViewのデフォルトUser-Agentを返す。
     */
    public static String getUserAgent(Activity activity) {
        return WebSettings.getDefaultUserAgent(activity);
    }
}
