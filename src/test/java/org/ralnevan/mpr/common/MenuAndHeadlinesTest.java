/*
 * Drives MainActivity under Robolectric against the served config and feeds to check the
 * navigation menu, the home-page choice, headline rows, offline handling, tablet panes and feed
 * parsing. launch() stores a home page before building the activity, then waits for a non-empty
 * stories list. The helpers main, stories, nav and shown read the current fragments back from the
 * activity. Tests that need their own feed call serve(), which starts a content server on a free
 * port over a temp folder and fills the root and port fields. feedUrl() and write() then use those
 * fields, so serve() must run before either. open() shows a feed that the config does not list.
 */
package org.ralnevan.mpr.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;
import apphost.Host;
import com.google.android.gms.ads.AdView;
import contentserver.ContentServer;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralnevan.mpr.common.api.*;
import org.ralnevan.mpr.common.settings.AlarmSettingsActivity;
import org.ralnevan.mpr.common.stories.*;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MenuAndHeadlinesTest {

    /**
     * Assertions expect every address taken from the config to start with URL. D is the pubDate
     * that the parser keeps, unlike the two malformed dates written in
     * feedKeptUntilRefreshAndBadDatesLeftOut.
     */
    static final String URL = "http://localhost:18473/", D = "Tue, 10 Jun 2014 10:30:00 -05:00";

    /**
     * The home page is written before the activity is built so that the first feed shown can
     * follow it. A null value makes putString act as a remove, which leaves the phone default in
     * place.
     */
    static MainActivity launch(String homePage) throws Exception {
        Host.start(60000);
        prefs().edit().putString("settings.home_page", homePage).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test that calls launch starts from loaded headlines, because the wait also needs a
        // non-empty adapter.
        Host.waitUntil(() -> main(a) instanceof StoriesFragment && stories(a).getListAdapter() != null
                && !stories(a).getListAdapter().isEmpty());
        return a;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static Object main(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    static StoriesFragment stories(MainActivity a) {
        return (StoriesFragment) main(a);
    }

    static NavigationFragment nav(MainActivity a) {
        return (NavigationFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation);
    }

    static String shown(MainActivity a) {
        return stories(a).getFeed().getTitle();
    }

    /**
     * Returns a View visibility constant such as VISIBLE or GONE.
     */
    static int seen(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void menuListsCategoriesThenFeedsAndSavesConfig() throws Exception {
        // Each item is prefixed with '-' when it is a Feed and with '#' otherwise, so the expected
        // string reads as two categories, each followed by its own feeds in config order.
        ListAdapter list = nav(launch(null)).getListAdapter();
        String names = "";
        for (int i = 0; i < list.getCount(); i++)
            names += (list.getItem(i) instanceof Feed ? "-" : "#") + list.getItem(i) + " ";
        assertEquals("#News -Top Stories -Local News #Arts & Culture -Arts -Music ", names);
        SharedPreferences p = prefs();
        // Loading the menu is also expected to store the stations URL, the ad frequency and both
        // ad units in the default preferences.
        assertEquals(URL + "stations.json 3 home-banner weather-banner",
                p.getString(NavigationFragment.PREF_STATIONS_URL, null) + " " + p.getInt(NavigationFragment.PREF_AD_FREQ, 0)
                + " " + p.getString(NavigationFragment.PREF_AD_UNIT_HOME, null) + " " + p.getString(NavigationFragment.PREF_AD_UNIT_WEATHER, null));
    }

    @Test
    public void savedHomePageWinsEvenWhenLaterElseThePhoneDefault() throws Exception {
        // The first launch saves the home page of a feed that comes late in the menu. The second
        // saves an address the menu does not list, so the phone default, Top Stories, is shown
        // instead.
        assertEquals("Music", shown(launch(URL + "feeds/arts.xml?section=music")));
        assertEquals("Top Stories", shown(launch(URL + "feeds/none.xml")));
    }

    @Test
    public void tappedFeedOpensWithTitleNoAdAndMenuCloses() throws Exception {
        MainActivity a = launch(null);
        // Child 0 of the R.id.sp layout is the menu that the navigation button shows and that a
        // feed tap hides.
        View menu = ((ViewGroup) a.findViewById(R.id.sp)).getChildAt(0);
        a.findViewById(R.id.button_navigation).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // With the order asserted above (News, Top Stories, Local News…), position 2 is Local
        // News.
        nav(a).getListView().performItemClick(null, 2, 0);
        Host.waitUntil(() -> "Local News".equals(shown(a)));
        assertEquals(View.GONE, menu.getVisibility());
        View v = stories(a).getView();
        assertEquals("Local News", ((TextView) v.findViewById(R.id.text_title)).getText().toString());
        // A feed opened from the menu shows a text title, no title image and an empty ad
        // container, unlike the default feed.
        assertEquals(View.GONE, seen(v, R.id.image_title));
        assertEquals(0, ((ViewGroup) v.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void donateImageLoadsAndOpensLink() throws Exception {
        MainActivity a = launch(null);
        ImageView donate = nav(a).getView().findViewById(R.id.image_donate);
        // The click is made only once the donate drawable has loaded, and it should start an
        // ACTION_VIEW intent for the served donate page.
        Host.waitUntil(() -> donate.getDrawable() != null);
        donate.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(URL + "donate.html", i.getDataString());
    }

    @Test
    public void settingsAndAlarmOpenScreensAndLongPressNamesThem() throws Exception {
        MainActivity a = launch(null);
        View settings = nav(a).getView().findViewById(R.id.button_settings);
        View alarm = nav(a).getView().findViewById(R.id.button_alarm);
        settings.performClick();
        // getNextStartedActivity takes the intent off the queue, so each click is checked right
        // after it is made.
        assertEquals(new ComponentName(a, SettingsActivity.class), shadowOf(a).getNextStartedActivity().getComponent());
        alarm.performClick();
        assertEquals(new ComponentName(a, AlarmSettingsActivity.class), shadowOf(a).getNextStartedActivity().getComponent());
        settings.performLongClick();
        assertEquals("Settings", ShadowToast.getTextOfLatestToast());
        alarm.performLongClick();
        assertEquals("Alarm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headlinesShowRowsBigTopStoryTitleImageAndBanner() throws Exception {
        StoriesFragment s = stories(launch(null));
        // Position 0 is the top story and position 1 is the first ordinary headline.
        View top = s.getListAdapter().getView(0, null, s.getListView());
        View row = s.getListAdapter().getView(1, null, s.getListView());
        assertNull(top.findViewById(R.id.dragger)); // only the small row layout has one
        assertEquals("Parks & Trails budget passes after long debate",
                ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // The pattern fixes only the month and the year and leaves the day, the hour and the
        // minute open.
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString()
                .matches("June \\d+, 2014 \\d+:\\d\\d [AP]M"));
        ImageView thumb = row.findViewById(android.R.id.icon);
        Host.waitUntil(() -> thumb.getDrawable() != null);
        // On the default feed the title shows as an image instead of text, and an AdView banner
        // fills the ad container.
        assertEquals(View.VISIBLE, seen(s.getView(), R.id.image_title));
        assertEquals(View.GONE, seen(s.getView(), R.id.text_title));
        assertTrue(((ViewGroup) s.getView().findViewById(R.id.ad_container)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void headlinesTabReopensFromCopyAndPullToRefreshFetches() throws Exception {
        MainActivity a = launch(null);
        StoriesFragment first = stories(a);
        // The first item is kept so the reopened fragment can be compared by identity: the same
        // object means the rows came from a kept copy, not from a new fetch.
        Object story = first.getListAdapter().getItem(0);
        a.findViewById(R.id.button_stories).performClick();
        // The wait needs both a different fragment and its adapter before the comparisons can be
        // made.
        Host.waitUntil(() -> main(a) != first && stories(a).getListAdapter() != null);
        StoriesFragment again = stories(a);
        assertEquals("Top Stories", again.getFeed().getTitle());
        assertSame(story, again.getListAdapter().getItem(0));
        // A refresh is expected to replace the rows with new objects, even though they come from
        // the same feed.
        again.onRefresh(null);
        Host.waitUntil(() -> again.getListAdapter() != null);
        assertNotSame(story, again.getListAdapter().getItem(0));
    }

    @Test
    public void failedFeedShowsEmptyText() throws Exception {
        MainActivity a = launch(null);
        // The test relies on gone.xml failing to load, so that the stories fragment shows its
        // empty text.
        open(a, "Gone", URL + "gone.xml");
        assertEquals(View.VISIBLE, seen(stories(a).getView(), R.id.empty_text));
    }

    @Test
    public void offlineLeavesBookmarksAndOnlineRefetchesConfig() throws Exception {
        MainActivity a = launch(null);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        ListAdapter menu = nav(a).getListAdapter();
        View donate = nav(a).getView().findViewById(R.id.image_donate), w = a.getWindow().getDecorView();
        // With no active network, the CONNECTIVITY_ACTION broadcast should switch the app to
        // bookmarks, hide the headlines and radio buttons and the donate image, and drop the menu
        // adapter.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitUntil(() -> main(a) instanceof BookmarksFragment);
        assertEquals(View.GONE, seen(w, R.id.button_stories));
        assertEquals(View.GONE, seen(w, R.id.button_radio));
        assertEquals(View.GONE, donate.getVisibility());
        assertNull(nav(a).getListAdapter());
        // Restoring the saved network brings everything back. The new menu adapter must differ
        // from the first one, which shows that the config was fetched again instead of reused.
        shadowOf(cm).setActiveNetworkInfo(online);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitUntil(() -> nav(a).getListAdapter() != null && nav(a).getListAdapter() != menu);
        assertEquals(View.VISIBLE, seen(w, R.id.button_stories));
        assertEquals(View.VISIBLE, seen(w, R.id.button_radio));
        assertEquals(View.VISIBLE, donate.getVisibility());
    }

    @Test
    public void disconnectedNetworkAtStartCountsAsOffline() throws Exception {
        Host.start(60000);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is set before the activity starts, and it exists but is DISCONNECTED, so the
        // app is expected to treat it as having no network at all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500); // time enough for a config fetch, if one were made
        Host.waitUntil(() -> true);
        assertTrue(main(a) instanceof BookmarksFragment);
        assertNull(nav(a).getListAdapter());
    }

    /**
     * On a sw600dp screen the default feed is Arts, and its first story fills the side pane. List
     * positions run one past story indexes, so position 1 is checked while the pane shows index 0.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletDefaultsFirstStoryFillsPaneAndTapReplacesIt() throws Exception {
        MainActivity a = launch(null);
        assertEquals("Arts", shown(a));
        Object open = pane(a);
        ListView list = stories(a).getListView();
        assertEquals(0, pane(a).getArguments().getInt("arg.story_index"));
        assertEquals(1, list.getCheckedItemPosition());
        // Tapping position 3 must replace the pane with a new fragment for story index 2 and move
        // the check to position 3.
        list.performItemClick(null, 3, 0);
        assertNotSame(open, pane(a));
        assertEquals(2, pane(a).getArguments().getInt("arg.story_index"));
        assertEquals(3, list.getCheckedItemPosition());
    }

    /**
     * Reads the fragment in the tablet story pane.
     */
    static StoryFragment pane(MainActivity a) {
        return (StoryFragment) a.getSupportFragmentManager().findFragmentById(R.id.story_container);
    }

    /**
     * On the headlines tab the tablet layout holds a leaderboard AdView as child 1 of the insert
     * layout. Switching to bookmarks must leave only the one other child.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletLeaderboardOnHeadlinesTabOnly() throws Exception {
        MainActivity a = launch(null);
        ViewGroup insert = a.findViewById(R.id.ad_insert_layout);
        assertTrue(insert.getChildAt(1) instanceof AdView);
        a.findViewById(R.id.button_bookmarks).performClick();
        Host.waitUntil(() -> main(a) instanceof BookmarksFragment);
        assertEquals(1, insert.getChildCount());
    }

    /**
     * The first write holds one good date and two malformed ones, and only the good item is kept.
     * The second write of two items goes unseen until a refresh is asked for, because the parsed
     * feed is kept until then.
     */
    @Test
    public void feedKeptUntilRefreshAndBadDatesLeftOut() throws Exception {
        Host.start(60000);
        // stop() runs in finally, so the server's port is released even when an assertion fails.
        ContentServer server = serve();
        String url = feedUrl();
        try {
            write(root, D, "10 June 2014", "Tue, 10 Jun 2014 x:y");
            // write() gives each item the title D and the date D, so the bracketed list counts the
            // items kept.
            assertEquals("[" + D + "]", feed(url, false));
            write(root, D, D);
            assertEquals("[" + D + "]", feed(url, false));
            assertEquals("[" + D + ", " + D + "]", feed(url, true));
        } finally {
            server.stop();
        }
    }

    /** Opens a feed the config does not list, as the menu opens one, and waits for its headlines. */
    static void open(MainActivity a, String title, String url) throws Exception {
        // fromJson is private, so it is reached by reflection.
        Method json = Feed.class.getDeclaredMethod("fromJson", JSONObject.class);
        json.setAccessible(true);
        // The JSON uses single quotes and unquoted keys, which org.json accepts. A title or URL
        // containing a single quote would end the string early and break it.
        a.onNewFeed((Feed) json.invoke(null, new JSONObject("{title:'" + title + "',url:'" + url + "'}")), true);
        Host.waitUntil(() -> title.equals(shown(a)) && stories(a).getListAdapter() != null);
    }

    static int freePort() throws Exception {
        // Binding port 0 makes the system choose a free port, and the socket closes before
        // returning so that the content server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /**
     * These are set by serve() and read by feedUrl() and the tests.
     */
    private File root;
    private int port;

    /** Serves a fresh temp folder (root) from a server of its own; the test writes f.xml there. */
    private ContentServer serve() throws Exception {
        root = Files.createTempDirectory("feed").toFile();
        port = freePort();
        return ContentServer.start(port, root);
    }

    private String feedUrl() {
        return "http://localhost:" + port + "/f.xml";
    }

    @Test
    public void feedWhoseFirstStoryHasNoThumbShowsSmallRowsAndEmptyRefreshClearsThem() throws Exception {
        MainActivity a = launch(null);
        ContentServer server = serve();
        try {
            write(root, D, D);
            open(a, "Plain", feedUrl());
            ListView list = stories(a).getListView();
            // Measuring and laying out at 480 by 800 makes the list create its visible child
            // views. Without that, getChildAt would have no rows to return.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            int first = list.getHeaderViewsCount();
            // Two stories should give exactly two rows between any header views and any footer
            // views.
            assertEquals(first + 2 + list.getFooterViewsCount(), list.getChildCount());
            assertNotNull(list.getChildAt(first).findViewById(R.id.dragger)); // the small row layout
            for (int i = first; i < first + 2; i++)
                assertEquals(D, ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
            write(root); // a refresh with no stories leaves no row to tap
            stories(a).onRefresh(null);
            // The new adapter is expected to be empty instead of still holding the two earlier
            // rows.
            Host.waitUntil(() -> stories(a).getListAdapter() != null);
            assertTrue(stories(a).getListAdapter().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void recycledRowKeepsNoStateOrImageOfItsOldStory() throws Exception {
        MainActivity a = launch(null);
        ContentServer server = serve();
        try {
            String rss = "<rss><channel>"; // only the last story, below the screen, has an image
            // i runs from 0 to 11, so only the item titled 11 gets a thumb.
            for (int i = 0; i < 12; i++)
                rss += "<item><pubDate>" + D + "</pubDate><title>" + i + "</title>"
                        + (i < 11 ? "" : "<thumb>" + URL + "images/thumb_parks.png?recycled</thumb>") + "</item>";
            Files.write(new File(root, "f.xml").toPath(), (rss + "</channel></rss>").getBytes("UTF-8"));
            open(a, "Mixed", feedUrl());
            StoryAdapter ad = (StoryAdapter) stories(a).getListAdapter();
            ListView list = stories(a).getListView();
            // The view built for story 1 is reused for story 2 before story 1 is marked PLAYING.
            View moved = ad.getView(1, null, list);
            ad.getView(2, moved, list); // recycled for the next story
            // The reused row must show indicator_audio, so it follows its new story and not the
            // story it was first built for.
            ad.setStateForStory(ad.getItem(1).getId(), StoryAdapter.AudioState.PLAYING);
            ImageView state = (ImageView) ((ViewGroup) moved.findViewById(R.id.play_target)).getChildAt(0);
            assertEquals(R.drawable.indicator_audio, shadowOf(state.getDrawable()).getCreatedFromResId());
            // Two views are built for story 11: row is reused for story 0 while its image is still
            // loading, and kept stays on story 11. Once kept has its drawable, row must have none.
            View row = ad.getView(11, null, list);
            ImageView kept = ad.getView(11, null, list).findViewById(android.R.id.icon);
            ad.getView(0, row, list); // recycled for the first story while the image loads
            Host.waitUntil(() -> { // images arrive in timed batches
                // Each check moves the main looper clock 100 ms forward so that delayed tasks
                // which are due get run. A plain idle would leave them waiting.
                shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return kept.getDrawable() != null;
            });
            assertNull(((ImageView) row.findViewById(android.R.id.icon)).getDrawable());
        } finally {
            server.stop();
        }
    }

    /**
     * Rewrites f.xml with one item for each date, each titled with its own date. Passing no dates
     * writes a channel with no items.
     */
    static void write(File root, String... dates) throws Exception {
        String rss = "<rss><channel>";
        for (String d : dates)
            rss += "<item><title>" + d + "</title><pubDate>" + d + "</pubDate></item>";
        Files.write(new File(root, "f.xml").toPath(), (rss + "</channel></rss>").getBytes("UTF-8"));
    }

    /**
     * Calls Api.getFeed directly with the refresh flag and returns the string form of the first
     * result given to its callback. The error argument is ignored, so a failed load shows up as
     * "null".
     */
    static String feed(String url, boolean refresh) throws Exception {
        List<Object> box = new ArrayList<>();
        Api.getFeed(RuntimeEnvironment.getApplication(), url, refresh, (r, e) -> box.add(r));
        Host.waitUntil(() -> !box.isEmpty());
        return String.valueOf(box.get(0));
    }
}
