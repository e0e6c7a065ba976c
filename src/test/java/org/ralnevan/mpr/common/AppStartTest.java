/*
 * Starts the app host, launches MainActivity under Robolectric, and checks two things: that the
 * application is ApmMprApplication, and that the main container ends up holding a StoriesFragment
 * for the default phone feed with at least two rows.
 */
package org.ralnevan.mpr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import apphost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralnevan.mpr.common.stories.StoriesFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndShowsTheDefaultFeedsStories() throws Exception {
        Host.start(60000);
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApmMprApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Waits for the container to hold a StoriesFragment before the cast below, which would
        // throw ClassCastException on any other fragment.
        Host.waitUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_container) instanceof StoriesFragment);
        StoriesFragment stories = (StoriesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_container);
        assertTrue(stories.getFeed().isDefaultPhone());
        // An empty adapter also counts as not ready, so the count check sees rows that have
        // loaded.
        Host.waitUntil(() -> stories.getListAdapter() != null && !stories.getListAdapter().isEmpty());

        ListAdapter list = stories.getListAdapter();
        assertTrue(list.getCount() >= 2);
    }
}
