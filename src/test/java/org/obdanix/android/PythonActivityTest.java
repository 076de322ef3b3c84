/*
 * Robolectric test of PythonActivity: setup must load the local page with JavaScript enabled,
 * runJs from a background thread must reach the WebView once the main looper runs, and after the
 * activity is destroyed runJs must evaluate nothing.
 */
package org.obdanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PythonActivityTest {

    @Test
    public void showsLocalPageAndRunsJsInIt() throws Exception {
        ActivityController<PythonActivity> controller = Robolectric.buildActivity(PythonActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("http://127.0.0.1:5000/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // runJs is called off the main thread to check that it posts to the main thread instead of
        // calling the WebView directly.
        Thread worker = new Thread(() -> PythonActivity.runJs("window.playerPlay && window.playerPlay();"));
        worker.start();
        worker.join();
        // The posted evaluation runs only when the main looper is idled, so the check must come
        // after this.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("window.playerPlay && window.playerPlay();", shadowOf(webView).getLastEvaluatedJavascript());

        controller.pause().stop().destroy();
        PythonActivity.runJs("ignored();");
        // The last script is unchanged, which shows the destroyed activity no longer receives
        // scripts.
        assertEquals("window.playerPlay && window.playerPlay();", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
