/*
 * Base activity for the app's screens. onCreate passes control to the subclass hook, and helper
 * methods set the toolbar title colour and append a tab bar built from three parallel string-array
 * resources. The window id, set through setWindowId before addTabBar runs, decides which tab is
 * shown as selected and left without a click listener. openTab is static so that both the tab bar
 * and the launcher can start WebServiceActivity with the URL, title and window id stored at the
 * same index in those arrays.
 */
package com.lv.imanara.core.base.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.lv.imanara.module.basic.WebServiceActivity;

import jp.dorrivex.R;

/**
 * アプリの各画面の基底Activity。ツールバーとタブバーを扱う。
 */
public abstract class MAActivity extends Activity {

    /** この画面のウィンドウID(タブの選択状態に使う) */
    private String mWindowId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses do their own setup here, after the framework's onCreate has finished.
        onCreateCalled(savedInstanceState);
    }

    /**
     * onCreateから呼ばれる、各画面の初期化処理。
     */
    public abstract void onCreateCalled(Bundle savedInstanceState);

    /**
     * ツールバーのタイトル文字色を設定する。
     */
    protected void setToolbarTitleTextColor() {
        ((Toolbar) findViewById(R.id.tool_bar)).setTitleTextColor(getColor(R.color.toolbar_title_text));
    }

    protected void setWindowId(String windowId) {
        mWindowId = windowId;
    }

    /**
     * 画面のコンテンツの下にタブバーを追加する。
     */
    protected void addTabBar() {
        // The three arrays are read by the same index, but the loop runs over windowIds. So
        // titles, and tab_urls in openTab, need at least as many entries, or the lookups throw.
        final String[] windowIds = getResources().getStringArray(R.array.tab_window_ids);
        final String[] titles = getResources().getStringArray(R.array.tab_titles);
        // Converts 12dp to pixels. On a screen with density 2.0 this gives 24 px of top and bottom
        // padding.
        final int padding = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout tabBar = new LinearLayout(this);
        for (int i = 0; i < windowIds.length; i++) {
            final int index = i;
            TextView tab = new TextView(this);
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            tab.setTextColor(getColor(R.color.tab_text));
            tab.setBackgroundResource(R.drawable.tab_background);
            // If the window id is null or matches no entry, no tab is selected and every tab gets
            // a click listener.
            if (windowIds[i].equals(mWindowId)) {
                tab.setSelected(true);
            } else {
                // index is a final copy of i, so each lambda keeps the position of its own tab.
                tab.setOnClickListener(v -> openTab(this, index));
            }
            // Zero width with weight 1 splits the bar's width equally among the tabs.
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // The bar is appended as the last child of the content root's first child, and that child
        // must be a ViewGroup.
        ViewGroup content = findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).addView(tabBar);
    }

    /**
     * タブのページを開く。
     */
    public static void openTab(Context context, int index) {
        Resources res = context.getResources();
        Intent intent = new Intent(context, WebServiceActivity.class);
        // Each extra reads the entry at index from its own array. An index past the end of any
        // array throws ArrayIndexOutOfBoundsException.
        intent.putExtra(WebServiceActivity.EXTRA_KEY_URL, res.getStringArray(R.array.tab_urls)[index]);
        intent.putExtra(WebServiceActivity.EXTRA_KEY_TITLE, res.getStringArray(R.array.tab_titles)[index]);
        intent.putExtra(WebServiceActivity.EXTRA_KEY_WINDOW_ID, res.getStringArray(R.array.tab_window_ids)[index]);
        context.startActivity(intent);
    }
}
