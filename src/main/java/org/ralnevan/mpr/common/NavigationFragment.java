/*
 * Shows a navigation list of feed categories and feeds built from a remote config request, plus
 * donate, settings and alarm buttons. The host activity must implement
 * NavigationFragmentCallbacks, which onAttach checks. The list is filled only after the host calls
 * onNetworkChange(true), which calls Api.getConfig with this fragment as the callback. callback
 * saves config values to default shared preferences, builds a NavigationAdapter with each Category
 * followed by its Feeds, hands a chosen default feed to the activity, then installs the adapter. A
 * tapped feed reaches the activity through the same onNewFeed path, flagged as a user click.
 */
package org.ralnevan.mpr.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.ralnevan.mpr.common.api.Api;
import org.ralnevan.mpr.common.api.Category;
import org.ralnevan.mpr.common.api.ConfigResponse;
import org.ralnevan.mpr.common.api.Feed;
import org.ralnevan.mpr.common.settings.AlarmSettingsActivity;

public class NavigationFragment extends ListFragment implements Api.Callback<ConfigResponse> {

    public static final String BROADCAST_LOAD_FEED = "apm.mpr.LOAD_FEED";
    public static final String EXTRA_FEED = "apm.mpr.feed";

    /**
     * Keys under which callback stores values from the config response in the default shared
     * preferences.
     */
    public static final String PREF_STATIONS_URL = "pref.station_url";
    public static final String PREF_AD_FREQ = "ads.freq";
    public static final String PREF_AD_UNIT_HOME = "ads.home_unit";
    public static final String PREF_AD_UNIT_WEATHER = "ads.weather_unit";

    /**
     * Null until the first successful config callback, so an onNetworkChange(true) before then
     * sets no adapter.
     */
    private NavigationAdapter adapter;
    private ImageView mImageDonate;
    private boolean isResuming = false;
    /**
     * Null until a config response arrives; the donate click handler catches whatever Uri.parse or
     * startActivity throws in that case.
     */
    private String mDonateUrl;

    public interface NavigationFragmentCallbacks {
        void onNewFeed(Feed feed, boolean isUserClick);
    }

