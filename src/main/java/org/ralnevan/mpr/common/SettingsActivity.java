/*
 * Shows the app's preference screen and reacts when one setting changes. The activity puts a
 * SettingsFragment into its content area. The fragment builds the screen from R.xml.pref_settings
 * and listens for preference changes only while it is resumed. When the push key changes, it asks
 * ApmMprApplication to set up push notifications again.
 */
package org.ralnevan.mpr.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Setting screen for push notifications, the home page and continuous play
 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replacing rather than adding keeps a single fragment in android.R.id.content, so no
        // layout file is needed.
        getFragmentManager().beginTransaction()
            .replace(android.R.id.content, new SettingsFragment())
            .commit();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Must match the key of the push preference in pref_settings, or a change of that
         * preference is not seen.
         */
        private static final String PREF_PUSH = "settings.push_notifications";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered in onResume and removed in onPause, so changes are handled only while the
            // screen is visible.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Runs after the new value is stored, so the push setup reads it.
            if (PREF_PUSH.equals(key)) {
                // getActivity is non-null here because the listener is registered only between
                // onResume and onPause.
                ApmMprApplication.setupPushNotifications(getActivity());
            }
        }
    }
}
