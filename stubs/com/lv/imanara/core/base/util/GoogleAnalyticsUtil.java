// Stand-in for the analytics service (not rebuilt here): it logs the screen name, so a run can see it.
package com.lv.imanara.core.base.util;

import android.content.Context;

public final class GoogleAnalyticsUtil {

    private GoogleAnalyticsUtil() {
    }

    public static void sendScreen(Context context, String screenName) {
        LogUtil.d("GoogleAnalytics sendScreen: " + screenName);
    }
}
