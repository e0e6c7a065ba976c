/*
 * Player control panel that drives an AudioController fetched from the host activity on each use;
 * the controller can be null, for example before the service is bound. While the fragment is
 * resumed, a Runnable on mHandler calls refreshUi every 500 ms. It redraws the play state,
 * playback and buffered progress, remaining time, volume, bookmark state and logo.
 * onMediaBroadcast lets the host push service events for an immediate redraw. Button clicks and
 * seekbar drags go to the controller, the bookmark button toggles the current Story in Bookmarks,
 * and the volume bar sets the music stream volume.
 */
package org.ralnevan.mpr.common;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.ralnevan.mpr.common.api.Bookmarks;
import org.ralnevan.mpr.common.api.Station;
import org.ralnevan.mpr.common.api.Story;
import org.ralnevan.mpr.common.audio.AudioController;
import org.ralnevan.mpr.common.audio.PlayerItem;
import org.ralnevan.mpr.common.audio.StreamPlayerService;

public class PlayerControllerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Implemented by the host activity. getAudioController may return null, and every caller here
     * checks for that.
     */
    public interface PlayerControllerFragmentCallbacks {
        AudioController getAudioController();

        void onStorySelected(Story story);
    }

    /**
     * Refreshed from the host on each click and refresh. onProgressChanged uses this cached copy,
     * so seeks before the first refresh are ignored.
     */
    private AudioController mController;
    private AudioManager audioManager;
    private SeekBar mSeekbar, mVolumeSeekbar;
    /**
     * Bound to the looper of the thread that creates the fragment, and runs the periodic mUpdater.
     */
    private Handler mHandler = new Handler();
    private ImageView mButtonPlayPause;
    private ImageView mPlayingLogo;
    private View mNext;
    private View mPrev;
    private View mButtonRewind;
    private View mButtonFastForward;
    private View mButtonRead;
    private ImageView mButtonBookmark;
    private View mProgress;
    private TextView mTextRemaining;
    private TextView mTextNowPlaying;
    private Bookmarks mBookmarks;

    public PlayerControllerFragment() {
    }

    /**
     * Reposts itself every 500 ms until onPause removes it.
     */
    private Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            refreshUi();
            mHandler.postDelayed(mUpdater, 500);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBookmarks = new Bookmarks(getActivity());
        mButtonPlayPause = (ImageView) view.findViewById(R.id.button_play_pause);
        mButtonPlayPause.setOnClickListener(this);
        mProgress = view.findViewById(R.id.seek_container);
        mSeekbar = (SeekBar) view.findViewById(R.id.seekbar);
        // 1000 steps gives per-mille resolution: a progress of 0.25 shows as 250, and dragging to
        // 250 seeks to 250/1000 = 0.25.
        mSeekbar.setMax(1000);
        mSeekbar.setOnSeekBarChangeListener(this);
        mTextRemaining = (TextView) view.findViewById(R.id.text_remaining);
        mTextRemaining.setText("0:00");
        mTextNowPlaying = (TextView) view.findViewById(R.id.text_now_playing);
        mPlayingLogo = (ImageView) view.findViewById(R.id.image_playing_logo);

        mNext = view.findViewById(R.id.button_next);
        mNext.setOnClickListener(this);
        mPrev = view.findViewById(R.id.button_previous);
        mPrev.setOnClickListener(this);
        mButtonRewind = view.findViewById(R.id.button_rewind);
        mButtonRewind.setOnClickListener(this);
        mButtonFastForward = view.findViewById(R.id.button_fastforward);
        mButtonFastForward.setOnClickListener(this);
        mButtonRead = view.findViewById(R.id.button_read);
        mButtonRead.setOnClickListener(this);
        mButtonBookmark = (ImageView) view.findViewById(R.id.button_bookmark);
        Story story = getCurrentStory();
        // Shows the unbookmark icon when the current story is already bookmarked, so tapping the
        // button removes it.
        mButtonBookmark.setImageResource(story != null && mBookmarks.isBookmarked(story.getId()) ? R.drawable.player_unbookmark : R.drawable.player_bookmark);

        mButtonBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Story story = getCurrentStory();
                // Toggles the bookmark and swaps the icon to match the new state.
                if (story != null && mBookmarks.isBookmarked(story.getId())) {
                    mBookmarks.removeBookmark(story);
                    mButtonBookmark.setImageResource(R.drawable.player_bookmark);
                } else {
                    mBookmarks.addBookmark(story);
                    mButtonBookmark.setImageResource(R.drawable.player_unbookmark);
                }
            }
        });

        mVolumeSeekbar = (SeekBar) view.findViewById(R.id.volume_bar);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The bar's range is the stream's own volume steps, so progress maps directly to a volume
        // index.
        mVolumeSeekbar.setMax(max);
        mVolumeSeekbar.setProgress(now);
        mVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromClick) {
                // Only user drags set the volume. refreshUi's setProgress calls arrive with
                // fromClick false and so do not write the volume back.
                if (fromClick)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }});
    }

    public AudioController getController() {
        // Called on every click and refresh, so a controller that appears or disappears later is
        // picked up without re-creating the fragment.
        return ((PlayerControllerFragmentCallbacks) getActivity()).getAudioController();
    }

    @Override
    public void onClick(View view) {
        mController = getController();
        // Before the service is bound there is nothing to control, and no story to read.
        if (mController == null)
            return;
        switch (view.getId()) {
            case R.id.button_play_pause: mController.toggle(); break;
            case R.id.button_previous: mController.playPrevious(); break;
            // Skips back 15000 ms, that is 15 seconds; the fast-forward step below is the same
            // size forward.
            case R.id.button_rewind: mController.seekBy(-1000 * 15); break;
            case R.id.button_fastforward: mController.seekBy(1000 * 15); break;
            case R.id.button_next: mController.playNext(); break;
            case R.id.button_read: {
                Story current = getCurrentStory();
                if (current != null) {
                    PlayerControllerFragmentCallbacks cb = (PlayerControllerFragmentCallbacks) getActivity();
                    cb.onStorySelected(current);
                }
                break;
            }
        }
    }

    /**
     * Null when there is no controller or the playing item is not a Story, such as a Station.
     */
    private Story getCurrentStory() {
        AudioController cont = getController();
        if (cont == null)
            return null;
        PlayerItem it = cont.getPlaying();
        return it instanceof Story ? (Story) it : null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores programmatic updates from refreshUi and turns the bar position into a 0-to-1
        // fraction for the controller.
        if (fromUser && mController != null)
            mController.seek((double) progress / seekBar.getMax());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a single chain of updates even if onResume runs without a matching
        // onPause.
        mHandler.removeCallbacks(mUpdater);
        mHandler.post(mUpdater);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop while the fragment is not in the foreground.
        mHandler.removeCallbacks(mUpdater);
    }

    private void refreshUi() {
        mController = getController();
        if (mController != null) {
            PlayerItem playing = mController.getPlaying();
            mButtonPlayPause.setImageResource(mController.isPlaying() ? R.drawable.player_pause : R.drawable.player_play);
            mNext.setVisibility(mController.hasNext() ? View.VISIBLE : View.INVISIBLE);
            mPrev.setVisibility(mController.hasPrevious() ? View.VISIBLE : View.INVISIBLE);
            // Seek bar, rewind and fast-forward are hidden for streams and when nothing plays.
            mProgress.setVisibility(playing != null && !playing.isStream() ? View.VISIBLE : View.GONE);
            mButtonFastForward.setVisibility(playing != null && !playing.isStream() ? View.VISIBLE : View.GONE);
            mButtonRewind.setVisibility(playing != null && !playing.isStream() ? View.VISIBLE : View.GONE);
            mSeekbar.setProgress((int) (mSeekbar.getMax() * mController.getProgress()));
            mSeekbar.setSecondaryProgress((int) (mSeekbar.getMax() * mController.getLoadedProgress()));
            // Converts the duration from milliseconds to whole seconds and clamps negatives to 0.
            // Example: 125000 ms at progress 0.2 gives 125 × 0.8 = 100 s, shown as "-1:40".
            long timeRemaining = Math.max(0L, mController.getDuration() / 1000L);
            timeRemaining = (int) (timeRemaining * (1 - mController.getProgress()));
            int secs = (int) (timeRemaining % 60);
            int mins = (int) (timeRemaining / 60);
            mTextRemaining.setText(String.format("-%d:%02d", mins, secs));
            // String concatenation uses the item's toString. A null item gives "Now Playing:
            // null", but the next line hides the text then.
            mTextNowPlaying.setText("Now Playing: " + playing);
            mTextNowPlaying.setVisibility(playing == null ? View.GONE : View.VISIBLE);
            mButtonRead.setVisibility(playing != null && playing instanceof Story ? View.VISIBLE : View.GONE);
            // Keeps the bar in step with volume changes made outside the app, such as hardware
            // keys.
            mVolumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            Story story = getCurrentStory();
            mButtonBookmark.setVisibility(story == null ? View.GONE : View.VISIBLE);
            mButtonBookmark.setImageResource(story != null && mBookmarks.isBookmarked(story.getId()) ? R.drawable.player_unbookmark : R.drawable.player_bookmark);
            // Stations show their own image, loaded by Picasso on each refresh. Any other item
            // shows the bundled player logo.
            if (playing instanceof Station) {
                Station current = (Station) playing;
                Picasso.with(getActivity()).load(current.getImageUrl()).into(mPlayingLogo);
            } else {
                mPlayingLogo.setImageResource(R.drawable.logo_player);
            }
        }
    }

    /**
     * The host forwards service broadcasts here, and the action must be non-null. The play/pause
     * icon is set at once for playing, loading and paused. refreshUi then redraws it from
     * controller.isPlaying() when a controller is present.
     */
    public void onMediaBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action.equals(StreamPlayerService.BROADCAST_PLAYING)) {
            mButtonPlayPause.setImageResource(R.drawable.player_pause);
        } else if (action.equals(StreamPlayerService.BROADCAST_PAUSED)) {
            mButtonPlayPause.setImageResource(R.drawable.player_play);
        } else if (action.equals(StreamPlayerService.BROADCAST_STOPPED)) {
        } else if (action.equals(StreamPlayerService.BROADCAST_LOADING)) {
            mButtonPlayPause.setImageResource(R.drawable.player_pause);
        } else if (action.equals(StreamPlayerService.BROADCAST_REWOUND)) {
        } else if (action.equals(StreamPlayerService.BROADCAST_FAST_FORWARDED)) {
        }
        refreshUi();
    }
}
