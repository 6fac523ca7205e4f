/*
 * Turns media event broadcasts from NotificationAndMediaService into updates on a
 * MediaControlsFragment. It holds the fragment through a weak reference, so the registration
 * doesn't keep the fragment alive, and calls it only while it is still added. Each intent is
 * tested separately against the playback state, transport control and metadata actions. The last
 * reported playback state is kept across broadcasts.
 */
package com.solmero.snapdragon.glance.ui.fragments.media;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Build;

import com.solmero.snapdragon.glance.notifications.listener.NotificationAndMediaService;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.KITKAT)
final class MediaEventReceiver extends BroadcastReceiver {

    private final WeakReference<MediaControlsFragment> wrMediaControlsFragment;
    /**
     * Last playback state seen; it persists between broadcasts, so the show check at the end fires
     * for any later event while the state is PLAYING.
     */
    private int mediaPlaybackState;
    private final AudioManager audioManager;

    MediaEventReceiver(MediaControlsFragment mediaControlsFragment, AudioManager audioManager) {
        this.audioManager = audioManager;
        wrMediaControlsFragment = new WeakReference<MediaControlsFragment>(mediaControlsFragment);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(NotificationAndMediaService.MEDIA_EVENT_CLIENT_PLAYBACK_STATE_UPDATE_ACTION)) {
            // Set to -1 when the intent carries no state extra.
            mediaPlaybackState = intent.getIntExtra(NotificationAndMediaService.MediaEvent.CLIENT_PLAYBACK_STATE, -1);
            // The fragment may already be gone or no longer added
            if (wrMediaControlsFragment != null) {
                MediaControlsFragment fragment = wrMediaControlsFragment.get();
                if (fragment != null && fragment.isAdded()) {
                    // A PLAYING report is trusted only if the audio manager says music is active;
                    // otherwise the controls show as stopped.
                    if (mediaPlaybackState != RemoteControlClient.PLAYSTATE_PLAYING || audioManager.isMusicActive())
                        fragment.togglePlayPauseControl(mediaPlaybackState);
                    else fragment.togglePlayPauseControl(RemoteControlClient.PLAYSTATE_STOPPED);
                }
            }
        }
        if (intent.getAction().equals(NotificationAndMediaService.MEDIA_EVENT_CLIENT_TRANSPORT_CONTROL_UPDATE_ACTION)) {
            // Missing flags default to -1, which has all bits set, so next, previous and playable
            // all test as supported.
            int flags = intent.getIntExtra(NotificationAndMediaService.MediaEvent.CLIENT_TRANSPORT_FLAGS, -1);
            boolean next = (flags & RemoteControlClient.FLAG_KEY_MEDIA_NEXT) != 0;
            boolean prev = (flags & RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS) != 0;
            boolean playable = (flags & RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE) != 0;
            MediaControlsFragment fragment = wrMediaControlsFragment.get();
            if (fragment != null && fragment.isAdded())
                fragment.toggleTransportControl(playable, next, prev);
        }
        if (intent.getAction().equals(NotificationAndMediaService.MEDIA_EVENT_METADATA_UPDATE_ACTION)) {
            String packageName = intent.getStringExtra(NotificationAndMediaService.MediaMetadata.CLIENT_PACKAGE_NAME);
            String artist = intent.getStringExtra(NotificationAndMediaService.MediaMetadata.ARTIST);
            String title = intent.getStringExtra(NotificationAndMediaService.MediaMetadata.TITLE);
            // Album art comes from a static getter on the service rather than from the intent
            // extras.
            Bitmap albumArt = NotificationAndMediaService.getAlbumArt();
            MediaControlsFragment fragment = wrMediaControlsFragment.get();
            if (fragment != null && fragment.isAdded()) {
                MediaControlsFragment.Metadata metadata = new MediaControlsFragment.Metadata(
                        packageName, artist, title, albumArt);
                fragment.setMetadata(metadata);
            }
        }
        // Runs after every intent, whatever its action, using the stored state.
        if (mediaPlaybackState == RemoteControlClient.PLAYSTATE_PLAYING) {
            MediaControlsFragment fragment = wrMediaControlsFragment.get();
            if (fragment != null && fragment.isAdded())
                fragment.showMediaControls();
        }
    }
}
