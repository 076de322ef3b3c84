/*
 * Robolectric tests that drive KeepAlivePlaybackService only through its static entry points, the
 * app's media-button receiver and the notification's pending intents, then inspect what results:
 * the posted notification, the media session's state and callback, the wake lock, and the last
 * script the PythonActivity WebView evaluated. Each test begins with the service's static fields
 * reset and a live PythonActivity, because scripts only reach a page while an activity is open.
 * Any start request the app makes is turned into a real service by startRequestedService, and
 * main-looper work posted by the service only runs when idle() is called.
 */
package org.obdanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KeepAlivePlaybackServiceTest {

    /**
     * Each expected script calls the page's player function only when it is defined, so the check
     * is exact string equality with what the service sends.
     */
    private static final String PLAY = "window.playerPlay && window.playerPlay();";
    private static final String PAUSE = "window.playerPause && window.playerPause();";
    private static final String TOGGLE = "window.playerTogglePlay && window.playerTogglePlay();";
    private static final String NEXT = "window.playerNextTrack && window.playerNextTrack();";
    private static final String PREV = "window.playerPrevTrack && window.playerPrevTrack();";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PythonActivity> activity;
    private ServiceController<KeepAlivePlaybackService> service;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields between tests in one sandbox.
        setStatic("hasLoadedTrack", false);
        // These values are the starting state every test assumes, so a test does not see the
        // title, duration or artwork left by an earlier one.
        setStatic("currentTitle", "Playzão");
        setStatic("currentArtist", "Pronto para tocar");
        setStatic("currentIsPlaying", false);
        setStatic("currentDurationMs", -1L);
        setStatic("currentPositionMs", 0L);
        setStatic("currentSpeed", 1.0f);
        setStatic("currentArtworkUrl", "");
        setStatic("cachedArtworkBitmap", null);
        setStatic("cachedArtworkSourceUrl", "");
        // The activity's content view holds the WebView as its first child, which is where lastJs
        // reads evaluated scripts.
        activity = Robolectric.buildActivity(PythonActivity.class).setup();
        webView = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        // service is null when no start was requested or a test has already destroyed it, so
        // destroying it again is skipped.
        if (service != null) {
            service.destroy();
        }
        activity.destroy();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = KeepAlivePlaybackService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object field(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and starts the service from the start request that the app made. */
    private void startRequestedService() {
        // Every start must come through a request the code under test made, so a missing request
        // fails here instead of the test building the service by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service start was requested", started);
        assertEquals(KeepAlivePlaybackService.class.getName(), started.getComponent().getClassName());
        // The service is created only once, so later requests reach the same instance through
        // onStartCommand, as they would on a device with a running service.
        if (service == null) {
            service = Robolectric.buildService(KeepAlivePlaybackService.class, started).create();
        }
        // Start id 1 is passed on every call; idle() then runs whatever the command posted to the
        // main thread, such as the notification refresh.
        service.withIntent(started).startCommand(0, 1);
        idle();
    }

    private void playing() {
        // The long form passes title, artist, playing flag, duration 180000 ms, position 1000 ms,
        // no artwork and speed 1.0.
        KeepAlivePlaybackService.updateNotification(app, "Canção", "Artista", true, 180000, 1000, "", 1.0f);
        startRequestedService();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted, so refreshes replace notification 9021, the id
        // also checked as the foreground id, instead of adding new ones.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getNotification(9021);
    }

    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * The session is read from a private field of the service, so renaming that field breaks these
     * tests.
     */
    private MediaSession session() throws Exception {
        return (MediaSession) field(service.get(), KeepAlivePlaybackService.class, "mMediaSession");
    }

    @Test
    public void updateStartsServiceAndPostsMediaNotification() throws Exception {
        playing();
        Notification notification = notification();
        assertEquals("playzao_media_playback_v2", notification.getChannelId());
        assertEquals("Canção", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artista", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Actions are ordered previous, play/pause, next; the middle title follows the playing
        // flag, here the pause label.
        assertEquals("Anterior", notification.actions[0].title.toString());
        assertEquals("Pausar", notification.actions[1].title.toString());
        assertEquals("Próxima", notification.actions[2].title.toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(session().getSessionToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(9021, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A second call while running refreshes the same notification.
        KeepAlivePlaybackService.updateNotification(app, "Outra", "Banda", false);
        idle();
        notification = notification();
        assertEquals("Outra", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Banda", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Tocar", notification.actions[1].title.toString());
        // No new start request means the refresh went to the running service directly.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ignoredValuesKeepThePreviousOnes() throws Exception {
        playing();
        // Each value here is meant to be ignored: a blank title, a null artist, a duration of 0, a
        // negative position and a speed of 0 all leave the previous values in place.
        KeepAlivePlaybackService.updateNotification(app, "  ", null, true, 0, -5, "", 0f);
        idle();
        Notification notification = notification();
        assertEquals("Canção", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artista", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The playback state is read from a private MediaSession field because the test has no
        // controller on the session.
        PlaybackState state = (PlaybackState) field(session(), MediaSession.class, "mPlaybackState");
        assertEquals(1000, state.getPosition());
        assertEquals(1.0f, state.getPlaybackSpeed(), 0f);
        assertEquals(180000L, field(null, KeepAlivePlaybackService.class, "currentDurationMs"));

        // The short form keeps duration, position and rate; paused reports speed 0.
        KeepAlivePlaybackService.updateNotification(app, " Nova ", "Outro", false);
        idle();
        state = (PlaybackState) field(session(), MediaSession.class, "mPlaybackState");
        assertEquals(PlaybackState.STATE_PAUSED, state.getState());
        assertEquals(1000, state.getPosition());
        assertEquals(0f, state.getPlaybackSpeed(), 0f);
        assertEquals(180000L, field(null, KeepAlivePlaybackService.class, "currentDurationMs"));
        assertEquals("Nova", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void pausedReleaseDetachesAndKeepsNotification() {
        // While playing, releasing the wake lock alone keeps the service in the foreground.
        playing();
        KeepAlivePlaybackService.releaseWakeLockOnly(app);
        idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // Once paused, the same call leaves the foreground but keeps the notification, which is
        // then no longer marked ongoing and so can be dismissed.
        KeepAlivePlaybackService.updateNotification(app, "Canção", "Artista", false);
        KeepAlivePlaybackService.releaseWakeLockOnly(app);
        idle();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(shadowOf(service.get()).getNotificationShouldRemoved());
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void notificationButtonsReachThePage() throws Exception {
        playing();
        Notification.Action[] actions = notification().actions;
        // Buttons map by index: 0 to previous, 1 to toggle (not play or pause), 2 to next.
        String[] expected = {PREV, TOGGLE, NEXT};
        for (int i = 0; i < 3; i++) {
            // Sending the action's pending intent only requests a service start, so
            // startRequestedService must deliver that command before the script appears.
            actions[i].actionIntent.send();
            startRequestedService();
            assertEquals(expected[i], lastJs());
        }
    }

    @Test
    public void sessionCallbackMapsTransportControls() throws Exception {
        playing();
        // The session wraps the registered callback in an internal handler, so two private
        // framework fields are read to reach the service's own callback.
        Object handler = field(session(), MediaSession.class, "mCallback");
        MediaSession.Callback callback = (MediaSession.Callback) field(handler, handler.getClass(), "mCallback");
        callback.onPlay();
        assertEquals(PLAY, lastJs());
        callback.onPause();
        assertEquals(PAUSE, lastJs());
        callback.onSkipToNext();
        assertEquals(NEXT, lastJs());
        callback.onSkipToPrevious();
        assertEquals(PREV, lastJs());
        // Stop maps to the pause script, not to a separate stop call.
        callback.onStop();
        assertEquals(PAUSE, lastJs());
        callback.onSeekTo(42000);
        assertEquals("window.playerSeekTo && window.playerSeekTo(42000);", lastJs());
        // Fast forward and rewind seek by a fixed 10000 ms in either direction.
        callback.onFastForward();
        assertEquals("window.playerSeekBy && window.playerSeekBy(10000);", lastJs());
        callback.onRewind();
        assertEquals("window.playerSeekBy && window.playerSeekBy(-10000);", lastJs());

        // A key event that the default handling does not take falls back to the hardware key map.
        Intent keyOnly = new Intent().putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertTrue(callback.onMediaButtonEvent(keyOnly));
        assertEquals(NEXT, lastJs());
    }

    @Test
    public void hardwareMediaKeysReachThePageOncePerPress() {
        Intent query = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
        // The manifest must route MEDIA_BUTTON broadcasts for this package to
        // MediaButtonBroadcastReceiver; the first match is the one checked.
        assertEquals(MediaButtonBroadcastReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(query, 0).get(0).activityInfo.name);

        app.sendBroadcast(mediaButton(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        idle();
        assertEquals(PLAY, lastJs());
        // A key release and a repeat (repeat count 1) of the same press are both ignored, so the
        // last script stays the earlier play.
        app.sendBroadcast(mediaButton(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        app.sendBroadcast(mediaButton(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 1)));
        idle();
        assertEquals(PLAY, lastJs());
        // Keys that are not media keys are reported as not handled and send nothing.
        assertFalse(KeepAlivePlaybackService.handleHardwareMediaKey(app,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(PLAY, lastJs());

        // The service's MEDIA_BUTTON start command takes the same path.
        playing();
        // Start id 2 marks this as a second command delivered to the same service.
        service.withIntent(mediaButton(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)))
                .startCommand(0, 2);
        assertEquals(PREV, lastJs());
    }

    private Intent mediaButton(KeyEvent event) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, event);
    }

    /**
     * The bitmap is blank; only its width and height matter to the scaling checks.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Port 0 lets the system pick a free port; beforeResponse runs on the server thread before the
     * body is sent, which lets a test hold the response open.
     */
    private static HttpServer serve(int port, byte[] body, Runnable beforeResponse) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            beforeResponse.run();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Waits for the artwork thread, then checks the artwork that the session and notification use
     * and the notification's large icon, which the host shrinks further keeping the aspect ratio.
     */
    private void awaitArtwork(String artworkUrl, int width, int height) throws Exception {
        KeepAlivePlaybackService.updateNotification(app, "Canção", "Artista", true, 180000, 1000, artworkUrl, 1.0f);
        // The private method is called by reflection so the test sees the bitmap the session and
        // notification are given, before any further shrinking by the host.
        Method best = KeepAlivePlaybackService.class.getDeclaredMethod("getBestArtworkBitmap");
        best.setAccessible(true);
        // Artwork loads on another thread, so this polls up to 200 times at 25 ms (about 5 s),
        // idling the main looper each time so a posted update can land.
        for (int i = 0; i < 200; i++) {
            idle();
            Bitmap artwork = (Bitmap) best.invoke(service.get());
            if (artwork.getWidth() == width && artwork.getHeight() == height) {
                Bitmap largeIcon = notification().getLargeIcon().getBitmap();
                // Only the aspect ratio is compared, with 0.1 tolerance, because the large icon
                // may be shrunk again.
                assertEquals((float) width / height, (float) largeIcon.getWidth() / largeIcon.getHeight(), 0.1f);
                return;
            }
            Thread.sleep(25);
        }
        fail("artwork " + width + "x" + height + " never shown");
    }

    @Test
    public void artworkBecomesLargeIconScaledToFit() throws Exception {
        playing();
        // The expected sizes fit the source within 384 on its longer side, keeping the ratio:
        // 800x400 becomes 384x192.
        awaitArtwork("data:image/png;base64," + Base64.encodeToString(png(800, 400), Base64.NO_WRAP), 384, 192);

        HttpServer server = serve(0, png(400, 1000), () -> {});
        try {
            // 400x1000 scales by 384/1000 to 153.6 by 384, expected as 154x384.
            awaitArtwork("http://127.0.0.1:" + server.getAddress().getPort() + "/capa.png", 154, 384);
        } finally {
            server.stop(0);
        }

        // The relative path below is fetched from the local server on port 5000, so the test binds
        // that exact port; 1000x250 becomes 384x96.
        HttpServer local = serve(5000, png(1000, 250), () -> {});
        try {
            awaitArtwork("/artwork/capa.png", 384, 96);
        } finally {
            local.stop(0);
        }

        // An SVG data URL clears the artwork and the app icon (48x48) is shown again.
        awaitArtwork("data:image/svg+xml;base64,PHN2Zy8+", 48, 48);
    }

    @Test
    public void startStopAndRestartAfterDestroy() {
        KeepAlivePlaybackService.start(app);
        startRequestedService();
        // isRunning is a static flag set while the service instance exists and cleared when it is
        // destroyed.
        assertTrue(KeepAlivePlaybackService.isRunning);

        KeepAlivePlaybackService.stop(app);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(new ComponentName(app, KeepAlivePlaybackService.class), stopped.getComponent());
        service.destroy();
        service = null;
        assertFalse(KeepAlivePlaybackService.isRunning);

        // After the service is gone, an update must request a new start rather than assume the old
        // instance is still there.
        KeepAlivePlaybackService.updateNotification(app, "Canção", "Artista", false);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /** Updates queued, and artwork fetched, before a stop change nothing once it is destroyed. */
    @Test
    public void stopDropsPendingRefreshes() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch respond = new CountDownLatch(1);
        // The handler signals once the artwork request has arrived, then blocks until the test
        // allows the response, so the fetch is still in flight when the service is destroyed.
        HttpServer server = serve(0, png(10, 10), () -> {
            requested.countDown();
            try {
                respond.await();
            } catch (InterruptedException ignored) {}
        });
        try {
            playing();
            KeepAlivePlaybackService.updateNotification(app, "Canção", "Artista", true, 180000, 2000,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/capa.png", 1.0f);
            // Waiting for the request ensures the download thread is already running before the
            // stop, which is the case under test.
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            service.destroy();
            service = null;
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clearing notifications here means any notification seen later must have been posted
            // again after the service was destroyed.
            manager.cancelAll();
            respond.countDown();
            // Waits up to about 5 s for the finished fetch to post work to the main looper; if
            // nothing is posted the loop just times out.
            for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(25);
            }
            idle();
            assertEquals(0, shadowOf(manager).size());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            server.stop(0);
        }
    }
}
