/*
 * Robolectric tests of how WebServiceActivity browses. Each test starts the screen through
 * Screens.page and Screens.start, with the Screens.Device shadow that adds POST support and stored
 * credentials. The tests drive the activity's WebViewClient, chrome client, download listener and
 * key handling directly. They then check the intents recorded by the shadow activity, the web
 * view's history and the dialogs shown. Expected tab titles, URLs and window ids are the entries
 * of the app's tab arrays.
 */
package com.lv.imanara.module.basic;

import static com.lv.imanara.module.basic.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import jp.dorrivex.R;

/** Links, downloads, basic authentication, back key, rotation, analytics, tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Device.class)
public class BrowserTest {

    private static final String URL = "https://member-portal.example/news";

    @Test
    public void linksGoToTheAppsThatHandleThem() {
        WebServiceActivity activity = start(page(URL)).get();
        WebView web = webView(activity);
        WebViewClient client = client(activity);
        // A file URL is swallowed: the client reports it as handled but starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///data/secret.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // tel and mailto links each become an ACTION_VIEW intent that carries the same URI.
        for (String url : new String[] {"tel:0312345678", "mailto:info@member-portal.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }
        // From here on an activity must resolve, so only apps registered with the package manager
        // can be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("zxing");
        filter.addDataScheme("market");
        // Registers one fake app that handles zxing and market VIEW intents. The second intent
        // link names a package that is not registered.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        shadowOf(web).pushEntryToHistory(URL);
        // Each pair is the package named in the intent link and the URI expected to be started.
        // The installed scanner receives the zxing URI, and the absent package leads to a market
        // details link for that package.
        String[][] opened = {{"com.example.scanner", "zxing://scan/"}, {"com.example.absent", "market://details?id=com.example.absent"}};
        for (String[] app : opened) {
            // A page is pushed before each intent link so the client has an earlier page to step
            // back to.
            shadowOf(web).pushEntryToHistory("https://member-portal.example/apps");
            assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=" + app[0] + ";end"));
            assertEquals(Uri.parse(app[1]), shadowOf(activity).getNextStartedActivity().getData());
            // After the intent link is handled, the view is back on the first page.
            assertEquals(URL, web.getUrl());
        }
        // Each of the two intent links made the view go back once, undoing the page pushed before
        // it.
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        // Ordinary https links are not overridden and are left to the web view to load.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://member-portal.example/event"));
    }

    @Test
    public void downloadIsHandedToAViewer() {
        WebServiceActivity activity = start(page(URL)).get();
        // Calls the listener the activity registered, as the web view would for a PDF attachment.
        // The viewer intent keeps both the URL and the MIME type.
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("https://member-portal.example/guide.pdf", "UA", "attachment", "application/pdf", 1024);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("https://member-portal.example/guide.pdf"), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
    }

    private static class AuthRequest extends HttpAuthHandler {
        String answer;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            return true;
        }

        @Override
        public void proceed(String username, String password) {
            answer = username + ":" + password;
        }

        @Override
        public void cancel() {
            answer = "cancelled";
        }
    }

    private static AuthRequest askCredentials(WebServiceActivity activity) {
        AuthRequest request = new AuthRequest();
        // Fires the client's auth callback for one fixed host and realm. Any answer given ends up
        // in request.answer.
        client(activity).onReceivedHttpAuthRequest(webView(activity), request, "member-portal.example", "staff");
        return request;
    }

    /**
     * Fills the latest dialog and clicks a button. It then runs queued main-looper work and clears
     * the recorded dialogs, so later checks see only new dialogs.
     */
    private static void answerDialog(String userName, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.http_auth_user_name)).setText(userName);
        ((EditText) dialog.findViewById(R.id.http_auth_password)).setText("pw");
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    @Test
    public void basicAuthenticationAsksOnceAndKeepsTheCredentials() {
        WebServiceActivity activity = start(page(URL)).get();
        AuthRequest cancelled = askCredentials(activity);
        answerDialog("nobody", AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the first dialog cancels its request, and nothing is stored for later.
        assertEquals("cancelled", cancelled.answer);

        AuthRequest first = askCredentials(activity);
        // The request has no answer until the dialog is answered.
        assertNull(first.answer);
        answerDialog("member", AlertDialog.BUTTON_POSITIVE);
        assertEquals("member:pw", first.answer);
        // The third request is answered from the stored pair without any dialog, which the null
        // latest dialog confirms.
        assertEquals("member:pw", askCredentials(activity).answer);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backClosesTheFullScreenViewThenGoesBackThenCloses() {
        WebServiceActivity activity = start(page(URL)).get();
        WebView web = webView(activity);
        boolean[] told = new boolean[1];
        View video = new View(activity);
        // Starts full screen through the chrome client, with a callback flag that records when the
        // page is told full screen has closed.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> told[0] = true);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only closes full screen and notifies the page.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(video.getParent());
        assertTrue(told[0]);
        // Two history entries give the second back press an earlier page to return to.
        shadowOf(web).pushEntryToHistory(URL);
        shadowOf(web).pushEntryToHistory("https://member-portal.example/news/1");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(URL, web.getUrl());
        assertFalse(activity.isFinishing());
        // With no earlier page left, back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationRestoresTheWebViewInsteadOfRequestingAgain() {
        ActivityController<WebServiceActivity> controller = start(page(URL));
        shadowOf(webView(controller.get())).pushEntryToHistory("https://member-portal.example/news/2");
        // recreate destroys and rebuilds the activity. The restored view shows the pushed URL
        // rather than the intent's URL, so its state was restored instead of the page being loaded
        // again.
        controller.recreate();
        assertEquals("https://member-portal.example/news/2", webView(controller.get()).getUrl());
    }

    @Test
    public void startingTheScreenSendsItsNameToAnalytics() {
        start(page(URL));
        // Only the log line is checked. It is written under LogUtil's tag.
        assertTrue(ShadowLog.getLogsForTag("IMANARA").stream()
                .anyMatch(log -> log.msg.equals("GoogleAnalytics sendScreen: WebView")));
    }

    @Test
    public void tabBarSelectsTheScreensTabAndOpensAnother() {
        // The window id makes the second tab the selected one, so the first tab still has a click
        // listener.
        WebServiceActivity activity = start(page(URL).putExtra("WINDOW_ID", "member_card")).get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The tab bar is the last child of the content root, where addTabBar appends it.
        ViewGroup tabs = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        assertFalse(tabs.getChildAt(0).isSelected());
        assertTrue(tabs.getChildAt(1).isSelected());
        // Clicking the first tab starts WebServiceActivity with the first entry of each tab array.
        tabs.getChildAt(0).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebServiceActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("https://member-portal.example/", tab.getStringExtra("url"));
        assertEquals("ホーム", tab.getStringExtra("TITLE"));
        assertEquals("home", tab.getStringExtra("WINDOW_ID"));
    }
}
