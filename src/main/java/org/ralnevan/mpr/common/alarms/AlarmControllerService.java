/*
 * Starts alarm audio when it receives ACTION_START. Playback goes through the AudioController of
 * StreamPlayerService: if the service is already bound, playback starts at once; otherwise the
 * service binds and starts playback from onServiceConnected. Connectivity and the selection stored
 * in preferences decide what plays: the offline ringtone, a station stream or a story feed.
 */
package org.ralnevan.mpr.common.alarms;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

import org.ralnevan.mpr.common.api.Api;
import org.ralnevan.mpr.common.api.Station;
import org.ralnevan.mpr.common.api.Story;
import org.ralnevan.mpr.common.audio.AudioController;
import org.ralnevan.mpr.common.audio.StreamPlayerService;
import org.ralnevan.mpr.common.settings.AlarmSettingsActivity.AlarmSettingsFragment;

public class AlarmControllerService extends Service {

    public static final String ACTION_START = "org.ralnevan.mpr.common.action.START_ALARM";

    public AlarmControllerService() {
    }

    /**
     * Null until the player service connects; onStartCommand checks it to decide between playing
     * now and binding first.
     */
    private AudioController mAudioController;

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("alarm-control", "Player bound");
            StreamPlayerService.AudioStreamingBinder binder = (StreamPlayerService.AudioStreamingBinder) iBinder;
            mAudioController = binder.getAudioController();

            startAlarmPlayback();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("alarm-control", "Player unbound");
            mAudioController = null;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("alarm-control", "Service started");
        // Any other action starts the service without playing anything.
        if (ACTION_START.equals(intent.getAction())) {
            if (mAudioController != null) {
                Log.d("alarm-control", "Player bound, starting playback");
                startAlarmPlayback();
            } else {
                Log.d("alarm-control", "Binding player");
                bindService(new Intent(this, StreamPlayerService.class),
                        conn,
                        Service.BIND_AUTO_CREATE);
            }
        }
        // The system does not restart the service if it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Needs mAudioController to be set. Without internet, the device alarm sound plays. Online,
     * the stored type picks the source: a stream uses the selection as its URL and the name as its
     * title, while stories fetch the feed named by the selection and play from item 0. A null or
     * unknown type plays nothing.
     */
    private void startAlarmPlayback() {
        if (!Api.hasInternet(this)) {
            Log.d("alarm-control", "Playing offline ringtone");
            mAudioController.play(new OfflineAlarm());
        } else {
            Log.d("alarm-control", "Initiating playback");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String type = prefs.getString(AlarmSettingsFragment.PREF_SELECTION_TYPE, null);
            String name = prefs.getString(AlarmSettingsFragment.PREF_SELECTION_NAME, "");
            String selection = prefs.getString(AlarmSettingsFragment.PREF_SELECTION, "");

            if (AlarmSettingsFragment.TYPE_STREAM.equals(type)) {
                Log.d("alarm-control", "Playing stream");
                Station s = new Station();
                s.setStreamUrl(selection);
                s.setName(name);
                mAudioController.play(s);
            } else if (AlarmSettingsFragment.TYPE_STORIES.equals(type)) {
                Log.d("alarm-control", "Playing story feed");
                Api.getFeed(this, selection, false, new Api.Callback<List<Story>>() {
                    @Override
                    public void callback(List<Story> result, Throwable error) {
                        Log.d("alarm-control", "Story feed callback");
                        if (result != null && mAudioController != null) {
                            Log.d("alarm-control", "Play feed");
                            mAudioController.play(result, 0);
                        } else {
                            // A failed fetch, or a player that was lost in the meantime, stops the
                            // service.
                            stopSelf();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player bound in onStartCommand.
        if (mAudioController != null)
            unbindService(conn);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it returns null for onBind.
        return null;
    }
}
