/*
 * Launcher activity that opens the tab at index 0 through MAActivity.openTab and finishes itself
 * at once, so it leaves no screen of its own on the back stack.
 */
package jp.dorrivex;

import android.app.Activity;
import android.os.Bundle;

import com.lv.imanara.core.base.logic.MAActivity;

/**
 * ランチャーから起動され、最初のタブを開く。
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MAActivity.openTab(this, 0);
        finish();
    }
}
