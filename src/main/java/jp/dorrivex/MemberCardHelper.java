/*
 * A singleton that recognises member card pages on one host by their URL path, raises screen
 * brightness for them, and keeps an offline copy of the card HTML. saveOfflineCardHtml finds the
 * barcode image path in the HTML. download fetches that image through a lazily built Picasso that
 * adds the app's User-Agent. MemberCardTarget encodes the image, and the callback stores the HTML
 * in shared preferences with the image inlined. loadOfflineCardHtml reads that copy back. Each
 * download replaces the shared mTarget.
 */
package jp.dorrivex;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemberCardHelper {

    private static final String HOST_NAME = "member-portal.example";
    private static final String PREF_MEMBER_CARD_HTML_BODY = "sP83t47ii94sPG-PgKR-MGre5W5Y4k9U8ptUrGUu";
    /**
     * Matches "/as/sp" or "/as/sp/", optionally followed by ";jsessionid=" and uppercase letters,
     * digits or commas. For example, "/as/sp;jsessionid=AB12" matches but "/as/sp/x" does not.
     */
    private static final Pattern PATTERN_PATH_CARD = Pattern.compile("^/as/sp[/]?(;jsessionid=[A-Z,0-9]+)?$");
    /**
     * Matches only "/as" or "/as/".
     */
    private static final Pattern PATTERN_PATH_AUTH = Pattern.compile("^/as[/]?$");
    /**
     * Not anchored, so it finds the path inside the HTML. The code must end with "@", and that "@"
     * is part of the match, as in "/imgbank/image/imageBarCode/draw?code=A1-b@".
     */
    private static final Pattern PATTERN_PATH_BARCODE = Pattern.compile("/imgbank/image/imageBarCode/draw\\?code=[a-zA-Z0-9_\\-]+@");

    /**
     * Picasso holds only a weak reference to a Target, so this field keeps the latest target alive
     * until its callback runs.
     */
    private Target mTarget;

    private Picasso mPicasso;

    private static final MemberCardHelper instance = new MemberCardHelper();

    public static MemberCardHelper getInstance() {
        return instance;
    }

    private MemberCardHelper() {
    }

    /**
     * True only when the host equals HOST_NAME and the non-empty path matches the card pattern.
     * The query string is not part of getPath, so it never affects the result.
     */
    public boolean isMemberCard(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        if (!HOST_NAME.equals(uri.getHost())) {
            return false;
        }

        if (TextUtils.isEmpty(uri.getPath())) {
            return false;
        }

        return PATTERN_PATH_CARD.matcher(uri.getPath()).find();
    }

    /**
     * Any URL that is not a card page restores the user's own brightness.
     */
    public void setupBrightness(Activity activity, String url) {
        if (isMemberCard(url)) {
            CoreUtil.brightnessIncrease(activity);
        } else {
            CoreUtil.backToUserSetBrightness();
        }
    }

    /**
     * Same checks as isMemberCard, but the auth path is accepted as well.
     */
    public boolean needShowOffline(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        if (!HOST_NAME.equals(uri.getHost())) {
            return false;
        }

        if (TextUtils.isEmpty(uri.getPath())) {
            return false;
        }

        return PATTERN_PATH_CARD.matcher(uri.getPath()).find()
                || PATTERN_PATH_AUTH.matcher(uri.getPath()).find();
    }

    public void saveOfflineCardHtml(final Activity activity, final String html) {

        if (TextUtils.isEmpty(html)) {
            return;
        }

        String path = extractBarcodeUrl(html);
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // The matched path is relative, so it is prefixed with the host. The callback replaces
        // every occurrence of that path with a PNG data URI followed by a closing quote and width
        // and height attributes. If the image never arrives, the previously saved HTML stays
        // unchanged.
        download(activity, "https://" + HOST_NAME + path, base64Data -> {
            if (TextUtils.isEmpty(base64Data)) {
                return;
            }
            // Inline the barcode image so the card can be shown offline
            SharedPreferencesUtil.setString(PREF_MEMBER_CARD_HTML_BODY,
                    html.replace(path, "data:application/png;base64," + base64Data + "\" width=\"80%\" height=\"100"));
        });

    }

    public String loadOfflineCardHtml() {
        return SharedPreferencesUtil.getString(PREF_MEMBER_CARD_HTML_BODY);
    }

    private String extractBarcodeUrl(String html) {
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        Matcher matcher = PATTERN_PATH_BARCODE.matcher(html);
        if (!matcher.find()) {
            return null;
        }

        // Only the first match is used.
        return matcher.group();
    }

    private void download(final Activity activity, final String url, final OnDownloadListener listener) {

        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Assigned before posting, so a newer request replaces any earlier target.
        mTarget = new MemberCardTarget(activity, listener);
        // Picasso's into must run on the main thread, while JavascriptInterface callbacks arrive
        // on a background thread.
        activity.runOnUiThread(() -> {
            // The client and Picasso are built once, on the first download, and then reused.
            if (mPicasso == null) {
                String userAgent = CoreUtil.getUserAgent(activity);
                OkHttpClient client = new OkHttpClient();
                // A network interceptor, so every request, including redirects, carries the app's
                // User-Agent.
                client.networkInterceptors().add(chain -> {
                    Request request = chain.request().newBuilder()
                            .header("User-Agent", userAgent)
                            .build();
                    return chain.proceed(request);
                });
                mPicasso = new Picasso.Builder(activity)
                        .downloader(new OkHttpDownloader(client))
                        .build();
            }
            mPicasso.load(url).into(mTarget);
        });
    }

    /**
     * Receives the downloaded barcode image as Base64-encoded PNG data.
     */
    public interface OnDownloadListener {
        void onComplete(String data);
    }
}
