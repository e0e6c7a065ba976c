/*
 * Robolectric tests drive the alarm feature end to end, from MainActivity's alarm button into the
 * settings list and then the AlarmActivity it starts for result. The helpers share the default
 * SharedPreferences, where settings store the next alarm time and the selection, and the mSettings
 * field, which settings() sets. Tests call Host.start before settings(), and call settings()
 * before alarmScreen(). Together the tests check arming, dimming, the charging warning,
 * cancelling, firing, snoozing, the offline fallback and the checks that guard enabling.
 */
package org.ralnevan.mpr.common.alarms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.*;
import android.view.*;
import android.widget.*;

import apphost.Host;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralnevan.mpr.common.*;
import org.ralnevan.mpr.common.audio.StreamPlayerService;
import org.ralnevan.mpr.common.settings.AlarmSettingsActivity;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Preference keys: NEXT holds the alarm time in epoch milliseconds, and SEL holds the chosen
     * URL, with its kind stored under SEL + "_type".
     */
    private static final String NEXT = "alarm.next_time", SEL = "alarm.selection";
    /**
     * URLs on the local test host; the assertions tie STREAM to the station "Classical" and FEED
     * to the feed "Top Stories".
     */
    private static final String STREAM = "http://localhost:18473/streams/classical.wav",
            FEED = "http://localhost:18473/feeds/news.xml";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    private final AlarmManager mAm = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
    /**
     * The settings activity that settings() opens; alarmScreen and the tests use it to catch the
     * activity it starts for result.
     */
    private Activity mSettings;

    /** From the app's start and the menu's alarm button: the alarm settings' rows. */
    private ListView settings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The alarm button is clicked only after MainActivity has stored the stations URL
        // preference.
        Host.waitUntil(() -> mPrefs.getString(NavigationFragment.PREF_STATIONS_URL, null) != null);
        main.findViewById(R.id.button_alarm).performClick();
        // The settings activity is built from the intent that main started for result, so a result
        // can later be handed back to it through receiveResult.
        mSettings = Robolectric.buildActivity(AlarmSettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // The rows are used by position: 0 time, 1 snooze, 2 feed, 3 station, 4 enable.
        return (ListView) mSettings.getFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.list);
    }

    private static Dialog click(ListView list, int position) {
        // Idling before the click lets queued UI work lay out the rows, and idling after it lets
        // the dialog show; if no dialog opened, the returned one may be an older dialog.
        ShadowLooper.idleMainLooper();
        shadowOf(list).performItemClick(position);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the clock time that many minutes from now; answers the stored time minus now. */
    private long pickTime(ListView list, int minutes) {
        Calendar at = Calendar.getInstance();
        // now is read before the minutes are added, so the result measures the stored time against
        // the moment of picking.
        long now = at.getTimeInMillis();
        at.add(Calendar.MINUTE, minutes);
        TimePicker picker = (TimePicker) click(list, 0).findViewById(R.id.timePicker);
        picker.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        // Only the hour and minute are set; with 2 minutes at 10:15:40, a stored 10:17:00 gives
        // 80000 ms, which is why the first test bounds the result to (60000, 120000].
        picker.setCurrentMinute(at.get(Calendar.MINUTE));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // If nothing is stored, the -1 default makes the result negative.
        return mPrefs.getLong(NEXT, -1) - now;
    }

    private static String summary(ListView list, int position) {
        // The string concatenation turns a null summary into "null" instead of throwing.
        return "" + ((Preference) list.getAdapter().getItem(position)).getSummary();
    }

    private String selection() {
        // Gives the URL and its kind, for example STREAM + " stream"; missing values read as
        // "null".
        return mPrefs.getString(SEL, null) + " " + mPrefs.getString(SEL + "_type", null);
    }

    private ListView dialogList(ListView list, int position) throws Exception {
        ListView rows = (ListView) click(list, position).findViewById(android.R.id.list);
        // The dialog's list may get its adapter only after it shows, so this waits before the
        // caller clicks a row.
        Host.waitUntil(() -> rows.getAdapter() != null);
        return rows;
    }

    /** With the station chosen, the enable entry opens the alarm screen; the phone runs on battery. */
    private ActivityController<AlarmActivity> alarmScreen(ListView list, long time, String snooze) {
        // commit() writes synchronously, so the enable click sees these values; a snooze of "0"
        // gives no snooze choice on leaving.
        mPrefs.edit().putLong(NEXT, time).putString("alarm.snooze_duration", snooze)
                .putString(SEL, STREAM).putString(SEL + "_type", "stream").commit();
        // The sticky broadcast reports discharging, so AlarmActivity starts with the not-charging
        // warning visible.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Row 4 is the enable entry; the alarm screen is built from the intent it started for
        // result.
        click(list, 4);
        Intent intent = shadowOf(mSettings).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup();
    }

    private static StreamPlayerService startedPlayer(Host host) throws Exception {
        // Idling lets the alarm handlers call startService; deliverStartedServices then runs those
        // starts before the service is fetched.
        ShadowLooper.idleMainLooper();
        host.deliverStartedServices();
        return host.service(StreamPlayerService.class).get();
    }

    @Test
    public void settingsPickTimeSnoozeFeedAndStation() throws Exception {
        Host.start(60000);
        ListView list = settings();
        long ahead = pickTime(list, 2);
        assertTrue(ahead > 60000 && ahead <= 120000);
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(mPrefs.getLong(NEXT, -1)), summary(list, 0));

        assertEquals("No snooze", summary(list, 1));
        // Item 2 of the snooze choices is the one whose summary reads "10 minutes".
        click(((AlertDialog) click(list, 1)).getListView(), 2);
        assertEquals("10 minutes", summary(list, 1));

        click(dialogList(list, 2), 1);
        assertEquals(FEED + " story_feed Top Stories", selection() + " " + summary(list, 2));
        click(dialogList(list, 3), 1);
        assertEquals(STREAM + " stream Classical", selection() + " " + summary(list, 3));
    }

    @Test
    public void alarmScreenArmsDimsWarnsAndLeavingEarlyCancels() throws Exception {
        Host.start(60000);
        ListView list = settings();
        long time = System.currentTimeMillis() + 3600000;
        ActivityController<AlarmActivity> ac = alarmScreen(list, time, "0");
        AlarmActivity alarm = ac.get();
        assertTrue((alarm.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(time),
                ((TextView) alarm.findViewById(R.id.text_alarm_time)).getText().toString());
        ShadowAlarmManager.ScheduledAlarm armed = shadowOf(mAm).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, armed.getType());
        assertEquals(time, armed.getTriggerAtMs());

        View top = alarm.findViewById(R.id.top_layout);
        ((SeekBar) alarm.findViewById(R.id.seekbar_dimmer)).setProgress(0);
        assertEquals(View.INVISIBLE, top.getVisibility());
        alarm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, top.getVisibility());

        View warning = alarm.findViewById(R.id.text_not_charging);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // Both the sticky status and the POWER_CONNECTED broadcast are sent before the warning is
        // expected to hide.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        mApp.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, warning.getVisibility());

        // Leaving an hour early must cancel the armed PendingIntent, post notification 123, and
        // return a result that makes settings show "Alarm cancelled".
        alarm.onBackPressed();
        ac.pause().stop();
        assertTrue(shadowOf(armed.operation).isCanceled());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Alarm is now turned off", shadowOf(shadowOf(nm).getNotification(123)).getContentText());
        shadowOf(mSettings).receiveResult(ac.getIntent(), shadowOf(alarm).getResultCode(), null);
        assertEquals("Alarm cancelled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void firingPlaysTheStationAndBackAfterTheTimeOffersSnooze() throws Exception {
        Host host = Host.start(60000);
        ListView list = settings();
        long time = System.currentTimeMillis() + 3000;
        AlarmActivity alarm = alarmScreen(list, time, "0").get();
        // Fires the scheduled alarm at once instead of waiting 3 s.
        shadowOf(mAm).fireAlarm(shadowOf(mAm).peekNextScheduledAlarm());
        StreamPlayerService player = startedPlayer(host);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player.isPlaying());
        assertEquals(STREAM, player.getPlaying().getAudioUrl());

        while (System.currentTimeMillis() <= time) Thread.sleep(20);
        alarm.onBackPressed();
        // With snooze "0", back shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        mPrefs.edit().putString("alarm.snooze_duration", "10").commit();
        alarm.onBackPressed();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"Turn Off", "Snooze", "Leave On"}, dialog.getItems());
        dialog.clickOnItem(1);
        // The snooze is counted from the original alarm time: 10 minutes is time + 600000.
        assertEquals(time + 600000, shadowOf(mAm).peekNextScheduledAlarm().getTriggerAtMs());
        assertFalse(player.isPlaying());
    }

    @Test
    public void wakesToTheFeedFromItsFirstStoryOrOfflineToTheAlarmSound() throws Exception {
        Host host = Host.start(60000);
        // The alarm is fired by broadcast without the settings screen, with the feed selected.
        mPrefs.edit().putString(SEL, FEED).putString(SEL + "_type", "story_feed").commit();
        mApp.sendBroadcast(new Intent(AlarmActivity.ACTION_ALARM));
        StreamPlayerService player = startedPlayer(host);
        Host.waitUntil(() -> player.getPlaying() != null);
        assertEquals("River levels crest after a week of storms", player.getPlaying().getTitle());

        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(AlarmActivity.ACTION_ALARM));
        startedPlayer(host);
        assertTrue(player.getPlaying() instanceof OfflineAlarm);
        assertTrue(player.getPlaying().getAudioUrl().startsWith("content://"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player.isPlaying());
    }

    @Test
    public void enableNeedsAFutureTimeAndASelection() throws Exception {
        Host.start(60000);
        ListView list = settings();
        long now = System.currentTimeMillis();
        // Cases: a null selection, an unset time (-1), a past time, then a valid one; only case 3
        // may start the alarm screen.
        String[] selections = {null, "", "", ""};
        long[] times = {now + 60000, -1, now - 60000, now + 60000};
        for (int i = 0; i < 4; i++) {
            mPrefs.edit().putString(SEL, selections[i]).putLong(NEXT, times[i]).commit();
            click(list, 4);
            assertEquals(i == 3, shadowOf(mSettings).getNextStartedActivityForResult() != null);
        }
        // Each of the three refused cases shows one toast.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Not all fields are set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingTheCurrentMinuteRollsToTomorrow() throws Exception {
        Host.start(60000);
        long ahead = pickTime(settings(), 0);
        // The current minute is already past, so the time moves to tomorrow: the result lies in
        // (86400000 - 60000, 86400000].
        assertTrue(ahead > 86400000 - 60000 && ahead <= 86400000);
    }
}
