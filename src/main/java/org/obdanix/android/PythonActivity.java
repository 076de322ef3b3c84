/*
 * The app's launcher activity. It shows the player page, served by the app's Python side on the
 * local origin, in the WebView of R.layout.main, and is the page's single entry point for
 * JavaScript sent by KeepAlivePlaybackService.
 */
package org.obdanix.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import br.com.fenrotix.playzao.R;

public class PythonActivity extends Activity {

    private static final String PAGE_URL = "http://127.0.0.1:5000/";

    /**
     * The open activity, or null; set in onCreate and cleared in onDestroy.
     */
    private static volatile PythonActivity mActivity;

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = (WebView) getLayoutInflater().inflate(R.layout.main, null);
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);
        mWebView.loadUrl(PAGE_URL);
        mActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (mActivity == this) {
            mActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Evaluates the script in the page on the main thread, from whatever thread calls it; does
     * nothing when no activity is open.
     */
    public static void runJs(final String js) {
        final PythonActivity activity = mActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> activity.mWebView.evaluateJavascript(js, null));
    }
}
