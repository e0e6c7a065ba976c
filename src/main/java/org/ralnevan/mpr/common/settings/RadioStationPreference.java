/*
 * Dialog preference listing radio stations and saving the tapped one. Each time the dialog view is
 * bound, stations are fetched through Api.getStations, and the callback loads them into a station
 * adapter. Tapping a station writes its audio URL under the key, plus title and "stream" type
 * entries under the suffixed keys, in one commit. It then refreshes the summary and closes the
 * dialog.
 */
package org.ralnevan.mpr.common.settings;

import android.content.Context;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import org.ralnevan.mpr.common.StationsFragment;
import org.ralnevan.mpr.common.api.Api;
import org.ralnevan.mpr.common.api.Station;

/**
 * Preference allowing selection of a radio station
 */
public class RadioStationPreference extends DialogPreference {
    /**
     * Same suffix values as in HomePagePreference, so a station or a feed fills the same name and
     * type keys for a given key.
     */
    public static final String PREF_TYPE_MODIFIER = "_type";
    public static final String PREF_NAME_MODIFIER = "_name";

    public RadioStationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only a cancel button is shown, so a station is chosen by tapping its row.
        setDialogLayoutResource(android.R.layout.list_content);
        setPositiveButtonText(null);
        setNegativeButtonText(android.R.string.cancel);
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final ListView list = (ListView) view.findViewById(android.R.id.list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Only Station rows are saved. Any other row type is ignored.
                if(item instanceof Station) {
                    Station station = (Station) item;
                    PreferenceManager.getDefaultSharedPreferences(list.getContext())
                        .edit()
                        .putString(getKey(), station.getAudioUrl())
                        .putString(getKey() + PREF_NAME_MODIFIER, station.getTitle())
                        .putString(getKey() + PREF_TYPE_MODIFIER, AlarmSettingsActivity.AlarmSettingsFragment.TYPE_STREAM)
                        .commit();
                    // Redraws the preference so getSummary reads the stored station title.
                    notifyChanged();
                    getDialog().dismiss();
                }
            }
        });

        // On error the stack trace is printed and the list gets no adapter. If both result and
        // error are null, nothing happens.
        Api.getStations(getContext(), new Api.Callback<List<Station>>() {
            @Override
            public void callback(List<Station> result, Throwable error) {
                if(result != null) {
                    // The adapter is built from the preference's context and gets the whole
                    // returned list at once.
                    StationsFragment.StationAdapter adapter = new StationsFragment.StationAdapter(RadioStationPreference.this.getContext());
                    adapter.addAll(result);
                    list.setAdapter(adapter);
                } else if(error != null) {
                    error.printStackTrace();
                }
            }
        });

    }

    @Override
    public CharSequence getSummary() {
        // Returns the saved station title, or null before any station is chosen.
        return getSharedPreferences().getString(getKey() + PREF_NAME_MODIFIER, null);
    }
}
