/*
 * Exercises the settings screen, the home-page picker, continuous play and push alerts by
 * launching MainActivity under Robolectric and following the intents it starts. settings() clicks
 * the menu button and builds the SettingsActivity that was started. tap() clicks a preference's
 * row by key and then idles the main looper. push() reads static PushService fields by reflection
 * to see what is registered. alert() returns the message of the push_dialog fragment and dismisses
 * it.
 */
package org.ralnevan.mpr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import apphost.Host;

import com.parse.PushService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralnevan.mpr.common.audio.StreamPlayerService;
import org.ralnevan.mpr.common.settings.HomePagePreference;
import org.ralnevan.mpr.common.stories.StoriesFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPushTest {

    /** Taps the settings button in the menu and opens the screen it starts. */
    private static SettingsActivity.SettingsFragment settings(MainActivity main) {
        main.findViewById(R.id.button_settings).performClick();
        // The settings fragment is found in android.R.id.content of the activity built from the
        // intent that MainActivity actually started.
        return (SettingsActivity.SettingsFragment) Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of that preference in the settings list. */
    private static void tap(SettingsActivity.SettingsFragment f, String key) {
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        // Every row whose key matches gets clicked, with its position also passed as the id. A key
        // that no row has clicks nothing and raises no error.
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
                list.performItemClick(null, i, i);
        // Idling runs the work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object push(String field) throws Exception {
        Field f = PushService.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static StoriesFragment stories(MainActivity main) throws Exception {
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container)
                instanceof StoriesFragment);
        StoriesFragment s = (StoriesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        Host.waitUntil(() -> s.getListAdapter() != null && !s.getListAdapter().isEmpty());
        return s;
    }

    private static String alert(ActivityController<MainActivity> c) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("push_dialog");
        // With no push_dialog present this returns null. Otherwise it dismisses the dialog after
        // reading it, so the next call only sees a newly shown dialog.
        if (d == null)
            return null;
        String msg = shadowOf((AlertDialog) d.getDialog()).getMessage().toString();
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return msg;
    }

    @Test
    public void settingsShowsItsEntriesAndPushTogglesTheCallback() throws Exception {
        Host.start(60000);
        SettingsActivity.SettingsFragment f = settings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(((CheckBoxPreference) f.findPreference("settings.push_notifications")).isChecked());
        assertTrue(f.findPreference("settings.home_page") instanceof HomePagePreference);
        assertFalse(((CheckBoxPreference) f.findPreference("settings.continuous_play")).isChecked());

        // Push notifications start checked. The first tap clears the PushService callback and
        // icon, and the second sets them back to MainActivity and the launcher icon.
        tap(f, "settings.push_notifications");
        assertNull(push("sCallback"));
        assertEquals(0, push("sIcon"));
        tap(f, "settings.push_notifications");
        assertEquals(MainActivity.class, push("sCallback"));
        assertEquals(R.drawable.ic_launcher, push("sIcon"));
    }

    @Test
    public void aChosenHomePageIsStoredShownAndOpenedOnTheNextStart() throws Exception {
        Host.start(60000);
        SettingsActivity.SettingsFragment f = settings(Robolectric.buildActivity(MainActivity.class).setup().get());
        HomePagePreference home = (HomePagePreference) f.findPreference("settings.home_page");
        tap(f, "settings.home_page");
        ListView list = (ListView) home.getDialog().findViewById(android.R.id.list);
        Host.waitUntil(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(list.getItemAtPosition(i).toString());
        // The picker flattens categories and feeds in menu order, the same order the navigation
        // menu shows.
        assertEquals(Arrays.asList("News", "Top Stories", "Local News", "Arts & Culture", "Arts", "Music"), rows);

        // Clicking row 2 (Local News) should store the feed's URL, name and type, set the summary
        // and close the dialog. The next MainActivity then opens that feed.
        list.performItemClick(null, 2, 2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("http://localhost:18473/feeds/news.xml?section=local", prefs.getString("settings.home_page", null));
        assertEquals("Local News", prefs.getString("settings.home_page_name", null));
        assertEquals("story_feed", prefs.getString("settings.home_page_type", null));
        assertEquals("Local News", home.getSummary());
        assertFalse(home.getDialog() != null && home.getDialog().isShowing());

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Local News", stories(next).getFeed().getTitle());
    }

    @Test
    public void continuousPlayHandsThePlayerTheRowsList() throws Exception {
        Host host = Host.start(60000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoriesFragment s = stories(main);
        Host.waitUntil(() -> main.getAudioController() != null);
        StreamPlayerService player = host.service(StreamPlayerService.class).get();

        // While continuous play is off, playing row 0 leaves the player with nothing next.
        s.getListAdapter().getView(0, null, s.getListView()).findViewById(R.id.play_target).performClick();
        assertFalse(player.hasNext());

        // Once continuous play has been tapped on, playing row 1 gives the player that story and
        // also a next one.
        tap(settings(main), "settings.continuous_play");
        s.getListAdapter().getView(1, null, s.getListView()).findViewById(R.id.play_target).performClick();
        assertEquals(s.getListAdapter().getItem(1), player.getPlaying());
        assertTrue(player.hasNext());
    }

    @Test
    public void aPushAlertIsShownOncePerPayloadAtStartOrWhileRunning() throws Exception {
        Host.start(60000);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.parse.Data", "{\"alert\":\"Road closed\"}");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, push).setup();
        // A payload's alert shows once. The same payload sent again through newIntent shows
        // nothing.
        assertEquals("Road closed", alert(c));
        c.newIntent(push);
        assertNull(alert(c));
        // A fresh activity given the same intent shows no alert either, so the record of shown
        // payloads lasts beyond one activity.
        assertNull(alert(Robolectric.buildActivity(MainActivity.class, push).setup()));

        // A different alert text shows a new dialog, while a payload with no alert key shows none.
        c.newIntent(new Intent(push).putExtra("com.parse.Data", "{\"alert\":\"Storm warning\"}"));
        assertEquals("Storm warning", alert(c));
        c.newIntent(new Intent(push).putExtra("com.parse.Data", "{\"badge\":1}"));
        assertNull(alert(c));
    }
}
