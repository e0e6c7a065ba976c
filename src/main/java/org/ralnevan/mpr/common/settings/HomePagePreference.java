/*
 * Dialog preference that lists feeds grouped by category and saves the tapped feed. Each time the
 * dialog view is bound, the config is fetched through Api.getConfig, and the callback fills the
 * list with category rows, each followed by its feeds. Tapping a feed row writes the URL under the
 * key, plus sibling title and type entries, in one commit. It then refreshes the summary from the
 * stored title and closes the dialog.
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

import org.ralnevan.mpr.common.NavigationFragment;
import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.api.Api;
import org.ralnevan.mpr.common.api.Category;
import org.ralnevan.mpr.common.api.ConfigResponse;
import org.ralnevan.mpr.common.api.Feed;

/**
 * Preference representing and allowing selection of the home page
 */
public class HomePagePreference extends DialogPreference {
    /**
     * Suffixes appended to getKey() to form the sibling keys for the chosen title and content
     * type.
     */
    public static final String PREF_TYPE_MODIFIER = "_type";
    public static final String PREF_NAME_MODIFIER = "_name";

    public HomePagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // list_content supplies the ListView with id list. With the positive button removed, a
        // choice is made only by tapping a row, and cancel leaves the stored values untouched.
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
                // Category rows are also in the list, but only Feed rows are saved, so tapping a
                // header does nothing.
                if(item instanceof Feed) {
                    Feed feed = (Feed) item;
                    PreferenceManager.getDefaultSharedPreferences(list.getContext())
                        .edit()
                        .putString(getKey(), feed.getUrl())
                        .putString(getKey() + PREF_NAME_MODIFIER, feed.getTitle())
                        .putString(getKey() + PREF_TYPE_MODIFIER, AlarmSettingsActivity.AlarmSettingsFragment.TYPE_STORIES)
                        .commit();
                    // notifyChanged makes the preference redraw, so getSummary shows the newly
                    // stored title.
                    notifyChanged();
                    getDialog().dismiss();
                }
            }
        });

        Api.getConfig(view.getContext()
                , view.getContext().getResources().getBoolean(R.bool.isPhone)
                , new Api.Callback<ConfigResponse>() {
            @Override
            public void callback(ConfigResponse result, Throwable error) {
                if(result != null) {
                    // Headers and feeds share one adapter in order. A category with two feeds
                    // gives three rows, and only the last two can be chosen.
                    NavigationFragment.NavigationAdapter adapter = new NavigationFragment.NavigationAdapter(list.getContext(), android.R.layout.preference_category, android.R.layout.simple_list_item_1);

                    for(Category cat: result.getCategories()) {
                        adapter.add(cat);
                        for(Feed feed: cat.getFeeds()) {
                            adapter.add(feed);
                        }
                    }
                    list.setAdapter(adapter);

                } else if(error != null) {
                    error.printStackTrace();
                }
            }
        });

    }

    @Override
    public CharSequence getSummary() {
        // Null when nothing has been chosen yet.
        return getSharedPreferences().getString(getKey() + PREF_NAME_MODIFIER, null);
    }
}
