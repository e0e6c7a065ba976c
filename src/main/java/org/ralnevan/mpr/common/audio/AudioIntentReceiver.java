/*
 * Converts system audio broadcasts into StreamPlayerService start requests. An unplugged headset
 * becomes a pause. For media buttons only the first key-down of each press is used, and its key
 * code maps to a play, pause, toggle, stop or next action. Other keys are dropped without starting
 * the service.
 */
package org.ralnevan.mpr.common.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Turns media buttons and headphones being unplugged into StreamPlayerService requests.
 */
public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Headphones were pulled out, so playback pauses instead of going to the speaker.
            context.startService(StreamPlayerService.getIntent(context, StreamPlayerService.ACTION_PAUSE));
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // The key event can be missing from a malformed intent, which the null check below
            // covers.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the first press counts; releases and key repeats are ignored.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
                return;
            }
            String serviceAction;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // A single-button headset sends HEADSETHOOK, so it toggles just like play/pause.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    serviceAction = StreamPlayerService.ACTION_TOGGLE_PLAYBACK;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    serviceAction = StreamPlayerService.ACTION_PLAY;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    serviceAction = StreamPlayerService.ACTION_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    serviceAction = StreamPlayerService.ACTION_STOP;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    serviceAction = StreamPlayerService.ACTION_NEXT;
                    break;
                // Keys with no mapped action, such as previous, do nothing and start no service.
                default:
                    return;
            }
            // startService delivers the action to a running service, or starts the service if it
            // is not running.
            context.startService(StreamPlayerService.getIntent(context, serviceAction));
        }
    }
}
