/*
 * Shows the currently playing track's title, artist, album art and player icon, with previous,
 * play/pause and next buttons whose taps become commands sent to NotificationAndMediaService. On
 * attach it requires the host activity to implement CallbackListener and registers a
 * MediaEventReceiver for every media event action; on detach it unregisters that receiver. The
 * receiver pushes updates back through setMetadata, togglePlayPauseControl, toggleTransportControl
 * and showMediaControls, so those calls need the views found in onViewCreated. onStart either asks
 * the host to hide the controls when notification access is off or requests the current playing
 * info, which arrives later as broadcasts to the receiver.
 */
package com.solmero.snapdragon.glance.ui.fragments.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.notifications.listener.NotificationAndMediaService;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.util.Util;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MediaControlsFragment extends Fragment implements View.OnClickListener {
    private static final Logger logger = GlanceLoggerFactory.getLogger();
    private String artist;
    private String title;
    private String musicPlayerPkg;
    /**
     * Latest art from setMetadata; it is replaced by the placeholder when missing or too small.
     */
    private Bitmap albumArt;
    private View playPauseBtn;
    private ImageView playBtn;
    private ImageView pauseBtn;
    private View nextBtn;
    private View prevBtn;
    private TextView mediaTitle;
    private TextView mediaArtist;
    private ImageView mediaArt;
    private ImageView mediaAppIcon;
    private CallbackListener callBackListener;
    private View mediaButtonContainer;
    // Set to true when the media is playing; decides which command the
    // play/pause button sends
    private boolean playing;
    /**
     * Minimum album art size in pixels; art smaller on both sides is swapped for noArt.
     */
    private int minAlbumArtWidth;
    private int minAlbumArtHeight;
    /**
     * Placeholder art loaded in onCreate, whose bitmap updateAlbumArt uses as the fallback.
     */
    private BitmapDrawable noArt;
    // Used for communication between the service and the fragment
    private MediaEventReceiver mediaEventReceiver;


    public static MediaControlsFragment newInstance() {
        return new MediaControlsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires music_icon to resolve to a bitmap drawable.
        noArt = (BitmapDrawable) getResources().getDrawable(R.drawable.music_icon);
        minAlbumArtWidth = getResources().getDimensionPixelSize(R.dimen.media_min_album_art_width);
        minAlbumArtHeight = getResources().getDimensionPixelSize(R.dimen.media_min_album_art_height);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callBackListener = (CallbackListener) activity;
        } catch (ClassCastException e) { // Activity doesn't implement the CallbackListener interface
            // Rethrown as IllegalStateException so that a host without the callbacks fails at
            // attach time with a clear message.
            throw new IllegalStateException(activity.toString() + " must implement CallbackListener");
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        mediaEventReceiver = new MediaEventReceiver(this, audioManager);
        IntentFilter eventFilter = new IntentFilter();
        // One filter covers every media event action, so a single receiver handles playback state,
        // transport flags and metadata.
        for (String event : NotificationAndMediaService.ALL_MEDIA_EVENT_ACTIONS) {
            eventFilter.addAction(event);
        }
        // Registered on the activity, so onDetach must unregister it from that same activity.
        activity.registerReceiver(mediaEventReceiver, eventFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With no activity there is nothing to unregister from; the field is cleared after
        // unregistering, so a second detach skips it.
        if (getActivity() != null) {
            // An IllegalArgumentException from unregistering a receiver that isn't registered is
            // ignored.
            try {
                if (mediaEventReceiver != null) {
                    getActivity().unregisterReceiver(mediaEventReceiver);
                    mediaEventReceiver = null;
                }
            } catch (IllegalArgumentException e) { /* Receiver was not registered */ }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied to the
        // root.
        return inflater.inflate(R.layout.media_controls, null);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        playPauseBtn = root.findViewById(R.id.media_play_pause);
        playPauseBtn.setOnClickListener(this);
        playBtn = (ImageView) root.findViewById(R.id.media_play);
        pauseBtn = (ImageView) root.findViewById(R.id.media_pause);
        nextBtn = root.findViewById(R.id.media_next);
        nextBtn.setOnClickListener(this);
        prevBtn = root.findViewById(R.id.media_prev);
        prevBtn.setOnClickListener(this);
        mediaTitle = (TextView) root.findViewById(R.id.media_title);
        mediaArtist = (TextView) root.findViewById(R.id.media_artist);
        mediaArt = (ImageView) root.findViewById(R.id.media_art);
        mediaButtonContainer = root.findViewById(R.id.media_button_container);
        mediaAppIcon = (ImageView) getView().findViewById(R.id.media_player_icon);
        // Keep the media title and buttons hidden until media info arrives
        mediaButtonContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!Util.isNotificationAccessEnabled(getActivity())) {
            // hide the media controls if we are not able to get notification access - no point in having
            // a blank space here
            callBackListener.onHideMediaControls();
        } else {
            // Trigger broadcast of the event to update for changes
            NotificationAndMediaService.sendMediaClientCommand(
                    NotificationAndMediaService.MediaClientCommand.CURRENTLY_PLAYING_INFO);
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for any other view id, so clicks on unknown views send nothing.
        String command = null;
        switch (v.getId()) {
            case R.id.media_play_pause:
                // While playing, the toggle command is sent; otherwise an explicit PLAY is sent.
                // The playing flag comes from the last playback state update.
                if (playing) command = NotificationAndMediaService.MediaClientCommand.PLAY_PAUSE;
                else command = NotificationAndMediaService.MediaClientCommand.PLAY;
                break;
            case R.id.media_prev:
                command = NotificationAndMediaService.MediaClientCommand.PREV;
                break;
            case R.id.media_next:
                command = NotificationAndMediaService.MediaClientCommand.NEXT;
                break;
        }
        if (command != null) NotificationAndMediaService.sendMediaClientCommand(command);
    }

    private void updateMediaInfo() {
        // Skipped when the fragment isn't added, since its views and resources may be gone.
        if (isAdded()) {
            mediaButtonContainer.setVisibility(View.VISIBLE);
            // The old art click handler is cleared first, so a track without a player package
            // won't keep launching the previous player.
            mediaArt.setOnClickListener(null);
            mediaArtist.setText(artist);
            // The selected state is what lets a TextView with marquee ellipsizing scroll long
            // text.
            mediaArtist.setSelected(true);
            mediaTitle.setText(title);
            mediaTitle.setSelected(true);
            if (musicPlayerPkg != null) {
                mediaAppIcon.setImageDrawable(PackageToolBox.get().getApplicationIcon(musicPlayerPkg));
                mediaArt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The launch intent is looked up at click time for the player that sent
                        // the metadata; a null intent is only logged.
                        Intent intent = PackageToolBox.get().getLaunchIntentForPackage(musicPlayerPkg);
                        if (intent != null) getActivity().startActivity(intent);
                        else {
                            logger.d("MediaControlsFragment.updateMediaInfo(): " +
                                    "Intent to start media player null - the app might have been installed");
                        }
                    }
                });
            } else mediaAppIcon.setImageDrawable(null);
        }
    }

    /**
     * Hides previous and next when the player's transport flags don't allow them; only next and
     * previous are read here.
     */
    public void toggleTransportControl(boolean playable, boolean next, boolean previous) {
        nextBtn.setVisibility(next ? View.VISIBLE : View.GONE);
        prevBtn.setVisibility(previous ? View.VISIBLE : View.GONE);
    }

    public void togglePlayPauseControl(int playstate) {
        // Each call starts from enabled buttons and playing set to false, so an unlisted state
        // keeps the current visibility and play/pause then sends PLAY.
        pauseBtn.setEnabled(true);
        playBtn.setEnabled(true);
        playing = false;
        switch (playstate) {
            // Stopped and paused both show the play button.
            case RemoteControlClient.PLAYSTATE_STOPPED:
            case RemoteControlClient.PLAYSTATE_PAUSED:
                pauseBtn.setVisibility(View.GONE);
                playBtn.setVisibility(View.VISIBLE);
                break;
            case RemoteControlClient.PLAYSTATE_PLAYING:
                pauseBtn.setVisibility(View.VISIBLE);
                playBtn.setVisibility(View.GONE);
                playing = true;
                break;
            // On error both buttons are disabled, but visibility stays as the previous state left
            // it.
            case RemoteControlClient.PLAYSTATE_ERROR:
                pauseBtn.setEnabled(false);
                playBtn.setEnabled(false);
                break;
            default:
                logger.d("MediaControlsFragment.togglePlayPauseControl(): " +
                        "Unknown playback state %d", playstate);
        }
    }

    private void updateAlbumArt() {
        // Replaced only when both sides are under the minimum: with minimums of 100 by 100, art of
        // 80 by 120 is kept but 80 by 80 is not.
        if (albumArt == null || (albumArt.getWidth() < minAlbumArtWidth
                && albumArt.getHeight() < minAlbumArtHeight)) {
            albumArt = noArt.getBitmap();
        }
        Drawable oldArt = mediaArt.getDrawable();
        // Skips resetting the image when its pixels match the current bitmap; mediaArt only ever
        // receives bitmaps through setImageBitmap.
        if (oldArt == null || !((BitmapDrawable) oldArt).getBitmap().sameAs(albumArt)) {
            mediaArt.setImageBitmap(albumArt);
        }
    }


    public void setMetadata(Metadata meta) {
        // A null or empty artist or title falls back to the unknown strings; getString needs the
        // fragment to be attached.
        if (TextUtils.isEmpty(meta.artist)) {
            artist = getString(R.string.media_unknown_artist);
        } else {
            artist = meta.artist;
        }
        if (TextUtils.isEmpty(meta.title)) {
            title = getString(R.string.media_unknown_title);
        } else {
            title = meta.title;
        }
        // Art and package are stored as given, nulls included; updateAlbumArt and updateMediaInfo
        // handle the null cases.
        albumArt = meta.albumArt;
        musicPlayerPkg = meta.musicPlayerPkg;
        updateMediaInfo();
        updateAlbumArt();
    }

    public void showMediaControls() {
        // The listener is null only before the first attach, in which case this does nothing.
        if (callBackListener != null)
            callBackListener.onShowMediaControls();
    }

    /**
     * Interface for communicating with parent Activity
     */
    public interface CallbackListener {
        public void onShowMediaControls();

        public void onHideMediaControls();
    }

    /**
     * Object to hold the data values for music information for the
     * currently playing media
     */
    public static class Metadata {
        /**
         * These fields are private but read directly by the enclosing fragment, which nested-class
         * access allows; any of them may be null.
         */
        private final String musicPlayerPkg;
        private final String artist;
        private final String title;
        private final Bitmap albumArt;

        public Metadata(String musicPlayerPkg, String artist, String title, Bitmap albumArt) {
            this.musicPlayerPkg = musicPlayerPkg;
            this.artist = artist;
            this.title = title;
            this.albumArt = albumArt;
        }
    }

}
