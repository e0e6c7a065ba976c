/*
 * Full-screen bedside alarm screen that keeps the display on, shows a clock and the stored alarm
 * time, and schedules that time with AlarmManager as a wake-up broadcast. On resume it starts and
 * binds StreamPlayerService so that back presses can check and stop playback, and it tracks plug
 * events to show a not-charging warning. Leaving the foreground unbinds and finishes the activity,
 * and onStop then cancels a still-scheduled alarm and posts a warning notification. Back or close
 * after the alarm time offers turn off, snooze or leave on; snooze moves the stored time forward
 * and reschedules. A seek bar sets window brightness and can hide the controls.
 */
package org.ralnevan.mpr.common.alarms;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DigitalClock;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ralnevan.mpr.common.MainActivity;
import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.audio.AudioController;
import org.ralnevan.mpr.common.audio.StreamPlayerService;
import org.ralnevan.mpr.common.settings.AlarmSettingsActivity.AlarmSettingsFragment;

public class AlarmActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Action of the broadcast that setupAlarm schedules.
     */
    public static final String ACTION_ALARM = "org.ralnevan.mpr.common.broadcast.ALARM";

    /**
     * Alarm scheduled by setupAlarm. While it is non-null, onStop cancels it and warns the user;
     * the dialog in onBackPressed clears it so that a deliberate choice raises no warning.
     */
    private PendingIntent mPendingAlarm;

    private TextView mTextAlarmTime;
    private View mNotCharging, topView;
    private SeekBar mSeekDimmer;

    private DigitalClock mClock;

    /**
     * Ignores the intent it is given and reads the sticky ACTION_BATTERY_CHANGED broadcast
     * instead, so it works the same for plug events and for the direct call in onResume. Charging
     * or full hides the warning; any other status, including -1 when the extra is absent, shows
     * it.
     */
    private BroadcastReceiver chargeReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // are we charging / charged?
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            Log.d("battery", "Status: " + status);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            mNotCharging.setVisibility(isCharging ? View.INVISIBLE : View.VISIBLE);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarm);

        topView = findViewById(R.id.top_layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mClock = (DigitalClock) findViewById(R.id.digitalClock);
        mTextAlarmTime = (TextView) findViewById(R.id.text_alarm_time);

        mSeekDimmer = (SeekBar) findViewById(R.id.seekbar_dimmer);
        mSeekDimmer.setOnSeekBarChangeListener(this);
        // Initial brightness is 20/100 = 0.2, applied through onProgressChanged.
        mSeekDimmer.setProgress(20);
        mSeekDimmer.setMax(100);

        mNotCharging = findViewById(R.id.text_not_charging);
    }

    /**
     * Set while bound to StreamPlayerService and null before connecting or after disconnecting, so
     * every use checks for null.
     */
    private AudioController mAudioController = null;

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, StreamPlayerService.class);
        // Starting as well as binding keeps the player service running after unbindService in
        // onPause.
        startService(intent);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);

        setupAlarm();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(chargeReciever, filter);
        // Registering with a null receiver only returns the sticky battery intent. The receiver is
        // then called directly, so the warning matches the current state before any plug event
        // arrives.
        Intent stickIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        chargeReciever.onReceive(this, stickIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(conn);
        unregisterReceiver(chargeReciever);
        // Finishing here means this screen never comes back once it leaves the foreground; onStop
        // then cancels any alarm that is still scheduled.
        finish();
    }

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            StreamPlayerService.AudioStreamingBinder binder = (StreamPlayerService.AudioStreamingBinder) service;
            mAudioController = binder.getAudioController();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAudioController = null;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        // Cancelling alone would drop the alarm silently, so the user gets a notification that
        // opens MainActivity.
        if (mPendingAlarm != null) {
            mPendingAlarm.cancel();
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle("Warning")
                    .setContentText("Alarm is now turned off")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker("Warning: Alarm is now turned off")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(
                            this,
                            1234,
                            new Intent(this, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT)).build();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id 123 makes repeated warnings replace each other.
            nm.notify(123, notification);
        }
    }

    /**
     * Reads the stored next alarm time (-1 when unset) and shows it in short time format. Only a
     * future time is scheduled; a past or missing time leaves mPendingAlarm as it was. Request
     * code 55792 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call, so
     * AlarmManager replaces the alarm rather than adding one. RTC_WAKEUP wakes the device at that
     * wall-clock time.
     */
    private void setupAlarm() {
        Intent intent = new Intent(ACTION_ALARM);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long time = prefs.getLong(AlarmSettingsFragment.PREF_NEXT_TIME, -1);

        // Nothing is shown while no alarm time is stored.
        mTextAlarmTime.setText(time == -1 ? "" : SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(time)));

        if (time > System.currentTimeMillis()) {
            mPendingAlarm = PendingIntent.getBroadcast(this, 55792, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, time, mPendingAlarm);
        }
    }

    @Override
    public void onBackPressed() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final long time = prefs.getLong(AlarmSettingsFragment.PREF_NEXT_TIME, -1);
        // Snooze minutes are stored as a string. The default "0" disables the dialog.
        final int snooze = Integer.valueOf(prefs.getString(AlarmSettingsFragment.PREF_SNOOZE, "0"));

        // With no bound controller, playback is assumed to be on, so the dialog can still appear.
        boolean isPlaying = true;
        if (mAudioController != null) isPlaying = mAudioController.isPlaying();

        // The dialog appears only when the alarm time has passed, snooze is enabled and audio is
        // playing; otherwise back works as normal.
        if (time < System.currentTimeMillis() && snooze > 0 && isPlaying) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Turn off the alarm?");
            builder.setItems(new CharSequence[]{"Turn Off", "Snooze", "Leave On"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cleared for every choice, so onStop neither cancels nor warns about an alarm
                    // the user has just handled.
                    mPendingAlarm = null;
                    if (i == 0) {
                        if (mAudioController != null) mAudioController.stop();
                        finish();
                    } else if (i == 1) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(time);
                        // Snooze is added to the stored alarm time, not to the current time: 7:00
                        // with 10 gives 7:10. If that is still in the past, setupAlarm shows it
                        // but schedules nothing.
                        cal.add(Calendar.MINUTE, snooze);
                        prefs.edit().putLong(AlarmSettingsFragment.PREF_NEXT_TIME, cal.getTimeInMillis()).commit();
                        if (mAudioController != null) mAudioController.stop();
                        setupAlarm();
                    } else if (i == 2) {
                        finish();
                    }
                }
            });
            // Cancel only dismisses the dialog and leaves mPendingAlarm untouched.
            builder.setNeutralButton(android.R.string.cancel, null);
            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alarm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up and the close action both go through the same back logic and dialog.
        if (id == android.R.id.home || id == R.id.action_close) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Brightness is progress divided by max, so 20/100 gives 0.2 and 0 gives 0.0.
        float dim = (float) progress / seekBar.getMax();
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.screenBrightness = dim;
        getWindow().setAttributes(attr);

        // At 0 the controls are hidden; onUserInteraction brings them back.
        if (progress == 0) topView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        if (topView.getVisibility() != View.VISIBLE) {
            topView.setVisibility(View.VISIBLE);
            // When any touch or key reveals the hidden controls, brightness is restored to a dim
            // 10/100.
            mSeekDimmer.setProgress(10);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
