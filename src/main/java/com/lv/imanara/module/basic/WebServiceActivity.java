/*
 * Shows a web page inside an HTML5WebView placed in this screen. The first request is built from
 * intent extras: a URL plus optional CID, ID or install-ID parameters, sent either as a GET with
 * the text appended to the URL or as a POST body. An inner WebViewClient sends tel, mailto and
 * intent links to other apps, blocks file links, and drives a progress overlay that a shared
 * Handler hides after a delay. A load-error flag is set when an error arrives and is consumed when
 * the page finishes. Lifecycle callbacks pause and resume the view, sync cookies, restore screen
 * brightness, and save and restore the WebView history.
 */
package com.lv.imanara.module.basic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.logic.MAToast;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.DialogUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.cipher.CreateMd5;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.model.view.component.HTML5WebView;

import java.net.URISyntaxException;

import jp.dorrivex.DorriVexJavaScript;
import jp.dorrivex.MemberCardHelper;
import jp.dorrivex.R;

/**
 * WebViewを使って、任意のURLを表示するActivity。
 *
 */
public class WebServiceActivity extends MAActivity {

    /**
     * Extra keys for the launching Intent. The three append flags default to false when absent and
     * choose the request shape in execInitialRequest.
     */
    public static final String EXTRA_KEY_TITLE               = "TITLE";
    public static final String EXTRA_KEY_WINDOW_ID           = "WINDOW_ID";
    public static final String EXTRA_KEY_ENABLE_UP_BUTTON    = "SHOW_BACK_BUTTON";
    public static final String EXTRA_KEY_URL                 = "url";
    public static final String EXTRA_KEY_APPEND_CID          = "appendCID";
    public static final String EXTRA_KEY_APPEND_IMANARA_ID   = "appendImanaraID";
    public static final String EXTRA_KEY_APPEND_SCRATCH_IDS  = "appendScratchIDs";

    /**
     * Screen name sent to analytics on every onStart.
     */
    private static final String SCREEN_NAME = "WebView";
    /**
     * Method markers compared in execInitialRequest; only these two values are ever assigned to
     * its method variable.
     */
    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTTP_METHOD_GET  = "GET";

