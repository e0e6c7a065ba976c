/*
 * PlayerItem for the device's default alarm sound, which AlarmControllerService plays when there
 * is no internet; it has a fixed title and artist, no cover art, and is marked as a stream with
 * audio.
 */
package org.ralnevan.mpr.common.alarms;

import android.media.RingtoneManager;
import android.net.Uri;

import org.ralnevan.mpr.common.audio.PlayerItem;

public class OfflineAlarm implements PlayerItem {
    @Override
    public int getId() {
        return -1;
    }

    @Override
    public String getAudioUrl() {
        // Falls back to the default ringtone when no alarm sound is set. The URI is handed to the
        // player as a string, and String.valueOf gives "null" if neither default exists.
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        return String.valueOf(alert);
    }

    @Override
    public String getTitle() {
        return "Offline Alarm";
    }

    @Override
    public String getArtist() {
        return "Phone's Default Alarm";
    }

    @Override
    public String getCoverArtUrl() {
        return null;
    }

    @Override
    public boolean isStream() {
        return true;
    }

    @Override
    public boolean hasAudio() {
        return true;
    }
}
