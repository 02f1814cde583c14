/*
 * Shows the Basic-auth prompt for a WebView request and answers its HttpAuthHandler. OK stores the
 * typed pair on the WebView and proceeds with it. The Cancel button, or backing out of the dialog,
 * cancels the request.
 */
package com.lv.imanara.core.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import jp.dorrivex.R;

/**
 * ダイアログのユーティリティ。
 */
public final class DialogUtil {

    /**
     * Basic認証のユーザー名とパスワードを入力するダイアログを表示する。
     * OKで入力値をWebViewにホストとレルムごとに保存して認証を続け、キャンセルで認証を中止する。
     * userName, password, title は入力欄とタイトルの初期値(nullなら空欄、既定のタイトル)。
     */
    public static void showHttpAuthDialog(Activity activity, final WebView view, final HttpAuthHandler handler,
            final String host, final String realm, String userName, String password, String title) {
        // Inflated with a null parent because AlertDialog's setView attaches the layout.
        final View layout = activity.getLayoutInflater().inflate(R.layout.http_auth_dialog, null);
        final EditText userNameEdit = layout.findViewById(R.id.http_auth_user_name);
        final EditText passwordEdit = layout.findViewById(R.id.http_auth_password);
        userNameEdit.setText(userName);
        passwordEdit.setText(password);

        // The negative button and the cancel listener both call handler.cancel. Together they
        // cover the Cancel button and dismissal by the back key or an outside touch, so the
        // request is never left without an answer.
        new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : activity.getString(R.string.http_auth_title))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The fields are read when OK is clicked, so the values sent are whatever is
                    // typed at that moment, not the initial values.
                    String inputUserName = userNameEdit.getText().toString();
                    String inputPassword = passwordEdit.getText().toString();
                    // Storing the pair under host and realm lets a later request for the same pair
                    // find it through getHttpAuthUsernamePassword.
                    view.setHttpAuthUsernamePassword(host, realm, inputUserName, inputPassword);
                    handler.proceed(inputUserName, inputPassword);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> handler.cancel())
                .setOnCancelListener(dialog -> handler.cancel())
                .show();
    }
}
