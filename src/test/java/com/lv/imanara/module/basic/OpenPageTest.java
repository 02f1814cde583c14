/*
 * Robolectric tests of how the app starts and how WebServiceActivity loads its page. They cover
 * the launcher's hand-off, the GET load with its title and progress layout, and the member ids
 * sent with the first request, either as POST data or as query parameters. Preferences are written
 * straight into the default SharedPreferences, which SharedPreferencesUtil reads, and the
 * Screens.Device shadow records POST requests.
 */
package com.lv.imanara.module.basic;

import static com.lv.imanara.module.basic.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.*;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import jp.dorrivex.*;

/** The start, opening a page, and the member's ids sent with the first request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Device.class)
public class OpenPageTest {

    @Test
    public void launcherOpensTheFirstTab() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent tab = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebServiceActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("ホーム", tab.getStringExtra("TITLE"));
        assertEquals("home", tab.getStringExtra("WINDOW_ID"));
        assertTrue(launcher.isFinishing());
        // Starting the intent that the launcher sent loads the first tab's URL.
        assertEquals("https://member-portal.example/", shadowOf(webView(start(tab).get())).getLastLoadedUrl());
    }

    @Test
    public void pageIsLoadedByGetUnderTheGivenTitleWithProgress() {
        String url = "https://member-portal.example/news";
        WebServiceActivity activity = start(page(url).putExtra("TITLE", "お知らせ")).get();
        WebView web = webView(activity);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The user agent gets a postfix after a space, in the way HTML5WebView.setUserAgentPostfix
        // adds it.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" IMANARA/dorrivex"));
        View progress = activity.findViewById(R.id.progress_layout);
        client(activity).onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client(activity).onPageFinished(web, url);
        assertEquals("お知らせ", ((Toolbar) activity.findViewById(R.id.tool_bar)).getTitle().toString());
        // 450 ms after the page finishes, the progress layout is still visible; by 500 ms it is
        // gone. So it is hidden after a delay that ends between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void untitledPageShowsThePageTitle() {
        WebServiceActivity activity = start(page("https://member-portal.example/")).get();
        // With no title extra, the toolbar title becomes the URL of the page that started.
        shadowOf(webView(activity)).pushEntryToHistory("https://member-portal.example/top");
        client(activity).onPageStarted(webView(activity), "https://member-portal.example/top", null);
        assertEquals("https://member-portal.example/top", ((Toolbar) activity.findViewById(R.id.tool_bar)).getTitle().toString());
    }

    /**
     * Reference MD5 in lowercase hex, zero-padded to 32 digits by %032x, to compare with the
     * output of CreateMd5.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void memberIdsGoWithTheFirstRequest() throws Exception {
        // commit writes synchronously, so the activity can read the ids as soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cid", "C0012").putString("imanara_id", "IM345").commit();
        // Expected cipher: the MD5 of the stored iMANARA id followed by the key characters.
        String cipher = "imanara_id=" + md5("IM345K9qP");
        String url = "https://member-portal.example/login";

        // appendCID alone sends a POST of cid=value to the page URL instead of a GET.
        Device device = device(start(page(url).putExtra("appendCID", true)).get());
        assertEquals(url, device.postedUrl);
        assertEquals("cid=C0012", device.postedData);

        device = device(start(page(url).putExtra("appendCID", true).putExtra("appendImanaraID", true)).get());
        // With both flags, the POST body joins the two fields with &, CID first.
        assertEquals("cid=C0012&" + cipher, device.postedData);

        device = device(start(page(url).putExtra("appendImanaraID", true)).get());
        // appendImanaraID alone is a GET with nothing posted. The cipher is appended after ?, or
        // after & when the URL already has a query.
        assertNull(device.postedUrl);
        assertEquals(url + "?" + cipher, device.getLastLoadedUrl());
        assertEquals(url + "?a=1&" + cipher,
                device(start(page(url + "?a=1").putExtra("appendImanaraID", true)).get()).getLastLoadedUrl());
    }

    @Test
    public void scratchIdsKeepTheInstallId() {
        String url = "https://member-portal.example/scratch?";
        String first = shadowOf(webView(start(page(url).putExtra("appendScratchIDs", true)).get())).getLastLoadedUrl();
        // The install id is a 36-character UUID string followed by a fixed app id parameter. \Q
        // and \E quote the URL so its ? is matched literally.
        assertTrue(first, first.matches("\\Q" + url + "\\Ea_install_id=[0-9a-f-]{36}&n_shop_account_app_id=1024"));
        // A second start gives the same URL because the install id is stored on first use.
        assertEquals(first, shadowOf(webView(start(page(url).putExtra("appendScratchIDs", true)).get())).getLastLoadedUrl());
    }
}
