/*
 * Runs a started Android service that mirrors the state of a player running in a web page. It
 * mirrors that state into a system MediaSession and a media-style notification, and sends
 * transport commands back to the page as JavaScript through PythonActivity.runJs. Callers push
 * title, artist, play state, timing and artwork through the static updateNotification methods.
 * Those values live in static fields, so they outlive any one service instance. If the service is
 * running, a refresh is posted to the main thread; otherwise the service is started and reads the
 * stored values in onCreate and onStartCommand. Notification buttons, MediaSession callbacks and
 * hardware keys all end in sendJsCommand, and artwork is loaded on one background thread and
 * applied on the main thread.
 */
package org.obdanix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KeepAlivePlaybackService extends Service {

    /**
     * Actions carried by the notification button intents that target this service; onStartCommand
     * maps each to a JavaScript player call.
     */
    public static final String ACTION_NEXT = "org.obdanix.android.ACTION_NEXT";
    public static final String ACTION_PREV = "org.obdanix.android.ACTION_PREV";
    public static final String ACTION_TOGGLE = "org.obdanix.android.ACTION_TOGGLE";

    private static final String TAG = "KeepAliveService";
    /**
     * Channel used on API 26+; the two legacy ids below are deleted on every onCreate before this
     * one is created.
     */
    private static final String CHANNEL_ID = "playzao_media_playback_v2";
    private static final String LEGACY_CHANNEL_ID = "daoplay_playback_channel";
    private static final String LEGACY_CHANNEL_ID_V2 = "daoplay_media_playback_v2";
    /**
     * One id shared by startForeground and NotificationManager.notify, so each refresh replaces
     * the foreground notification instead of posting a second one.
     */
    private static final int NOTIFICATION_ID = 9021;

    /**
     * Set in onCreate and onStartCommand, cleared in onDestroy; static entry points copy it into a
     * local once so a concurrent onDestroy cannot null it between the check and the use.
     */
    private static volatile KeepAlivePlaybackService instance;
    /**
     * Becomes true only in onStartCommand, so updateNotification treats a created but not yet
     * started service as not running.
     */
    public static volatile boolean isRunning = false;
    /**
     * The static playback fields below are written by updateNotification on the caller's thread
     * and read on the main thread when the session and notification are built.
     */
    private static volatile boolean hasLoadedTrack = false;
    private static String currentTitle = "Playzão";
    private static String currentArtist = "Pronto para tocar";
    private static boolean currentIsPlaying = false;
    /**
     * -1 means unknown; syncMediaSessionState leaves the duration key out unless this is positive.
     */
    private static long currentDurationMs = -1;
    private static long currentPositionMs = 0;
    private static float currentSpeed = 1.0f;
    private static String currentArtworkUrl = "";
    /**
     * Downloaded artwork paired with the URL it came from; loadArtworkAsync skips a refetch when
     * the URL matches and the bitmap is not recycled. The bitmap is cleared on the caller's thread
     * and read on the main thread, so readers copy it into a local once before checking it.
     */
    private static volatile Bitmap cachedArtworkBitmap = null;
    private static String cachedArtworkSourceUrl = "";

    private PowerManager.WakeLock mServiceWakeLock = null;
    private MediaSession mMediaSession = null;
    /**
     * True only after startForeground succeeded, so releaseWakeLockOnly detaches only a service
     * that really is in the foreground.
     */
    private boolean mInForeground = false;

    /**
     * Drawable ids looked up by name in resolveDrawableIcons; 0 means not found and is replaced
     * there by a framework icon.
     */
    private int iconStatResId = 0;
    private int iconPrevResId = 0;
    private int iconPlayResId = 0;
    private int iconPauseResId = 0;
    private int iconNextResId = 0;

    /**
     * Session and notification updates are posted here, so MediaSession and NotificationManager
     * calls run on the main thread whatever thread the static callers use.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs artwork loads one at a time in request order; it is shut down in
     * onDestroy.
     */
    private final ExecutorService artworkExecutor = Executors.newSingleThreadExecutor();

    public static boolean hasTrack() {
        return hasLoadedTrack;
    }

    public static boolean isCurrentlyPlaying() {
        return currentIsPlaying;
    }

    /**
     * On API 26+ startForegroundService obliges the service to call startForeground soon after;
     * onStartCommand calls promoteToForegroundSafe on every start for that reason.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, KeepAlivePlaybackService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            Log.i(TAG, "KeepAlivePlaybackService start() chamado com sucesso.");
        } catch (Exception e) {
            Log.e(TAG, "Falha ao iniciar KeepAlivePlaybackService: " + e.getMessage(), e);
        }
    }

    public static void stop(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, KeepAlivePlaybackService.class);
            context.stopService(intent);
            Log.i(TAG, "KeepAlivePlaybackService stop() chamado.");
        } catch (Exception e) {
            Log.e(TAG, "Falha ao parar KeepAlivePlaybackService: " + e.getMessage(), e);
        }
    }

    /**
     * Always drops the wake lock. When paused and in the foreground, it also detaches from the
     * foreground while keeping the notification posted and the MediaSession alive. While playing,
     * foreground status is left as is.
     */
    public static void releaseWakeLockOnly(Context context) {
        KeepAlivePlaybackService current = instance;
        if (current == null) {
            return;
        }
        current.mainHandler.post(() -> {
            current.releaseServiceWakeLock();
            
            if (!currentIsPlaying) {
                if (current.mInForeground) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // DETACH (or false before API 24) keeps the existing notification on
                            // screen instead of removing it with the foreground status.
                            current.stopForeground(Service.STOP_FOREGROUND_DETACH);
                        } else {
                            current.stopForeground(false);
                        }
                        current.mInForeground = false;
                        // Reposting rebuilds with setOngoing(false), because currentIsPlaying is
                        // false here, so the detached notification becomes dismissable.
                        current.refreshSessionAndNotification();
                        Log.i(TAG, "Service detached from foreground in paused state; MediaSession preserved.");
                    } catch (Exception e) {
                        Log.w(TAG, "Falha ao fazer detach de foreground: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Passes the stored duration, position, artwork and speed back in; they pass the filters below
     * unchanged, and the unchanged artwork URL triggers no reload.
     */
    public static void updateNotification(Context context, String title, String artist, boolean playing) {
        updateNotification(context, title, artist, playing, currentDurationMs, currentPositionMs, currentArtworkUrl, currentSpeed);
    }

    public static void updateNotification(
        Context context,
        String title,
        String artist,
        boolean playing,
        long durationMs,
        long positionMs,
        String artworkUrl,
        float playbackRate
    ) {
        // Blank title or artist, non-positive duration, negative position and non-positive rate
        // are ignored and the previous value kept. For example, durationMs 0 after 180000 keeps
        // 180000. The playing flag is always overwritten.
        hasLoadedTrack = true;
        
        if (title != null && !title.trim().isEmpty()) {
            currentTitle = title.trim();
        }
        if (artist != null && !artist.trim().isEmpty()) {
            currentArtist = artist.trim();
        }
        currentIsPlaying = playing;
        
        if (durationMs > 0) {
            currentDurationMs = durationMs;
        }
        if (positionMs >= 0) {
            currentPositionMs = positionMs;
        }
        if (playbackRate > 0) {
            currentSpeed = playbackRate;
        }
        
        // Null becomes "", which loadArtworkAsync treats as no artwork and clears the cached
        // bitmap.
        String normalizedArtworkUrl = artworkUrl == null ? "" : artworkUrl.trim();

        KeepAlivePlaybackService current = instance;
        if (current != null && isRunning) {
            // A reload is queued only when the URL changed, so repeated updates carrying the same
            // cover (e.g. position ticks) reuse the cached bitmap.
            if (!normalizedArtworkUrl.equals(currentArtworkUrl)) {
                currentArtworkUrl = normalizedArtworkUrl;
                current.loadArtworkAsync(normalizedArtworkUrl);
            }
            
            // The wake lock and foreground status are claimed only while playing; paused updates
            // just refresh the session and notification.
            current.mainHandler.post(() -> {
                if (currentIsPlaying) {
                    current.acquireServiceWakeLock();
                    current.promoteToForegroundSafe();
                }
                current.refreshSessionAndNotification();
            });
        } else {
            // With no started instance, the URL is stored and onCreate queues its load if it
            // differs from the cached source.
            currentArtworkUrl = normalizedArtworkUrl;
            if (context != null && (playing || hasLoadedTrack)) {
                start(context);
            }
        }
    }

    /**
     * Only ACTION_DOWN events are acted on, so a press and release produce one command; ACTION_UP
     * and unmapped keys return false. Each script checks that the page function exists before
     * calling it, so a missing function does nothing. Fast forward and rewind seek by plus or
     * minus 10000 ms.
     */
    public static boolean handleHardwareMediaKey(Context context, KeyEvent keyEvent) {
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        int keyCode = keyEvent.getKeyCode();
        Log.i(TAG, "[KILLCAM] handleHardwareMediaKey keyCode=" + keyCode + " isRunning=" + isRunning + " isPlaying=" + currentIsPlaying);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                sendJsCommand("window.playerPlay && window.playerPlay();");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                sendJsCommand("window.playerPause && window.playerPause();");
                return true;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendJsCommand("window.playerTogglePlay && window.playerTogglePlay();");
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                sendJsCommand("window.playerNextTrack && window.playerNextTrack();");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                sendJsCommand("window.playerPrevTrack && window.playerPrevTrack();");
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendJsCommand("window.playerSeekBy && window.playerSeekBy(10000);");
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendJsCommand("window.playerSeekBy && window.playerSeekBy(-10000);");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Icons are resolved first because buildNotification needs their ids, and the channel must
        // exist before any notification is posted on API 26+.
        instance = this;
        resolveDrawableIcons();
        createNotificationChannel();
        initMediaSession();
        
        // Artwork stored before the service existed is loaded now, unless the cache already holds
        // that same URL.
        if (currentArtworkUrl != null && !currentArtworkUrl.isEmpty() && !currentArtworkUrl.equals(cachedArtworkSourceUrl)) {
            loadArtworkAsync(currentArtworkUrl);
        }
    }

    /**
     * Tries app drawables by name, then falls back to the app icon for the status icon and to
     * framework media icons for the buttons, so no action is built with id 0.
     */
    private void resolveDrawableIcons() {
        String packageName = getPackageName();
        iconStatResId = getResources().getIdentifier("ic_stat_playzao", "drawable", packageName);
        if (iconStatResId == 0) {
            iconStatResId = getResources().getIdentifier("ic_stat_daoplay", "drawable", packageName);
        }
        iconPrevResId = getResources().getIdentifier("ic_media_prev", "drawable", packageName);
        iconPlayResId = getResources().getIdentifier("ic_media_play", "drawable", packageName);
        iconPauseResId = getResources().getIdentifier("ic_media_pause", "drawable", packageName);
        iconNextResId = getResources().getIdentifier("ic_media_next", "drawable", packageName);

        if (iconStatResId == 0) {
            iconStatResId = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_media_play;
        }
        if (iconPrevResId == 0) iconPrevResId = android.R.drawable.ic_media_previous;
        if (iconPlayResId == 0) iconPlayResId = android.R.drawable.ic_media_play;
        if (iconPauseResId == 0) iconPauseResId = android.R.drawable.ic_media_pause;
        if (iconNextResId == 0) iconNextResId = android.R.drawable.ic_media_next;
    }

    private void initMediaSession() {
        try {
            mMediaSession = new MediaSession(this, "PlayzaoSession");
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Marks the session as playing locally with music attributes.
            mMediaSession.setPlaybackToLocal(attributes);

            mMediaSession.setSessionActivity(createContentPendingIntent());
            // Registers MediaButtonBroadcastReceiver as the session's media button target.
            mMediaSession.setMediaButtonReceiver(createMediaButtonPendingIntent());

            // Each callback becomes a JavaScript call to the page; passing mainHandler makes them
            // run on the main thread.
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    Log.i(TAG, "[MediaSession.Callback] onPlay()");
                    sendJsCommand("window.playerPlay && window.playerPlay();");
                }

                @Override
                public void onPause() {
                    Log.i(TAG, "[MediaSession.Callback] onPause()");
                    sendJsCommand("window.playerPause && window.playerPause();");
                }

                @Override
                public void onSkipToNext() {
                    Log.i(TAG, "[MediaSession.Callback] onSkipToNext()");
                    sendJsCommand("window.playerNextTrack && window.playerNextTrack();");
                }

                @Override
                public void onSkipToPrevious() {
                    Log.i(TAG, "[MediaSession.Callback] onSkipToPrevious()");
                    sendJsCommand("window.playerPrevTrack && window.playerPrevTrack();");
                }

                @Override
                public void onStop() {
                    Log.i(TAG, "[MediaSession.Callback] onStop()");
                    sendJsCommand("window.playerPause && window.playerPause();");
                }

                @Override
                public void onSeekTo(long pos) {
                    Log.i(TAG, "[MediaSession.Callback] onSeekTo(" + pos + ")");
                    // pos is the target in milliseconds from the controller, inserted as a number
                    // literal into the script.
                    sendJsCommand("window.playerSeekTo && window.playerSeekTo(" + pos + ");");
                }

                @Override
                public void onFastForward() {
                    Log.i(TAG, "[MediaSession.Callback] onFastForward()");
                    sendJsCommand("window.playerSeekBy && window.playerSeekBy(10000);");
                }

                @Override
                public void onRewind() {
                    Log.i(TAG, "[MediaSession.Callback] onRewind()");
                    sendJsCommand("window.playerSeekBy && window.playerSeekBy(-10000);");
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    if (mediaButtonEvent != null) {
                        KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (keyEvent != null) {
                            Log.i(TAG, "[MediaSession.Callback] onMediaButtonEvent keyCode=" + keyEvent.getKeyCode() + 
                                  " action=" + keyEvent.getAction() + " repeat=" + keyEvent.getRepeatCount());
                        }
                    }
                    // The default implementation turns key events into onPlay, onPause and the
                    // other callbacks. Only unhandled events fall back to handleHardwareMediaKey,
                    // and only on a first ACTION_DOWN with repeat count 0, so holding a key does
                    // not fire repeated commands.
                    boolean handled = super.onMediaButtonEvent(mediaButtonEvent);
                    if (!handled && mediaButtonEvent != null) {
                        KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
                            return handleHardwareMediaKey(KeepAlivePlaybackService.this, keyEvent);
                        }
                    }
                    return handled;
                }
            }, mainHandler);

            // State and metadata are published before activation, so the session first appears
            // with the current track rather than empty metadata.
            syncMediaSessionState();
            mMediaSession.setActive(true);
            Log.i(TAG, "MediaSession nativa inicializada e ativa com sucesso!");
        } catch (Exception e) {
            Log.e(TAG, "[KILLCAM] Erro ao inicializar MediaSession nativa: " + e.getMessage(), e);
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls. CLEAR_TOP and
     * SINGLE_TOP bring the existing PythonActivity forward instead of stacking a new one.
     */
    private PendingIntent createContentPendingIntent() {
        Intent mainIntent = new Intent(this, PythonActivity.class);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(this, 0, mainIntent, flags);
    }

    /**
     * API 31+ requires an explicit mutability flag, so the intent is marked mutable there; request
     * code 201 is distinct from the notification action codes 101 to 103.
     */
    private PendingIntent createMediaButtonPendingIntent() {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(new ComponentName(this, MediaButtonBroadcastReceiver.class));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(this, 201, mediaButtonIntent, flags);
    }

    private void syncMediaSessionState() {
        if (mMediaSession == null) return;
        try {
            // Paused reports speed 0 so controllers do not advance the position. The clamped
            // position plus elapsedRealtime lets controllers extrapolate while playing: 30000 ms
            // at speed 1.0 shows about 35000 ms five seconds later.
            int state = currentIsPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            float speed = currentIsPlaying ? currentSpeed : 0.0f;
            
            // The advertised actions decide which controls system surfaces offer for this session.
            long actions = PlaybackState.ACTION_PLAY |
                           PlaybackState.ACTION_PAUSE |
                           PlaybackState.ACTION_PLAY_PAUSE |
                           PlaybackState.ACTION_SKIP_TO_NEXT |
                           PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                           PlaybackState.ACTION_FAST_FORWARD |
                           PlaybackState.ACTION_REWIND |
                           PlaybackState.ACTION_SEEK_TO |
                           PlaybackState.ACTION_STOP;

            PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                    .setActions(actions)
                    .setState(state, Math.max(0L, currentPositionMs), speed, SystemClock.elapsedRealtime());
            mMediaSession.setPlaybackState(stateBuilder.build());

            Bitmap albumArt = getBestArtworkBitmap();
            MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, currentTitle)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, currentArtist)
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, currentArtist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "Playzão");

            // An unknown duration (-1) is left out rather than published.
            if (currentDurationMs > 0) {
                metaBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, currentDurationMs);
            }
            if (albumArt != null) {
                metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt);
                metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, albumArt);
            }
            mMediaSession.setMetadata(metaBuilder.build());

            if (!mMediaSession.isActive()) {
                mMediaSession.setActive(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "[KILLCAM] Falha ao atualizar PlaybackState/Metadata: " + e.getMessage(), e);
        }
    }

    /**
     * Prefers downloaded artwork, otherwise decodes and scales the app icon on every call; returns
     * null if neither exists. A null decode result passes through scaleBitmapForMedia as null.
     */
    private Bitmap getBestArtworkBitmap() {
        Bitmap cached = cachedArtworkBitmap;
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }

        try {
            int appIconId = getApplicationInfo().icon;
            if (appIconId != 0) {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), appIconId);
                return scaleBitmapForMedia(icon);
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Fits the bitmap within 384x384 keeping its aspect ratio and never enlarges. For 1000x500,
     * ratio = min(0.384, 0.768) = 0.384, giving 384x192. Math.max(1, …) stops thin images reaching
     * 0: 10000x10 gives 384x1. If scaling throws, the original is returned.
     */
    private static Bitmap scaleBitmapForMedia(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int maxSize = 384;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }

        float ratio = Math.min((float) maxSize / width, (float) maxSize / height);
        int targetWidth = Math.max(1, Math.round(width * ratio));
        int targetHeight = Math.max(1, Math.round(height * ratio));

        Bitmap scaled = bitmap;
        try {
            scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        } catch (Exception ignored) {}
        return scaled;
    }

    private void loadArtworkAsync(String artworkUrl) {
        // Empty input or an SVG data URL, which BitmapFactory cannot decode, clears the cache and
        // records the URL as the source, so onCreate will not retry it.
        if (artworkUrl == null || artworkUrl.isEmpty() || artworkUrl.startsWith("data:image/svg")) {
            cachedArtworkBitmap = null;
            cachedArtworkSourceUrl = artworkUrl == null ? "" : artworkUrl;
            return;
        }

        // Already cached for this URL, so nothing is queued.
        Bitmap cached = cachedArtworkBitmap;
        if (artworkUrl.equals(cachedArtworkSourceUrl) && cached != null && !cached.isRecycled()) {
            return;
        }

        artworkExecutor.execute(() -> {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                // For a data URL, everything after the first comma is decoded as Base64.
                // commaIndex > 0 requires a non-empty header, and decodeByteArray yields null for
                // unreadable bytes, which leaves the cache untouched.
                if (artworkUrl.startsWith("data:image/")) {
                    int commaIndex = artworkUrl.indexOf(',');
                    if (commaIndex > 0) {
                        String base64Payload = artworkUrl.substring(commaIndex + 1);
                        byte[] decoded = Base64.decode(base64Payload, Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                    }
                } else {
                    String sourceUrl = artworkUrl;
                    // A path starting with "/" is resolved against a fixed local HTTP origin.
                    if (sourceUrl.startsWith("/")) {
                        sourceUrl = "http://127.0.0.1:5000" + sourceUrl;
                    }
                    connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
                    // These timeouts bound how long one slow host can block the single worker and
                    // delay later artwork requests.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    connection.setInstanceFollowRedirects(true);
                    connection.connect();
                    // Only 2xx responses are decoded; any other status leaves bitmap null and
                    // keeps the previous artwork.
                    if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                        try (InputStream input = connection.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(input);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Artwork fetch ignorado (" + artworkUrl + "): " + e.getMessage());
            } finally {
                // Disconnecting here also releases the connection when connect, the response code
                // or the stream throws.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (bitmap != null) {
                // Scaling happens on the worker thread. The result is applied on the main thread
                // only if the service has not been destroyed meanwhile and currentArtworkUrl still
                // equals this request, so a slow fetch for an earlier track cannot replace a newer
                // cover.
                Bitmap scaledBitmap = scaleBitmapForMedia(bitmap);
                mainHandler.post(() -> {
                    if (!artworkExecutor.isShutdown() && artworkUrl.equals(currentArtworkUrl)) {
                        cachedArtworkBitmap = scaledBitmap;
                        cachedArtworkSourceUrl = artworkUrl;
                        refreshSessionAndNotification();
                    }
                });
            }
        });
    }

    /**
     * Syncs the session first, so the notification built next reflects the same state; notifying
     * with NOTIFICATION_ID replaces the current notification.
     */
    private void refreshSessionAndNotification() {
        syncMediaSessionState();
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, buildNotification());
            }
        } catch (Exception e) {
            Log.e(TAG, "[KILLCAM] Erro ao atualizar notificação: " + e.getMessage(), e);
        }
    }

    /**
     * On API 29+ it declares the media playback type. If that call throws, it retries once without
     * a type using the same notification. mInForeground is set only when one of the calls
     * succeeds.
     */
    private void promoteToForegroundSafe() {
        Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            mInForeground = true;
        } catch (Exception e) {
            Log.w(TAG, "Aviso em startForeground: " + e.getMessage());
            try {
                startForeground(NOTIFICATION_ID, notification);
                mInForeground = true;
            } catch (Exception fallbackErr) {
                Log.e(TAG, "[KILLCAM] Fallback startForeground falhou: " + fallbackErr.getMessage());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        // Every start command marks the service running; static callers check this flag before
        // posting refreshes to the instance.
        isRunning = true;
        
        // The lock is taken while playing or on a plain start with no action, such as start() or a
        // sticky restart with a null intent. Notification button presses while paused do not take
        // it.
        if (currentIsPlaying || intent == null || intent.getAction() == null) {
            acquireServiceWakeLock();
        }

        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.i(TAG, "onStartCommand recebido com ação: " + action);

            if (ACTION_TOGGLE.equals(action)) {
                sendJsCommand("window.playerTogglePlay && window.playerTogglePlay();");
            } else if (ACTION_NEXT.equals(action)) {
                sendJsCommand("window.playerNextTrack && window.playerNextTrack();");
            } else if (ACTION_PREV.equals(action)) {
                sendJsCommand("window.playerPrevTrack && window.playerPrevTrack();");
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A missing key event reaches handleHardwareMediaKey as null and is ignored there.
                handleHardwareMediaKey(this, keyEvent);
            }
        }

        // Every start command, button presses included, ends by syncing and calling
        // startForeground. This meets the startForegroundService obligation and promotes the
        // service again after a detach. START_STICKY asks the system to recreate the service with
        // a null intent after it is killed.
        syncMediaSessionState();
        promoteToForegroundSafe();
        return START_STICKY;
    }

    /**
     * The single path by which every command source reaches the page.
     */
    private static void sendJsCommand(String jsCommand) {
        PythonActivity.runJs(jsCommand);
    }

    /**
     * Created once and not reference-counted, so repeated calls while it is held do nothing and
     * one release frees it; it is acquired without a timeout.
     */
    private void acquireServiceWakeLock() {
        if (mServiceWakeLock == null) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    mServiceWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Playzao:ServiceLock");
                    mServiceWakeLock.setReferenceCounted(false);
                    mServiceWakeLock.acquire();
                    Log.i(TAG, "Service PARTIAL_WAKE_LOCK adquirido com sucesso!");
                }
            } catch (Exception e) {
                Log.e(TAG, "Falha ao adquirir WakeLock do Service: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The field is cleared only after a successful release, so the next acquire creates a fresh
     * lock.
     */
    private void releaseServiceWakeLock() {
        if (mServiceWakeLock != null && mServiceWakeLock.isHeld()) {
            try {
                mServiceWakeLock.release();
                mServiceWakeLock = null;
                Log.i(TAG, "Service PARTIAL_WAKE_LOCK liberado.");
            } catch (Exception e) {
                Log.e(TAG, "Falha ao liberar WakeLock do Service: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Does nothing below API 26. Low importance, no sound, no vibration and public lock-screen
     * visibility make the controls appear silently, including on the lock screen.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                try {
                    manager.deleteNotificationChannel(LEGACY_CHANNEL_ID);
                    manager.deleteNotificationChannel(LEGACY_CHANNEL_ID_V2);
                } catch (Exception ignored) {}
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Playzão Reprodução",
                    NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Controles de mídia na barra superior e tela de bloqueio");
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Uses the Icon-based builder on API 23+ and the int-resource builder on older versions.
     */
    private Notification.Action buildActionCompat(int iconResId, String title, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Notification.Action.Builder(
                Icon.createWithResource(this, iconResId),
                title,
                pendingIntent
            ).build();
        }
        return new Notification.Action.Builder(iconResId, title, pendingIntent).build();
    }

    /**
     * PendingIntents are recreated on each build. Request codes 101, 102 and 103 keep the three
     * service actions apart, and FLAG_UPDATE_CURRENT reuses each one.
     */
    private Notification buildNotification() {
        PendingIntent contentIntent = createContentPendingIntent();

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent prevIntent = PendingIntent.getService(
            this,
            101,
            new Intent(this, KeepAlivePlaybackService.class).setAction(ACTION_PREV),
            flags
        );

        PendingIntent toggleIntent = PendingIntent.getService(
            this,
            102,
            new Intent(this, KeepAlivePlaybackService.class).setAction(ACTION_TOGGLE),
            flags
        );

        PendingIntent nextIntent = PendingIntent.getService(
            this,
            103,
            new Intent(this, KeepAlivePlaybackService.class).setAction(ACTION_NEXT),
            flags
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // The notification is ongoing only while playing, so a paused notification can be
        // dismissed.
        builder.setContentTitle(currentTitle)
               .setContentText(currentArtist)
               .setSubText("Playzão")
               .setSmallIcon(iconStatResId)
               .setContentIntent(contentIntent)
               .setOngoing(currentIsPlaying)
               .setOnlyAlertOnce(true)
               .setShowWhen(false)
               .setColor(0xFF00FFCC)
               .setVisibility(Notification.VISIBILITY_PUBLIC);

        builder.setCategory(Notification.CATEGORY_TRANSPORT);

        Bitmap largeIcon = getBestArtworkBitmap();
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // The actions are added as previous, toggle, next, which are indices 0, 1 and 2 in
        // setShowActionsInCompactView below; adding or reordering actions must keep those indices
        // in step.
        builder.addAction(buildActionCompat(iconPrevResId, "Anterior", prevIntent));
        builder.addAction(buildActionCompat(
            currentIsPlaying ? iconPauseResId : iconPlayResId,
            currentIsPlaying ? "Pausar" : "Tocar",
            toggleIntent
        ));
        builder.addAction(buildActionCompat(iconNextResId, "Próxima", nextIntent));

        Notification.MediaStyle style = new Notification.MediaStyle();
        style.setShowActionsInCompactView(0, 1, 2);
        // Linking the session token lets system media controls use the session's metadata and
        // playback state.
        if (mMediaSession != null) {
            style.setMediaSession(mMediaSession.getSessionToken());
        }
        builder.setStyle(style);

        return builder.build();
    }

    @Override
    public void onDestroy() {
        // Static flags are cleared first, so updateNotification calls during teardown take the
        // not-running branch instead of posting to this instance.
        isRunning = false;
        mInForeground = false;
        instance = null;
        
        if (mMediaSession != null) {
            try {
                mMediaSession.setActive(false);
                mMediaSession.release();
            } catch (Exception ignored) {}
            mMediaSession = null;
        }

        releaseServiceWakeLock();
        // Refreshes still queued for this instance are dropped, so none reposts the notification
        // or takes the wake lock again after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow discards queued artwork loads and interrupts the running one.
        artworkExecutor.shutdownNow();
        Log.i(TAG, "KeepAlivePlaybackService destruído.");
        super.onDestroy();
    }

    /**
     * The service is only started, never bound, so binding yields null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
