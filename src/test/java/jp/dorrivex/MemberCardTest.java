/*
 * Robolectric tests of the member card page. When the card page finishes loading, its HTML comes
 * back through the JavaScript bridge, its barcode image is fetched and inlined so the card can be
 * shown offline, and a failed load shows that saved copy. The barcode is fetched over HTTPS
 * through a MockWebServer acting as the HTTPS proxy for the card host, with a certificate that the
 * JVM trust store accepts. Other tests cover which URLs count as the card page, error handling for
 * other pages, and the window brightness, which is raised on the card page and reset on other
 * pages and on pause.
 */
package jp.dorrivex;

import static com.lv.imanara.module.basic.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.*;

import com.lv.imanara.module.basic.WebServiceActivity;

import java.awt.image.BufferedImage;
import java.io.*;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.*;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.*;
import okhttp3.tls.*;
import okio.Buffer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The member card kept for offline use, the error page, and the screen's brightness. */
@RunWith(RobolectricTestRunner.class)
public class MemberCardTest {

    private static final String HOST = "member-portal.example";
    private static final String CARD = "https://" + HOST + "/as/sp";
    private static final String BARCODE = "/imgbank/image/imageBarCode/draw?code=AB-12@";

    /** Made once: okhttp 2 keeps the default SSL socket factory, which trusts it. */
    private static HeldCertificate certificate;
    private MockWebServer server;

    @Before
    public void serveTheCardHostThroughAProxy() throws Exception {
        // Built only once per JVM, because the trust store properties are read when the default
        // SSL context is first created. A new certificate made in a later test would not be
        // trusted.
        if (certificate == null) {
            certificate = new HeldCertificate.Builder().commonName(HOST).addSubjectAlternativeName(HOST).build();
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry(HOST, certificate.certificate());
            // Written to a temporary file because the javax.net.ssl properties take a file path.
            File file = File.createTempFile("trusted", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                trusted.store(out, "secret".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        // Answers CONNECT requests and then switches the socket to TLS, so the server works as a
        // tunnelling proxy for the card host.
        MockResponse tunnel = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        server = new MockWebServer();
        // The second argument makes the server expect a CONNECT tunnel before the TLS handshake.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request other than CONNECT gets the same blank 40x10 PNG as the barcode
                // image.
                return request.getMethod().equals("CONNECT") ? tunnel : new MockResponse().setBody(new Buffer().write(png.toByteArray()));
            }

            @Override
            public MockResponse peek() {
                return tunnel;
            }
        });
        server.start();
        // Routes HTTPS traffic from this JVM to the mock server. These properties are cleared
        // after each test.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
    }

    private static DorriVexJavaScript bridge(WebView web) {
        // Returns the bridge object that the activity registered under its interface name.
        return (DorriVexJavaScript) shadowOf(web).getJavascriptInterface(DorriVexJavaScript.NAME_I_CAFE_JAVA_SCRIPT);
    }

    @Test
    public void cardIsKeptWithItsBarcodeAndShownWhenThePageFails() throws Exception {
        WebServiceActivity activity = start(page(CARD)).get();
        WebView web = webView(activity);
        client(activity).onPageFinished(web, CARD);
        // Finishing the card page makes the activity run the bridge script through loadUrl.
        assertEquals(DorriVexJavaScript.EXEC_JAVA_SCRIPT, shadowOf(web).getLastLoadedUrl());
        String html = "<html><img src=\"" + BARCODE + "\"></html>";
        // Calls the bridge as the page script would, with HTML that holds the barcode image path.
        bridge(web).outerHTML(html);
        MemberCardHelper helper = MemberCardHelper.getInstance();
        // The barcode download and save finish off the test thread. So the loop runs the main
        // looper and sleeps until saved HTML appears or 60 seconds pass.
        for (long end = System.currentTimeMillis() + 60_000; helper.loadOfflineCardHtml() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        String saved = helper.loadOfflineCardHtml();
        // The img tag is rewritten into an inline base64 PNG with fixed width and height
        // attributes.
        Matcher inlined = Pattern.compile("<img src=\"data:application/png;base64,([^\"]+)\" width=\"80%\" height=\"100\">").matcher(saved);
        assertTrue(saved, inlined.find());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(inlined.group(1))));
        // The inlined image is scaled to the screen width and 100 pixels high, not the 40x10 image
        // served.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, image.getWidth());
        assertEquals(100, image.getHeight());
        RecordedRequest request = server.takeRequest();
        // Skips the proxy's CONNECT requests to reach the image GET.
        while (request.getMethod().equals("CONNECT")) {
            request = server.takeRequest();
        }
        assertEquals(BARCODE, request.getPath());
        // The image request names the card host and carries the WebView default user agent.
        assertTrue(request.getHeaders().toString().contains(HOST));
        assertEquals(WebSettings.getDefaultUserAgent(activity), request.getHeader("User-Agent"));
        bridge(web).outerHTML(html);
        // A second save reuses Picasso's single dispatcher thread rather than starting another
        // one.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count());

