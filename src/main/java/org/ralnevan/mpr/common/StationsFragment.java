/*
 * Shows the station list in a ListFragment. It fetches the stations asynchronously through
 * Api.getStations, which reads the stations URL from the default preferences. The list receives
 * its adapter only once the result arrives on the main thread. On resume it marks the Radio tab,
 * and a tapped station goes to the host activity. Both calls cast the activity to
 * StationsFragmentCallbacks.
 */
package org.ralnevan.mpr.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import org.ralnevan.mpr.common.api.Api;
import org.ralnevan.mpr.common.api.Station;

/**
 * Lists the radio stations and hands the tapped one to the host activity, which must implement
 * StationsFragmentCallbacks.
 */
public class StationsFragment extends ListFragment implements Api.Callback<List<Station>> {

    public interface StationsFragmentCallbacks {
        void setTab(MainActivity.Tab tab);

        void onStationSelected(Station station);
    }

    /**
     * Created anew with each view, so a recreated view starts from an empty adapter.
     */
    private StationAdapter mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new StationAdapter(getActivity());
        // The list shows the loading indicator until the stations arrive.
        Api.getStations(getActivity(), this);
    }

    @Override
    public void callback(List<Station> result, Throwable error) {
        // A failed request logs its error and leaves the list empty. If both arguments are null,
        // nothing happens.
        if (result != null) {
            mAdapter.addAll(result);
            // The adapter is set only after it is filled, which keeps the list's loading indicator
            // up until then.
            setListAdapter(mAdapter);
        } else if (error != null) {
            error.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((StationsFragmentCallbacks) getActivity()).setTab(MainActivity.Tab.Radio);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The list's item is the Station held by StationAdapter at that row.
        Station station = (Station) l.getItemAtPosition(position);
        ((StationsFragmentCallbacks) getActivity()).onStationSelected(station);
    }

    /**
     * One plain text row per station, showing its name.
     */
    public static class StationAdapter extends ArrayAdapter<Station> {

        public StationAdapter(Context context) {
            // simple_list_item_1 shows each item's toString, which for Station is its name.
            super(context, android.R.layout.simple_list_item_1);
        }
    }
}
