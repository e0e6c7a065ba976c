/*
 * Alarm settings screen: the activity puts a preference fragment into its content area, and the
 * fragment loads the alarm preferences, keeps the snooze summary current and starts AlarmActivity
 * when the enable entry is tapped. Enabling goes ahead only when both a future next time and a
 * selection are stored in the default shared preferences. The static checks read those same
 * values, so other code can test the conditions without the fragment. AlarmActivity's result comes
 * back to onActivityResult, which may show a cancelled dialog.
 */
package org.ralnevan.mpr.common.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.alarms.AlarmActivity;

/**
 * Setting screen for the alarm
 */
public class AlarmSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replacing into android.R.id.content makes the fragment fill the whole activity.
        getFragmentManager().beginTransaction()
            .replace(android.R.id.content, new AlarmSettingsFragment())
            .commit();
    }

    public static class AlarmSettingsFragment extends PreferenceFragment {

        /**
         * findPreference looks up preferences by these strings, so they must match the keys in the
         * pref_alarm resource.
         */
        public static final String PREF_ENABLED = "alarm.enable";
        public static final String PREF_SNOOZE = "alarm.snooze_duration";
        public static final String PREF_NEXT_TIME = "alarm.next_time";
        public static final String PREF_SELECTION = "alarm.selection";
        /**
         * Equals PREF_SELECTION plus the "_name" suffix that the selection preferences append to
         * their key, as PREF_SELECTION_TYPE does with "_type".
         */
        public static final String PREF_SELECTION_NAME = "alarm.selection_name";
        public static final String PREF_SELECTION_TYPE = "alarm.selection_type";

        /**
         * Values stored under the type key: story_feed for a feed picked in HomePagePreference,
         * stream for a station picked in RadioStationPreference.
         */
        public static final String TYPE_STORIES = "story_feed";
        public static final String TYPE_STREAM = "stream";

        /**
         * Request code passed to startActivityForResult and matched again in onActivityResult.
         */
        private static final int REQUEST = 555;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_alarm);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // A missing time reads as -1. Any time that is not in the future forces the result to
            // OK, so the cancelled dialog appears only when AlarmActivity returns a non-OK result
            // while a future time is still stored.
            long nextTime = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(PREF_NEXT_TIME, -1);
            if(nextTime < System.currentTimeMillis()) resultCode = Activity.RESULT_OK;

            if(requestCode == REQUEST && resultCode != Activity.RESULT_OK) {
                // Cancelled the alarm. Alert the user that it's no longer active
                new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alarm_dialog_cancelled)
                .setNeutralButton(android.R.string.ok, null)
                .show();
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // The summary is set once from the stored value and then refreshed from each incoming
            // value. Returning true lets the change be saved.
            final ListPreference pref = (ListPreference) findPreference(PREF_SNOOZE);
            updateSnoozeSummary(pref, pref.getValue());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateSnoozeSummary(pref, newValue);
                    return true;
                }
            });

            Preference prefAlarmEnable = findPreference(PREF_ENABLED);

            assert(prefAlarmEnable != null);

            // Checks run on every tap against the saved preferences. The click is always reported
            // as handled, whether the activity starts or the toast is shown.
            Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean validTime = isValidTimeSet(getActivity());
                    boolean validSelection = isValidSelectionSet(getActivity());

                    boolean canSet = validSelection && validTime;

                    if(canSet) {
                        startActivityForResult(new Intent(getActivity(), AlarmActivity.class), REQUEST);
                    } else {
                        Toast.makeText(getActivity(), "Not all fields are set", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            };
            prefAlarmEnable.setOnPreferenceClickListener(listener);

            // Initialize the summary properly
            Preference timePref = findPreference(PREF_NEXT_TIME);
            // Pushes the computed summary, a formatted date and time or null, into the preference
            // so it shows when the screen appears.
            timePref.setSummary(timePref.getSummary());
        }

        /**
         * False for the -1 default and for any time already passed. For example, an alarm saved
         * for this morning fails once that minute is over.
         */
        public static boolean isValidTimeSet(Context context) {
            long nextTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NEXT_TIME, -1);
            return nextTime > System.currentTimeMillis();
        }

        /**
         * Only presence is checked: any stored string, even an empty one, counts as a selection.
         */
        public static boolean isValidSelectionSet(Context context) {
            String selection = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SELECTION, null);
            return selection != null;
        }

        /**
         * A value of "10" gives "10 minutes". "0", a negative number or text that is not a number
         * all give "No snooze".
         */
        private static void updateSnoozeSummary(ListPreference pref, Object value) {
            int minutes = 0;
            try {
                minutes = Integer.valueOf(String.valueOf(value));
            } catch (Exception e) {
                // Not a number; treated as no snooze.
            }
            if (minutes > 0) {
                pref.setSummary(minutes + " minutes");
            } else {
                pref.setSummary("No snooze");
            }
        }

    }
}
