/*
 * WebView with JavaScript enabled. Its chrome client places a page's full-screen view, such as a
 * video, on top of the activity's decor view and removes it again. mCustomView and its callback
 * are set together when full screen begins, and mCustomView is cleared when it ends, so
 * inCustomView tells a back handler whether to close full screen first. The context must be an
 * Activity, because the view is added to that activity's window.
 */
package com.lv.imanara.core.model.view.component;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * JavaScriptを有効にし、ページの全画面表示(動画など)を画面の上に表示するWebView。
 */
public class HTML5WebView extends WebView {

    /** 全画面表示中のView */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Both fields are filled before the view is attached, so hideCustomView can later
                // find the view and notify the page.
                mCustomView = view;
                mCustomViewCallback = callback;
                ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).addView(view,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });
    }

    /**
     * 全画面表示を閉じ、ページに知らせる。
     */
    public void hideCustomView() {
        // A second call, or a call outside full screen, does nothing.
        if (mCustomView == null) {
            return;
        }
        View view = mCustomView;
        // Cleared before the view is removed and the callback runs, so inCustomView reports false
        // from this point on.
        mCustomView = null;
        ((ViewGroup) view.getParent()).removeView(view);
        mCustomViewCallback.onCustomViewHidden();
    }

    public boolean inCustomView() {
        return mCustomView != null;
    }

    public void setUserAgentPostfix(String postfix) {
        WebSettings settings = getSettings();
        // Appends to the current string after one space. Calling this twice adds the postfix
        // twice.
        settings.setUserAgentString(settings.getUserAgentString() + " " + postfix);
    }
}
