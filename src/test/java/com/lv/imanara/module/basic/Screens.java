/*
 * Test helpers that build the intent WebServiceActivity is started with and run it through
 * Robolectric's full lifecycle. They also reach the web view inside its webview_parent container,
 * together with the client and shadow set on it. Device is a WebView shadow that records POSTs and
 * keeps credentials in memory, keyed by host and realm. It is active only in test classes that
 * name it in @Config.
 */
package com.lv.imanara.module.basic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

import jp.dorrivex.R;

/** Starts WebServiceActivity as the app does and reaches its web view. */
public final class Screens {

    public static Intent page(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), WebServiceActivity.class)
                .putExtra(WebServiceActivity.EXTRA_KEY_URL, url);
    }

    public static ActivityController<WebServiceActivity> start(Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the page load has already
        // been requested when this returns.
        return Robolectric.buildActivity(WebServiceActivity.class, intent).setup();
    }

    public static WebView webView(WebServiceActivity activity) {
        // Assumes the web view is the container's first child.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webview_parent)).getChildAt(0);
    }

    public static WebViewClient client(WebServiceActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    public static Device device(WebServiceActivity activity) {
        // Works only when the test class installs Device as the WebView shadow; otherwise the cast
        // fails.
        return Shadow.extract(webView(activity));
    }

    /** The device's part that Robolectric's WebView leaves out: POST and the credentials it keeps. */
    @Implements(WebView.class)
    public static class Device extends ShadowWebView {
        String postedUrl;
        String postedData;
        private final Map<String, String[]> credentials = new HashMap<>();

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
            // Pushing the URL makes getUrl report the posted page, as a real load would.
            pushEntryToHistory(url);
        }

        @Implementation
        protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
            // The key is host and realm joined by a space. Setting the same pair again overwrites
            // the earlier entry.
            credentials.put(host + " " + realm, new String[] {username, password});
        }

        @Implementation
        protected String[] getHttpAuthUsernamePassword(String host, String realm) {
            // Returns null for a host and realm that were never stored.
            return credentials.get(host + " " + realm);
        }
    }
}
