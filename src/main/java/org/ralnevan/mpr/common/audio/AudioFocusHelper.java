/*
 * Wraps the system AudioManager to request and abandon music-stream focus, using itself as the
 * listener. It turns the platform's focus-change codes into calls on a MusicFocusable.
 */
package org.ralnevan.mpr.common.audio;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager mAM;
    private MusicFocusable mFocusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus() {
        // True only when the platform grants full focus right away.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
            mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Abandons audio focus. */
    public boolean abandonFocus() {
        // True only when the manager reports the release as granted.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
            mAM.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no MusicFocusable, every focus change is ignored.
        if (mFocusable != null) {
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    mFocusable.onGainedAudioFocus();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent and transient loss are reported alike, with canDuck false.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mFocusable.onLostAudioFocus(false);
                    break;

                // Only this loss allows playback to go on at lower volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    mFocusable.onLostAudioFocus(true);
                    break;

                // Other codes, including transient gains, are ignored.
                default: break;

            }
        }
    }

}