    /**
     * プログレス表示時間を遅延させる為の変数を宣言
     */
    private static final int PROGRESS_DELAY_MILLISECOND = 500;
    /** プログレス表示用のレイアウト */
    private LinearLayout progressBarLayout;
    /** ハンドラー */
    private final Handler mHandler = new Handler();
    /** 遅延して表示させるための処理 */
    private final Runnable progressRun = new Runnable() {
        // Runs on the main thread through mHandler, PROGRESS_DELAY_MILLISECOND after
        // finishProgress posts it.
        @Override
        public void run() {
            if (progressBarLayout != null) {
                progressBarLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCreateCalled(Bundle savedInstanceState) {
        // The layout must be set before the findViewById lookups below.
        setContentView(R.layout.web_service_activity);

        final Intent intent = getIntent();
        final String title = intent.getStringExtra(EXTRA_KEY_TITLE);
        final boolean enableUpButton = intent.getBooleanExtra(EXTRA_KEY_ENABLE_UP_BUTTON, true);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(title);
        toolbar.setVisibility(View.VISIBLE);
        setToolbarTitleTextColor();

        // A title is fixed only when a non-empty one is supplied, e.g. "Shop"; null or "" lets
        // onPageStarted and onPageFinished copy the page title into the toolbar.
        if (title == null || "".equals(title)) {
            mFixedTitle = false;
        } else {
            mFixedTitle = true;
        }
        progressBarLayout = findViewById(R.id.progress_layout);
        final String windowId = intent.getStringExtra(EXTRA_KEY_WINDOW_ID);
        if (windowId != null) {
            setWindowId(windowId);
        }

        addTabBar();

        // Cleared before any load so that onPageFinished reacts only to errors from this screen's
        // loads.
        mErrorReceived = false;
        // CookieSyncManager must be created before getInstance is used; expired cookies are
        // dropped before the first request is made.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();

        // Client, user-agent suffix and JavaScript bridge are all set before any load, so the
        // first page already sees them.
        mWebView = new HTML5WebView(this);
        mWebView.setWebViewClient(new InternalBrowserWebViewClient());
        mWebView.setUserAgentPostfix("IMANARA/dorrivex");
        // Pages loaded in this view can call DorriVexJavaScript under the name given by its
        // constant.
        mWebView.addJavascriptInterface(new DorriVexJavaScript(this), DorriVexJavaScript.NAME_I_CAFE_JAVA_SCRIPT);

        // Downloads go to any app that handles the URL and MIME type; if no app does, the download
        // is dropped without notice.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength)->{
        	Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
         	downloadIntent.setDataAndType(Uri.parse(url), mimetype);
        	try {
        	    startActivity(downloadIntent);
        	} catch (ActivityNotFoundException ignored) {
        	}
        });

        // A View that already has a parent makes addView throw IllegalStateException, so any
        // existing parent gives it up first.
        ViewGroup parent = (ViewGroup)mWebView.getParent();
        if (parent != null) {
            parent.removeView(mWebView);
        }

        ViewGroup viewgroup = findViewById(R.id.webview_parent);
        if (viewgroup != null) {
            viewgroup.addView(mWebView);
        }

        // When the resource flag is "true", the initial request is always made, even on
        // recreation. Otherwise saved history is restored when there is a saved state, and a fresh
        // request is made on first launch.
        if ("true".equals(getString(R.string.screen_orientation_unspecified))) {
            callInitialRequest(intent);
        } else if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
           callInitialRequest(intent);
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    /**
     * 初回リクエストを呼び出す。
     *
     */
    private void callInitialRequest(Intent intent) {
        // With none of the boolean extras present, the URL is loaded unchanged by a plain GET.
        execInitialRequest(mWebView,
                intent.getStringExtra(EXTRA_KEY_URL),
                intent.getBooleanExtra(EXTRA_KEY_APPEND_CID, false),
                intent.getBooleanExtra(EXTRA_KEY_APPEND_IMANARA_ID, false),
                intent.getBooleanExtra(EXTRA_KEY_APPEND_SCRATCH_IDS, false));
    }

    /**
     * 初回のリクエストを実行する。
     *
     * @param view
     *            WebView
     * @param url
     *            URL
     * @param appendCID
     *            CIDを含めるか否かを示すフラグ
     */
    private void execInitialRequest(WebView view, String url, boolean appendCID, boolean appendImanaraID, boolean appendScratchIds) {
        // With a null URL nothing is loaded and the view stays blank.
        if (url != null) {
             StringBuilder params = new StringBuilder();
             String method = HTTP_METHOD_GET;
        	// The scratch flag wins over the others. CID, alone or with the ID, gives a POST body.
        	// The ID alone is appended to the GET URL as a query parameter.
        	if (!appendScratchIds) {
                // Example: with both flags the body is "cidName=123&idName=<value>", posted to the
                // unchanged URL.
                if (appendImanaraID && appendCID) {
                	params.append(getCIDKeyValue())
                          .append("&")
                          .append(getImanaraIDKeyValue());
                    method = HTTP_METHOD_POST;
                } else {
                	if(appendCID) {
                		params.append(getCIDKeyValue());
                		method = HTTP_METHOD_POST;
                	} else {
                		if(appendImanaraID) {
                            Uri uri = Uri.parse(url);
                            String query = uri.getQuery();
                            if (TextUtils.isEmpty(query)) {
                                params.append("?");
                            } else {
                                params.append("&");
                            }
                			params.append(getImanaraIDKeyValue());
                		}
                	}
                }
            } else {
                // No leading "?" or "&" is added here, and the GET branch concatenates directly,
                // so the query parses only if the given URL already ends with a separator.
                params.append("a_install_id=")
                        .append(PreferencesManager.getInstallId())
                        .append("&n_shop_account_app_id=")
                        .append(getString(R.string.shop_account_app_id));
            }

            String paramStr = params.toString();

            // URL and parameters are joined with no separator of their own; when no flag is set,
            // paramStr is empty and the URL loads as given.
            if (method.equals(HTTP_METHOD_GET)) {
                StringBuilder buff = new StringBuilder();
                buff.append(url);
                buff.append(paramStr);
                LogUtil.d("GET URL: " + buff.toString());
                view.loadUrl(buff.toString());
            }
            if (method.equals(HTTP_METHOD_POST)) {
                LogUtil.d("POST URL: " + url);
                LogUtil.d("POST Parameters: " + paramStr);
                // The body is sent as form data in the platform default charset, and its values
                // are appended without URL-encoding.
                view.postUrl(url, paramStr.getBytes());
            }
        }
    }

    /**
     * プログレス処理を完了。
     */
    private void finishProgress() {
        // The hide is delayed by 500 ms. If another page starts within that time, startProgress
        // cancels the pending hide, so the overlay stays visible across redirects.
        mHandler.postDelayed(progressRun, PROGRESS_DELAY_MILLISECOND);
    }

    /**
     * プログレス処理を開始。
     */
    private void startProgress() {
        LogUtil.e("プログレス_START");
        progressBarLayout.setVisibility(View.VISIBLE);
        // Removes any hide still pending from finishProgress.
        mHandler.removeCallbacks(progressRun);
    }

    /**
     * CID送信時のキーバリューセット。
     *
     * @return キーバリュー
     */
    private String getCIDKeyValue() {
        StringBuilder blder = new StringBuilder();
        blder.append(getString(R.string.cid_request_parameter_name));
        blder.append("=");
        // A null CID still yields the pair "name=" with an empty value rather than dropping it.
        final String cid = User.getInstance().getCID();

        if (cid != null) {
            blder.append(cid);
        } else {
            blder.append("");
        }
        return blder.toString();
    }

    /**
     * iMANARA ID送信時のキーバリューセット。
     *
     * @return キーバリュー
     */
    private String getImanaraIDKeyValue() {
        StringBuilder blder = new StringBuilder();
        blder.append(getString(R.string.imanara_id_request_parameter_name));
        blder.append("=");
        final String imanaraID = User.getInstance().getImanaraId();
        final int[] keyArray = getResources().getIntArray(R.array.imanara_id_crypt_key_array);
        // A non-empty key array from resources makes the ID pass through CreateMd5 with those
        // keys; an empty array sends the ID as stored.
        if (keyArray.length > 0) {
            blder.append(CreateMd5.createImanaraIdCipher(imanaraID, keyArray));
        } else {
            blder.append(imanaraID);
        }
        return blder.toString();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mWebView != null) {
            mWebView.onResume();
            mWebView.resumeTimers();
            // Reapplies the brightness for the current URL on return, pairing with onPause, which
            // restores the user's brightness.
            MemberCardHelper.getInstance().setupBrightness(this, mWebView.getUrl());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d("WebServiceActivity onPause called");
        if (mWebView != null) {
            // Stops the load, clears the cache including disk files, and pauses timers, which
            // apply to every WebView in the process. It also leaves any fullscreen custom view.
            mWebView.stopLoading();
            mWebView.clearCache(true);
            mWebView.destroyDrawingCache();
            mWebView.pauseTimers();
            mWebView.hideCustomView();
            mWebView.onPause();
        }
        // Runs even when mWebView is null, so brightness is always restored on pause.
        CoreUtil.backToUserSetBrightness();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        // createInstance comes before getInstance as the API requires; sync writes cookies to
        // storage when the screen stops.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance();
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Back first leaves a fullscreen custom view, then steps back in history, and otherwise
       // closes the screen; the key is consumed in all three cases.
       if (keyCode == KeyEvent.KEYCODE_BACK) {
           if (mWebView != null && mWebView.inCustomView()) {
               mWebView.hideCustomView();
               return true;
           } else if (mWebView != null && mWebView.canGoBack()) {
               mWebView.goBack();
               return true;
           } else {
               finish();
               return true;
           }
       }
       return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the back/forward list that onCreateCalled restores when it is not forced to
        // reload.
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    /**
     * Basic認証のダイアログを表示する。
     *
     *
     * @param view WebView
     * @param handler HttpAuthHandler
     * @param host ホスト名
     * @param realm レルム
     */
    private void showBasicAuthenticationDialog(WebView view, HttpAuthHandler handler, String host, String realm) {
        String username = null;
        String password = null;
        // Stored credentials are used only when the handler allows it and the view returns exactly
        // a username/password pair for this host and realm; otherwise a dialog asks the user.
        if (handler.useHttpAuthUsernamePassword() && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }
        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            DialogUtil.showHttpAuthDialog(this, view, handler, host, realm, null, null, null);
        }
    }

    /**
     * 画面内WebViewの遷移やエラー、認証要求を処理するWebViewClient。
     *
     */
    private class InternalBrowserWebViewClient extends WebViewClient {

        /**
         * Returning true cancels the navigation in this view: file links are blocked and
         * tel/mailto links go to other apps. Returning false lets every other URL load here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	LogUtil.d("shouldOverrideUrlLoading: URL: " + url);
        	if(url.startsWith("file:")) {
        		return true;
        	} else if ( url.startsWith("tel:") || url.startsWith("mailto:")) {
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        		try {
        		    startActivity(intent);
        		} catch (ActivityNotFoundException ignored) {
        		}
        		return true;
        	} else if(url.startsWith("intent:")){
        	    // WebView上のリンク（intent:// ....#Intent;scheme=xxx）を対応するアプリに紐づける
        	    try {
        	        // Intentを生成
        	        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        	        // Resolution goes through apps that accept browsable links rather than through
        	        // a component or selector named in the URI.
        	        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        	        intent.setComponent(null);
        	        intent.setSelector(null);

        	        try {
        	            // 生成したIntentでActivityを起動
        	            startActivity(intent);
        	        } catch (ActivityNotFoundException e) {
        	            // ActivityNotFoundExceptionは対応するAppがインストールされていないときにthrowされる
        	            // 対応するAppが存在しないためGooglePlayを起動して処理する
        	            Uri uri = Uri.parse("market://details?id=" + intent.getPackage());
        	            // The Play Store fallback is built from the package named in the intent
        	            // URI, and the new-task flag is set on it.
        	            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        	            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	            try {
        	                startActivity(marketIntent);
        	            } catch (ActivityNotFoundException ignored) {
        	            }
        	        } finally {
        	            // リンク押下後はWebViewを一つ前の画面に戻す
        	            mWebView.stopLoading();
        	            // This finally block runs whether or not an app started, so the view stops
        	            // the intent load and steps back rather than staying on the link.
        	            if (mWebView.canGoBack()) {
                            mWebView.goBack();
                        }
        	        }
        	    } catch (URISyntaxException ex) {
        	        // IntentURIが不正な場合は何もしない
        	    }
                // An intent link is always consumed, even when its URI fails to parse.
                return true;
        	}
        	return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            LogUtil.d("onReceivedError errorCode:" + errorCode
                    + " description:" + description
                    + " failingUrl:" + failingUrl);
            // Only sets the flag; the visible handling happens in onPageFinished for the failing
            // page.
            mErrorReceived = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtil.d("onPageStarted url:" + url);
            // Shows the view again after an earlier error hid it in onPageFinished.
            mWebView.setVisibility(View.VISIBLE);
            startProgress();

            // When the title is not fixed, it is set both here and in onPageFinished.
            if (!mFixedTitle) {
                ((Toolbar) findViewById(R.id.tool_bar)).setTitle(view.getTitle());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.d("onPageFinished url:" + url);
            MemberCardHelper instance = MemberCardHelper.getInstance();

            instance.setupBrightness(WebServiceActivity.this, url);

            // On error the view is hidden, a toast is shown, and the flag is reset so the next
            // load starts clean. For URLs the helper marks, offline card HTML is loaded and
            // history is cleared so Back cannot return to the failed page.
            if(mErrorReceived) {
                mWebView.setVisibility(View.GONE);
                MAToast.makeText(view.getContext(), "通信できませんでした", Toast.LENGTH_LONG).show();
                mErrorReceived = false;
                if (instance.needShowOffline(url)) {
                    view.loadData(instance.loadOfflineCardHtml(), "text/html; charset=utf-8", "UTF-8");
                    view.clearHistory();
                }
            } else if (instance.isMemberCard(url)) {
                // javascript:クエリを実行
                view.loadUrl(DorriVexJavaScript.EXEC_JAVA_SCRIPT);
            }

            if (!mFixedTitle) {
                ((Toolbar) findViewById(R.id.tool_bar)).setTitle(view.getTitle());
            }

            // Queues the delayed hide that a new onPageStarted may still cancel.
            finishProgress();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Every authentication challenge goes through stored credentials or the dialog.
            showBasicAuthenticationDialog(view, handler, host, realm);
        }
    }

    /**
     * WebView。
     */
    private HTML5WebView mWebView;

    /**
     * エラーが発生しているかどうかのフラグ。
     */
    private boolean mErrorReceived = false;

    /**
     * タイトルを固定表示するかどうかのフラグ。
     */
    private boolean mFixedTitle = false;
}
