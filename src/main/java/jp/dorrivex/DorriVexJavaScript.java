/*
 * Works as a JavaScript bridge. When a WebView has this object registered under
 * NAME_I_CAFE_JAVA_SCRIPT, loading EXEC_JAVA_SCRIPT passes the page's whole outer HTML to
 * outerHTML, which logs it and hands it to MemberCardHelper for offline storage.
 */
package jp.dorrivex;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.lv.imanara.core.base.util.LogUtil;

public class DorriVexJavaScript {

    public static final String NAME_I_CAFE_JAVA_SCRIPT = "mxzHcMD4M7DACB7WD8wf";

    public static final String EXEC_JAVA_SCRIPT = "javascript:window." + NAME_I_CAFE_JAVA_SCRIPT + ".outerHTML(document.documentElement.outerHTML);";


    private Activity mActivity;

    public DorriVexJavaScript(Activity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void outerHTML(String html) {
        LogUtil.d(html);
        MemberCardHelper.getInstance().saveOfflineCardHtml(mActivity, html);
    }
}