    public NavigationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // doBroadcastFeed casts the activity without checking, so a host without the callbacks is
        // rejected here at attach time rather than on the first feed.
        if (!(activity instanceof NavigationFragmentCallbacks))
            throw new RuntimeException();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageDonate = (ImageView) view.findViewById(R.id.image_donate);
        mImageDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mDonateUrl)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Couldn't open link to donate", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // ignore a missing or malformed donate link
                }
            }
        });

        View buttonSettings = view.findViewById(R.id.button_settings);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext(), SettingsActivity.class));
            }
        });
        buttonSettings.setOnLongClickListener(new ToasterLongClickListener("Settings"));

        View buttonAlarm = view.findViewById(R.id.button_alarm);
        buttonAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext(), AlarmSettingsActivity.class));
            }
        });
        buttonAlarm.setOnLongClickListener(new ToasterLongClickListener("Alarm"));

        isResuming = savedInstanceState != null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Category headers share the list with feeds, so only Feed items are passed on, always
        // flagged as user clicks.
        Object item = l.getItemAtPosition(position);
        if (item instanceof Feed)
            doBroadcastFeed((Feed) item, true);
    }

    /**
     * Relies on the onAttach check that the host implements NavigationFragmentCallbacks.
     */
    private void doBroadcastFeed(Feed feed, boolean fromUserAction) {
        ((NavigationFragmentCallbacks) getActivity()).onNewFeed(feed, fromUserAction);
    }

    /**
     * Offline hides the donate image and detaches the list. Online shows the last built adapter
     * and requests the config again, whose callback replaces the adapter.
     */
    public void onNetworkChange(boolean isOnline) {
        mImageDonate.setVisibility(isOnline ? View.VISIBLE : View.GONE);
        setListAdapter(isOnline ? adapter : null);
        if(isOnline)
            Api.getConfig(getActivity(), getResources().getBoolean(R.bool.isPhone), this);
    }

    @Override
    public void callback(ConfigResponse result, Throwable error) {
        // Chooses whether the phone or the tablet default flag picks the startup feed.
        boolean isPhone = getResources().getBoolean(R.bool.isPhone);
        if (result != null) {
            Picasso.with(getActivity()).load(result.getDonateImageUrl()).into(mImageDonate);
            this.mDonateUrl = result.getDonateUrl();
            Feed defaultFeed = null;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // apply writes asynchronously, so reads elsewhere right after this may briefly see old
            // values.
            prefs.edit()
                    .putString(PREF_STATIONS_URL, result.getStationGroupUrl())
                    .putInt(PREF_AD_FREQ, result.getAdFreqency())
                    .putString(PREF_AD_UNIT_HOME, result.getHomeAdUnit())
                    .putString(PREF_AD_UNIT_WEATHER, result.getWeatherAdUnit())
                    .apply();

            // The home page preference holds a feed URL, and a feed with that URL beats the
            // config's default flags.
            String home = prefs.getString("settings.home_page", null);
            adapter = new NavigationAdapter(getActivity(), R.layout.item_nav_header, R.layout.item_nav_feed);
            for (Category cat : result.getCategories()) {
                adapter.add(cat);
                for (Feed feed : cat.getFeeds()) {
                    // A home match always overwrites, so the last matching feed wins. If home is
                    // null, equals is false and only the default flags apply.
                    if (feed.getUrl().equals(home))
                        defaultFeed = feed;
                    // A device default is taken only while nothing is chosen. For example, on a
                    // phone with A[f1 phone default] then B[f2 matching home], f1 is picked first
                    // and then replaced by f2.
                    if (defaultFeed == null && ((isPhone && feed.isDefaultPhone()) || (!isPhone && feed.isDefaultTablet())))
                        defaultFeed = feed;
                    adapter.add(feed);
                }
            }
            if (defaultFeed != null) {
                // Sent with fromUserAction false, so the host can tell startup selection from a
                // tap. It is sent before the list is shown.
                doBroadcastFeed(defaultFeed, false);
            }
            setListAdapter(adapter);
        } else if (error != null)
            error.printStackTrace();
    }

    /**
     * Holds Category headers and Feed rows in one Object list, inflating the header or item layout
     * by the runtime type of each entry.
     */
    public static class NavigationAdapter extends ArrayAdapter<Object> {

        private LayoutInflater inflater;
        private int headerRes;
        private int itemRes;

        public NavigationAdapter(Context context, int headerLayout, int itemLayout) {
            super(context, 0);
            this.inflater = LayoutInflater.from(context);
            this.headerRes = headerLayout;
            this.itemRes = itemLayout;
        }

        @Override
        public int getItemViewType(int position) {
            // Must stay within 0 to getViewTypeCount()-1, so a recycled header view is never
            // handed back for a feed row.
            return getItem(position) instanceof Category ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are not clickable, so only feed rows reach onListItemClick.
            return getItem(position) instanceof Feed;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            // ListView passes back only a view of the same type, so inflating by item kind is
            // needed only when none is given. Both layouts must have a TextView as their root
            // view, because the next line casts to it.
            if (convertView == null)
                convertView = inflater.inflate(item instanceof Category ? headerRes : itemRes, parent, false);
            ((TextView) convertView).setText(item.toString());
            return convertView;
        }
    }

    /**
     * Shows a short toast with a button's label. The toast is placed at the view's left edge and 4
     * px below the action bar height.
     */
    public static class ToasterLongClickListener implements View.OnLongClickListener {

        private CharSequence text;

        public ToasterLongClickListener(CharSequence text) {
            this.text = text;
        }

        @Override
        public boolean onLongClick(View view) {
            Toast toast = Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.LEFT, view.getLeft(), view.getResources().getDimensionPixelOffset(R.dimen.actionbar_height) + 4);
            toast.show();
            // Consuming the long press stops a normal click from also firing after the toast.
            return true;
        }
    }
}
