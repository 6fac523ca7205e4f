/*
 * Adds media control to the notification listener, using the RemoteController API through
 * AudioManager. onCreate registers a RemoteController, plus a receiver for MEDIA_COMMAND_ACTION
 * that requires the GLANCE permission. Commands sent through sendMediaClientCommand become media
 * key press pairs for the current playback client, or they resend the cached state. The
 * RemoteController callbacks update cached playback state, position, transport flags and metadata.
 * Each update is then broadcast as an intent limited to this app's package on one of the
 * MEDIA_EVENT actions. Album art is not put in any intent; it is kept in a static field that
 * getAlbumArt returns.
 */
package com.solmero.snapdragon.glance.notifications.listener;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationAndMediaService extends BasicNotificationEventService
        implements RemoteController.OnClientUpdateListener {

    /**
     * Values of the MEDIA_CLIENT_COMMAND extra. Each one selects one branch in
     * MediaCommandReceiver.
     */
    public interface MediaClientCommand {

        public static final String PAUSE = "PAUSE";

        public static final String STOP = "STOP";

        public static final String PLAY = "PLAY";

        public static final String PLAY_PAUSE = "PLAY_PAUSE";

        public static final String NEXT = "NEXT";

        public static final String PREV = "PREV";

        public static final String CURRENTLY_PLAYING_INFO = "CURRENTLY_PLAYING_INFO";

        public static final String REMOVE_PLAYER = "REMOVE_PLAYER";
    }

    private static final long PLAYBACK_POSITION_UPDATE_RESOLUTION = 1000L;

    /**
     * Playback-state value that clear() broadcasts, so receivers can tell the player was removed.
     * playBackState is reset to 0 right afterwards.
     */
    public static final int MEDIA_CLIENT_REMOVED = -9999;

    public static final String MEDIA_COMMAND_ACTION = "com.solmero.snapdragon.glance.notifications."
            + "MEDIA_COMMAND_ACTION";

    public static final String MEDIA_EVENT_CLIENT_PLAYBACK_STATE_UPDATE_ACTION = "com.solmero.snapdragon.glance.notifications."
            + "MEDIA_EVENT_CLIENT_PLAYBACK_STATE_UPDATE";

    public static final String MEDIA_EVENT_METADATA_UPDATE_ACTION = "com.solmero.snapdragon.glance.notifications."
            + "MEDIA_EVENT_METADATA_UPDATE";

    public static final String MEDIA_EVENT_CLIENT_TRANSPORT_CONTROL_UPDATE_ACTION = "com.solmero.snapdragon.glance.notifications."
            + "MEDIA_EVENT_CLIENT_TRANSPORT_CONTROL_UPDATE_ACTION";

    public static final String MEDIA_EVENT_CLIENT_ESTIMATED_PLAYBACK_POSITION_UPDATE_ACTION = "com.solmero.snapdragon.glance.notifications."
            + "MEDIA_EVENT_CLIENT_ESTIMATED_PALYBACK_POSITION_UPDATE_ACTION";

    /**
     * Groups the media event actions so a receiver can register for all of them at once.
     */
    public static final String[] ALL_MEDIA_EVENT_ACTIONS = {
            MEDIA_EVENT_CLIENT_PLAYBACK_STATE_UPDATE_ACTION, MEDIA_EVENT_METADATA_UPDATE_ACTION,
            MEDIA_EVENT_CLIENT_TRANSPORT_CONTROL_UPDATE_ACTION,
            MEDIA_EVENT_CLIENT_ESTIMATED_PLAYBACK_POSITION_UPDATE_ACTION
    };

    /**
     * Extra keys of the metadata-update broadcast, filled in by sendMetadata.
     */
    public interface MediaMetadata {

        public static final String ALBUM_ARTIST = "MEDIA_METADATA_ALBUM_ARTIST";

        public static final String ARTIST = "MEDIA_METADATA_ARTIST";

        public static final String TITLE = "MEDIA_METADATA_TITLE";

        public static final String DURATION = "MEDIA_METADATA_DURATION";

        public static final String CLIENT_PACKAGE_NAME = "MEDIA_METADATA_CLIENT_PACKAGE_NAME";
    }

    /**
     * Extra keys of the playback-state and transport-flag broadcasts.
     */
    public interface MediaEvent {

        public static final String CLIENT_PLAYBACK_STATE = "MEDIA_EVENT_CLIENT_PLAYBACK_STATE";

        public static final String CLIENT_PLAYBACK_CURRENT_POS = "MEDIA_EVENT_CLIENT_PLAYBACK_CURRENT_POS";

        public static final String CLIENT_TRANSPORT_FLAGS = "MEDIA_EVENT_TRANSPORT_FLAGS";

        public static final String CLIENT_ESTIMATED_PLAYBACK_POSITION = "CLIENT_ESTIMATED_PLAYBACK_POSITION";
    }

    public static final String MEDIA_CLIENT_COMMAND = "MEDIA_CLIENT_COMMAND";

    private static final Logger logger = GlanceLoggerFactory.getLogger();

    /**
     * Set through reflection on each metadata update. It is null after clear() or when the
     * reflective call fails.
     */
    private String remoteControlledClientPackageName;

    /**
     * -1 until the first playback callback arrives. clear() sets it to MEDIA_CLIENT_REMOVED for
     * one broadcast and then to 0.
     */
    private int playBackState = -1;

    /**
     * -1 when the client's state update carried no position.
     */
    private long currentPosMs;

    private String title;

    private String artist;

    private String albumArtist;

    private long duration;

    /**
     * Static so getAlbumArt can return it without a service instance. Each metadata update
     * replaces it, and clear() sets it to null.
     */
    private static Bitmap albumArt;

    private int transportControlFlags;

    private boolean showPosition;

    /**
     * A reference to the audio manager
     */
    private AudioManager audioManager;

    /**
     * Receives media playback commands
     */
    private MediaCommandReceiver mediaCommandReceiver;

    /**
     * Enables easy communication with the android Remote Control API
     */
    private RemoteController mediaRemoteController;

    private static final Handler handler = new Handler();

    /**
     * Tests the position-update bit: flags that include FLAG_KEY_MEDIA_POSITION_UPDATE give true,
     * and 0 gives false.
     */
    private static boolean showPosition(int flags) {
        return ((flags & RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE) != 0);
    }

    public static synchronized Bitmap getAlbumArt() {
        return albumArt;
    }

    /**
     * Static so any component can issue a command. setPackage limits delivery to this app, and the
     * receiver also requires the GLANCE permission. GlanceApplication.getAppContext must already
     * return a context.
     */
    public static void sendMediaClientCommand(String command) {
        Intent intent = new Intent(MEDIA_COMMAND_ACTION);
        intent.setPackage(GlanceApplication.getAppContext().getPackageName());
        intent.putExtra(MEDIA_CLIENT_COMMAND, command);
        GlanceApplication.getAppContext().sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // keep the service running if the system kills it
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before registerMediaRemoteController, which registers the controller through
        // this AudioManager.
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        logger.d("NotificationAndMediaService.onCreate()");

        registerMediaRemoteController();

        mediaCommandReceiver = new MediaCommandReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MEDIA_COMMAND_ACTION);
        registerReceiver(mediaCommandReceiver, intentFilter,
                com.solmero.snapdragon.glance.Manifest.permission.GLANCE, null);
    }

    @Override
    public void onDestroy() {
        logger.d("NotificationAndMediaService.onDestroy()");
        // super.onDestroy unregisters the notification command receiver, then the media controller
        // and media receiver are released here.
        super.onDestroy();

        unregisterMediaRemoteController();
        unregisterReceiver(mediaCommandReceiver);
    }

    /**
     * Compares the MEDIA_CLIENT_COMMAND extra against each MediaClientCommand value in turn.
     * PLAY_PAUSE passes true so the cached state is updated at once, and any other value is logged
     * as unknown.
     */
    private final class MediaCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                if (intent.getStringExtra(MEDIA_CLIENT_COMMAND).equals(MediaClientCommand.PAUSE)) {
                    mediaClientPause();
                } else if (intent.getStringExtra(MEDIA_CLIENT_COMMAND)
                        .equals(MediaClientCommand.PLAY_PAUSE)) {
                    mediaClientPlayPause(true);
                } else if (intent.getStringExtra(MEDIA_CLIENT_COMMAND)
                        .equals(MediaClientCommand.PLAY)) {
                    mediaClientPlay();
                } else if (intent.getStringExtra(MEDIA_CLIENT_COMMAND)
                        .equals(MediaClientCommand.STOP)) {
                    mediaClientStop();
                } else if (intent.getStringExtra(MEDIA_CLIENT_COMMAND)
                        .equals(MediaClientCommand.PREV)) {
                    mediaClientPrev();
                } else if (intent.getStringExtra(MEDIA_CLIENT_COMMAND)
                        .equals(MediaClientCommand.NEXT)) {
                    mediaClientNext();
                } else if (intent.getStringExtra(MEDIA_CLIENT_COMMAND)
                        .equals(MediaClientCommand.CURRENTLY_PLAYING_INFO)) {
                    sendAllMetadata();
                } else if (intent.getStringExtra(MEDIA_CLIENT_COMMAND)
                        .equals(MediaClientCommand.REMOVE_PLAYER)) {
                    removePlayer();
                } else {
                    logger.e("NotificationAndMediaService.MediaCommandReceiver: unknown media command");
                }
            }
        }
    }

    private void registerMediaRemoteController() {
        // The maximum artwork size comes from dimension resources. It is applied only when both
        // sides are positive, so a 0 width leaves the controller's default artwork setting.
        final int maxArtWidth = getResources().getDimensionPixelSize(
                R.dimen.media_max_album_art_width);
        final int maxArtHeight = getResources().getDimensionPixelSize(
                R.dimen.media_max_album_art_height);
        mediaRemoteController = new RemoteController(getApplicationContext(), this);
        // A false result only logs an error. mediaRemoteController stays assigned, so later key
        // events still go to this controller.
        if (!this.audioManager.registerRemoteController(mediaRemoteController)) {
            logger.e("NotificationAndMediaService.registerMediaRemoteController(): Failed to register "
                    + "media remote controller (is notification access enabled fo the app?)");
        } else {
            if (maxArtWidth > 0 && maxArtHeight > 0) {
                mediaRemoteController.setArtworkConfiguration(maxArtWidth,
                        maxArtHeight);
            }
        }
    }

    private void unregisterMediaRemoteController() {
        if (mediaRemoteController != null) {
            this.audioManager.unregisterRemoteController(mediaRemoteController);
        }
    }

    private void mediaClientNext() {
        this.sendKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    private void mediaClientPrev() {
        this.sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    private void mediaClientPause() {
        this.sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    private void mediaClientPlay() {
        this.sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    /**
     * When the call comes from the UI and music is still active right after the key is sent, the
     * state is set to paused with position 0 and broadcast at once, before any client callback.
     * removePlayer passes false because clear() broadcasts the final state itself.
     */
    private void mediaClientPlayPause(boolean isCalledByUI) {
        this.sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        if (audioManager.isMusicActive() && isCalledByUI) {
            playBackState = RemoteControlClient.PLAYSTATE_PAUSED;
            currentPosMs = 0;
            sendPlayBackState();
        }
    }

    private void mediaClientStop() {
        this.sendKeyEvent(KeyEvent.KEYCODE_MEDIA_STOP);
    }

    private long mediaGetEstimatedPlayPosition() {
        return this.mediaRemoteController.getEstimatedMediaPosition();
    }

    private void mediaSeekTo(long posMs) {
        this.mediaRemoteController.seekTo(posMs);
    }

    /**
     * Calls RemoteController's declared method getRemoteControlClientPackageName through
     * reflection. Any failure is logged and returns null, which is then broadcast as the package
     * name.
     */
    private String getRemoteControlClientPackageName() {
        try {
            Method getRemoteControlClientPackageName = mediaRemoteController.getClass().getDeclaredMethod(
                    "getRemoteControlClientPackageName");
            getRemoteControlClientPackageName.setAccessible(true);
            return (String) getRemoteControlClientPackageName.invoke(mediaRemoteController);
        } catch (Exception e) {
            logger.e("NotificationAndMediaService.getRemoteControlClientPackageName(): Failed", e);
            return null;
        }
    }

    /**
     * One key press is an ACTION_DOWN followed by an ACTION_UP with the same key code. The result
     * is true only when both were dispatched, and the callers shown ignore it.
     */
    private boolean sendKeyEvent(int keyCode) {
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        boolean downDispatched = this.mediaRemoteController.sendMediaKeyEvent(keyEvent);

        keyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        boolean upDispatched = this.mediaRemoteController.sendMediaKeyEvent(keyEvent);

        return downDispatched && upDispatched;
    }

    @Override
    public void onClientChange(boolean clearing) {

    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        // The position flag is stored from the new flags, but only the raw flags are broadcast.
        showPosition = showPosition(transportControlFlags);
        this.transportControlFlags = transportControlFlags;
        sendTransportControlFlags();
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs,
            float speed) {
        // Only the state and the position are kept; stateChangeTimeMs and speed are dropped.
        playBackState = state;
        this.currentPosMs = currentPosMs;
        sendPlayBackState();
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        playBackState = state;
        // This variant carries no position, so -1 tells receivers the position is unknown.
        this.currentPosMs = -1;
        sendPlayBackState();
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        // Resolved first so the metadata broadcast below carries the current client's package.
        remoteControlledClientPackageName = getRemoteControlClientPackageName();
        // Artist falls back in this order: the artist key, then the album-artist key, then the
        // localized unknown-artist string. If only album artist "X" is set, artist becomes "X".
        artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
                        getString(R.string.media_unknown_artist)));

        albumArtist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
                null);

        title = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                null);

        // -1 when the client gives no duration.
        duration = metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                -1);

        // Stored statically instead of in the intent. Receivers of the metadata broadcast read it
        // through getAlbumArt.
        albumArt = metadataEditor.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK,
                null);

        sendMetadata();
    }

    /**
     * If the client is playing, a play/pause key stops playback first. Passing false avoids a
     * separate paused broadcast, because clear() sends the final state.
     */
    private void removePlayer() {
        if (playBackState == RemoteControlClient.PLAYSTATE_PLAYING) {
            mediaClientPlayPause(false);
        }
        clear();
    }

    /**
     * Resets every cached field and broadcasts all of it once with the removed state. Afterwards
     * playBackState is 0, so a later CURRENTLY_PLAYING_INFO request reports 0 instead of
     * MEDIA_CLIENT_REMOVED.
     */
    private void clear() {
        playBackState = MEDIA_CLIENT_REMOVED;
        currentPosMs = -1;
        artist = null;
        title = null;
        duration = -1;
        albumArtist = null;
        remoteControlledClientPackageName = null;
        transportControlFlags = 0;
        showPosition = false;
        albumArt = null;

        sendAllMetadata();

        playBackState = 0;
    }

    /**
     * Sends three separate broadcasts, in order: playback state, metadata, then transport flags.
     */
    private void sendAllMetadata() {
        sendPlayBackState();
        sendMetadata();
        sendTransportControlFlags();
    }

    private void sendPlayBackState() {
        Intent intent = new Intent(MEDIA_EVENT_CLIENT_PLAYBACK_STATE_UPDATE_ACTION);
        // setPackage keeps every media event inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra(MediaEvent.CLIENT_PLAYBACK_STATE, playBackState);
        intent.putExtra(MediaEvent.CLIENT_PLAYBACK_CURRENT_POS, currentPosMs);
        sendBroadcast(intent);
    }

    private void sendMetadata() {
        Intent intent = new Intent(MEDIA_EVENT_METADATA_UPDATE_ACTION);
        intent.setPackage(getPackageName());
        // Any of these string extras may be null, for example after clear() or when a key was
        // missing from the metadata.
        intent.putExtra(MediaMetadata.CLIENT_PACKAGE_NAME, remoteControlledClientPackageName);
        intent.putExtra(MediaMetadata.ARTIST, artist);
        intent.putExtra(MediaMetadata.ALBUM_ARTIST, albumArtist);
        intent.putExtra(MediaMetadata.TITLE, title);
        intent.putExtra(MediaMetadata.DURATION, duration);
        sendBroadcast(intent);
    }

    private void sendTransportControlFlags() {
        Intent intent = new Intent(MEDIA_EVENT_CLIENT_TRANSPORT_CONTROL_UPDATE_ACTION);
        intent.setPackage(getPackageName());
        intent.putExtra(MediaEvent.CLIENT_TRANSPORT_FLAGS, transportControlFlags);
        sendBroadcast(intent);
    }
}