        // After an error on the card URL, finishing the page hides the web view, shows the toast
        // and loads the saved HTML as data.
        client(activity).onReceivedError(web, -2, "offline", CARD);
        client(activity).onPageFinished(web, CARD);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("通信できませんでした", ShadowToast.getTextOfLatestToast());
        assertEquals(saved, shadowOf(web).getLastLoadData().data);
    }

    @Test
    public void failedOtherPageIsOnlyHidden() {
        String url = "https://" + HOST + "/news";
        WebServiceActivity activity = start(page(url)).get();
        WebView web = webView(activity);
        client(activity).onReceivedError(web, -2, "offline", url);
        client(activity).onPageFinished(web, url);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("通信できませんでした", ShadowToast.getTextOfLatestToast());
        // A failed page that is not the card gets nothing loaded in its place.
        assertNull(shadowOf(web).getLastLoadData());
        // Starting and finishing the page again makes the web view visible.
        client(activity).onPageStarted(web, url, null);
        client(activity).onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void htmlWithoutBarcodeSavesNothing() throws Exception {
        WebView web = webView(start(page(CARD)).get());
        bridge(web).outerHTML("<html><img src=\"/imgbank/image/logo.png\"></html>");
        // One second of looper time passes with no image request, so nothing is saved when the
        // HTML has no barcode path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(MemberCardHelper.getInstance().loadOfflineCardHtml());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void cardAndSignInPagesAreKnownByHostAndPath() {
        MemberCardHelper helper = MemberCardHelper.getInstance();
        // A trailing slash or a jsessionid parameter still counts as the card page; a deeper path,
        // another host or the parent path does not.
        assertTrue(helper.isMemberCard(CARD + "/"));
        assertTrue(helper.isMemberCard(CARD + ";jsessionid=0A1B2C"));
        assertFalse(helper.isMemberCard(CARD + "/list"));
        assertFalse(helper.isMemberCard("https://other.example/as/sp"));
        assertFalse(helper.isMemberCard("https://" + HOST + "/as"));
        // needShowOffline accepts the /as/ path as well as the card page, but not other pages on
        // the host.
        assertTrue(helper.needShowOffline("https://" + HOST + "/as/"));
        assertTrue(helper.needShowOffline(CARD));
        assertFalse(helper.needShowOffline("https://" + HOST + "/news"));
    }

    private static float brightness(WebServiceActivity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void cardPageIsFullyBrightOtherPagesAndPauseAreNot() {
        ActivityController<WebServiceActivity> controller = start(page(CARD));
        WebServiceActivity activity = controller.get();
        // 1 is BRIGHTNESS_OVERRIDE_FULL and -1 is BRIGHTNESS_OVERRIDE_NONE. Starting on the card
        // page raises brightness at once, and finishing any other page restores it.
        assertEquals(1f, brightness(activity), 0);
        client(activity).onPageFinished(webView(activity), "https://" + HOST + "/news");
        assertEquals(-1f, brightness(activity), 0);
        client(activity).onPageFinished(webView(activity), CARD);
        assertEquals(1f, brightness(activity), 0);
        // Pausing restores the user's brightness even while the card page is showing.
        controller.pause();
        assertEquals(-1f, brightness(activity), 0);
    }
}
