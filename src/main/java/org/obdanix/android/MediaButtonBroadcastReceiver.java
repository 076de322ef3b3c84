/*
 * Receives hardware media-button broadcasts, logs each key event, and forwards only the initial
 * press to KeepAlivePlaybackService.handleHardwareMediaKey.
 */
package org.obdanix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "PlayzaoMediaButtonRx";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        Log.i(TAG, "Hardware MediaButton recebido: keyCode=" + event.getKeyCode()
                + " action=" + event.getAction() + " repeat=" + event.getRepeatCount());

        // Key releases and auto-repeats are dropped, so a held or released key triggers one action
        // rather than several.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            return;
        }

        boolean handled = KeepAlivePlaybackService.handleHardwareMediaKey(context, event);
        // abortBroadcast is only valid on ordered broadcasts; it keeps lower-priority receivers
        // from also acting on a key the service handled.
        if (handled && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
