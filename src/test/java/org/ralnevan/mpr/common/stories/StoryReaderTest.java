package org.ralnevan.mpr.common.stories;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import apphost.Host;

import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.handmark.pulltorefresh.library.R.id;
import com.squareup.picasso.Picasso;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralnevan.mpr.common.MainActivity;
import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.api.*;
import org.ralnevan.mpr.common.audio.*;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoryReaderTest {

    static StoriesFragment list(MainActivity m) {
        return (StoriesFragment) m.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Starts the app, waits for the default feed's headlines and taps headline i. */
    static MainActivity tap(int i) throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitUntil(() -> list(m) != null && list(m).getListAdapter() != null && !list(m).getListAdapter().isEmpty());
        ListView l = list(m).getListView();
        l.performItemClick(l.getChildAt(i + 1), i + 1, 0);
        return m;
    }

    static StoryViewerActivity open(int i) throws Exception {
        // The viewer is built from the intent the headline click started, and open returns only
        // once story i is rendered.
        Intent next = shadowOf(tap(i)).getNextStartedActivity();
        StoryViewerActivity v = Robolectric.buildActivity(StoryViewerActivity.class, next).setup().get();
        showing(v, st().get(i));
        return v;
    }

    static List<Story> st() {
        return LargeTransactionSingleton.getStories();
    }

    static PullToRefreshWebView pull(FragmentActivity a) {
        StoryFragment f = (StoryFragment) a.getSupportFragmentManager().findFragmentById(R.id.story_container);
        // Null until the story_container fragment exists, which showing relies on while polling.
        return f == null ? null : (PullToRefreshWebView) f.getView().findViewById(R.id.webView1);
    }

    static WebView web(FragmentActivity a) {
        return pull(a).getRefreshableView();
    }

    static void showing(FragmentActivity a, Story s) throws Exception {
        // The title must appear HTML-escaped inside h1, so a title holding & is matched in its
        // &amp; form.
        Host.waitUntil(() -> pull(a) != null && shadowOf(web(a)).getLastLoadDataWithBaseURL() != null
                && html(a).contains("<h1>" + TextUtils.htmlEncode(s.getTitle()) + "</h1>"));
    }

    static String html(FragmentActivity a) {
        return shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static MotionEvent ev(int action, float dy) {
        // Every event sits at x 10 and y 400 + dy, so across a drag only the vertical offset
        // changes.
        return MotionEvent.obtain(0, 0, action, 10, 400 + dy, 0);
    }

    /** Drags the page by dy (the page holds the touch, as on a device) and lets go; gives the
     * label and date shown at full stretch. */
    static String drag(FragmentActivity a, float dy) {
        PullToRefreshWebView p = pull(a);
        // The first two small moves go through onInterceptTouchEvent so the view can claim the
        // gesture; later moves go to onTouchEvent, as they would once it has been claimed.
        p.onInterceptTouchEvent(ev(ACTION_DOWN, 0));
        p.onInterceptTouchEvent(ev(ACTION_MOVE, dy / 10));
        p.onTouchEvent(ev(ACTION_MOVE, dy / 8));
        p.onTouchEvent(ev(ACTION_MOVE, dy * 2));
        // Positive dy pulls down and reads the header, child 0; negative dy pulls up and reads the
        // footer, the last child. The label is read before UP, while the view is fully stretched.
        View l = p.getChildAt(dy > 0 ? 0 : p.getChildCount() - 1);
        String label = ((TextView) l.findViewById(id.pull_to_refresh_text)).getText() + "|"
                + ((TextView) l.findViewById(id.pull_to_refresh_sub_text)).getText();
        // Releasing at full stretch triggers the refresh, which the reader uses to open the
        // neighbouring story.
        p.onTouchEvent(ev(ACTION_UP, dy * 2));
        return label;
    }

    @Test
    public void headlineOpensStoryViewerWithFilledPage() throws Exception {
        Host.start(60000);
        StoryViewerActivity v = open(0);
        Story s = st().get(0);
        assertEquals("Top Stories", v.getActionBar().getTitle());
        String h = html(v);
        // The page joins the byline, the body markup, the first article media caption and the
        // poster image; display:block means both the audio and gallery sections are on for story
        // 0.
        assertTrue(h.contains(s.getAuthor() + " &middot; " + s.getDateString()));
        assertTrue(h.contains("<strong>drier weather</strong>") && h.contains(s.getArticleMedia().get(0).getCaption()));
        assertTrue(h.contains("<image src=\"" + s.getPosterUrl() + "\">"));
        assertTrue(h.contains("#audio { display:block;") && h.contains("#gallery { display:block;"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void storyOpensInSidePaneOnTablet() throws Exception {
        Host.start(60000);
        // tap(2) clicks list position 3; on a tablet that story loads in the side pane and no
        // activity is started.
        MainActivity m = tap(2);
        showing(m, (Story) list(m).getListView().getItemAtPosition(3));
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void previousAndNextOpenTheNeighbours() throws Exception {
        Host.start(60000);
        StoryViewerActivity v = open(1);
        // From story 1, pulling down shows the previous story's title and date and then opens
        // story 0; pulling up from story 0 goes back to story 1.
        assertEquals(st().get(0).getTitle() + "|" + st().get(0).getDateString(), drag(v, 300));
        showing(v, st().get(0));
        assertEquals(st().get(1).getTitle() + "|" + st().get(1).getDateString(), drag(v, -300));
        showing(v, st().get(1));
        View up = v.findViewById(R.id.button_up_story), down = v.findViewById(R.id.button_down_story);
        up.performClick();
        showing(v, st().get(0));
        // Up is hidden at story 0, which has no previous story; three downs reach story 3, where
        // down is hidden.
        assertEquals(View.INVISIBLE, up.getVisibility());
        down.performClick();
        down.performClick();
        down.performClick();
        showing(v, st().get(3));
        assertEquals(View.INVISIBLE, down.getVisibility());
    }

    @Test
    public void toolbarBookmarksAndSharesTheStory() throws Exception {
        Host.start(60000);
        StoryViewerActivity v = open(2);
        Story s = st().get(2);
        ImageView b = (ImageView) v.findViewById(R.id.button_bookmarks);
        Bookmarks bks = new Bookmarks(v);
        b.performClick();
        // idle(0) runs the posted UI update, after which the icon shows the unbookmark drawable.
        idle(0);
        assertTrue(bks.isBookmarked(s.getId()));
        assertEquals(R.drawable.detail_toolbar_unbookmark, shadowOf(b.getDrawable()).getCreatedFromResId());
        bks.removeBookmark(s); // from elsewhere
        // The toolbar follows a removal made through another Bookmarks instance once the looper
        // runs.
        idle(0);
        assertEquals(R.drawable.detail_toolbar_bookmark, shadowOf(b.getDrawable()).getCreatedFromResId());
        // The two clicks add and then remove the bookmark, ending unbookmarked.
        b.performClick();
        b.performClick();
        assertFalse(bks.isBookmarked(s.getId()));
        // The share intent is read from the chooser model under the default history file; it
        // carries the story link as text and the title as subject.
        Intent share = ActivityChooserModel.get(v, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(s.getLink(), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(s.getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void pageLinksDriveTheAudioAndOpenOthersOutside() throws Exception {
        Host host = Host.start(60000);
        StoryViewerActivity v = open(0);
        AudioController ac = host.service(StreamPlayerService.class).get();
        WebView w = web(v);
        WebViewClient c = shadowOf(w).getWebViewClient();
        c.shouldOverrideUrlLoading(w, "apm://play");
        idle(100);
        assertEquals(st().get(0), ac.getPlaying());
        assertEquals("javascript:refreshPlayer(true)", shadowOf(w).getLastLoadedUrl());
        idle(2000);
        assertTrue(shadowOf(w).getLastLoadedUrl().startsWith("javascript:updatePlayerTime(0.0"));
        c.shouldOverrideUrlLoading(w, "apm://pause");
        idle(0);
        assertEquals(State.Paused, ac.getState());
        assertEquals("javascript:refreshPlayer(false)", shadowOf(w).getLastLoadedUrl());
        // Seeking while paused sets the position, and the next play resumes there at progress 0.5.
        c.shouldOverrideUrlLoading(w, "apm://seek/0.5");
        idle(0);
        c.shouldOverrideUrlLoading(w, "apm://play");
        assertTrue(ac.isPlaying());
        assertEquals(0.5, ac.getProgress(), 0.01); // resumed where it was
        String url = "http://localhost:18473/stories/river.html";
        // Other links start an ACTION_VIEW activity; once checkActivities is on and nothing
        // resolves the intent, the same link shows a toast instead.
        c.shouldOverrideUrlLoading(w, url);
        Intent i = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + url, i.getAction() + i.getDataString());
        shadowOf(v.getApplication()).checkActivities(true);
        c.shouldOverrideUrlLoading(w, url);
        assertEquals("Couldn't open link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryPagesThroughTheStoryImages() throws Exception {
        Host.start(60000);
        StoryViewerActivity v = open(0);
        shadowOf(web(v)).getWebViewClient().shouldOverrideUrlLoading(web(v), "gallery://");
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(v).getNextStartedActivity()).setup().get();
        List<Story.Media> m = st().get(0).getGalleryMedia();
        TextView cap = (TextView) g.findViewById(android.R.id.text1);
        // The title and caption follow the pager: page n of 3 followed by that media's text.
        assertEquals("Page 1 of 3" + m.get(0), g.getActionBar().getTitle() + "" + cap.getText());
        ViewPager pager = (ViewPager) g.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        assertEquals("Page 2 of 3" + m.get(1), g.getActionBar().getTitle() + "" + cap.getText());
        View page = pager.getChildAt(1);
        Host.waitUntil(() -> { // images arrive in timed batches
            idle(100);
            return ((ImageView) page.findViewById(android.R.id.icon)).getDrawable() != null;
        });
        // The probe gets its drawable at once only if Picasso serves the URL without ?w=640 from
        // what was already loaded.
        ImageView probe = new ImageView(g); // loaded without its query string
        Picasso.with(g).load(m.get(1).getOrigin().replace("?w=640", "")).into(probe);
        assertNotNull(probe.getDrawable());
        // A tap on the page hides the action bar and slides the caption down by its own height; a
        // second tap restores both.
        page.performClick();
        idle(300);
        assertFalse(g.getActionBar().isShowing());
        assertTrue(cap.getHeight() > 0 && cap.getTranslationY() == cap.getHeight());
        page.performClick();
        idle(300);
        assertTrue(g.getActionBar().isShowing() && cap.getTranslationY() == 0);
        shadowOf(g).clickMenuItem(android.R.id.home);
        // Home finishes the gallery, and a gallery built without an intent has no pages.
        assertTrue(g.isFinishing());
        GalleryActivity none = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(0, ((ViewPager) none.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void adShowsEveryFreqthStoryWithItsUnit() throws Exception {
        Host.start(60000);
        StoryViewerActivity v = open(0);
        ViewGroup ads = (ViewGroup) v.findViewById(R.id.ad_container);
        View down = v.findViewById(R.id.button_down_story);
        // 1000 ms gives the ad view time to be added. Story 0 shows the home unit, story 1 no ad,
        // and story 3 the story unit.
        idle(1000);
        assertEquals("home-banner", ((AdView) ads.getChildAt(0)).getAdUnitId());
        down.performClick();
        idle(1000);
        assertEquals(0, ads.getChildCount());
        down.performClick();
        down.performClick();
        idle(1000);
        assertEquals("story-market-banner", ((AdView) ads.getChildAt(0)).getAdUnitId());
    }

    @Test
    public void templateShowsOnlyWhatTheStoryHas() throws Exception {
        Host.start(60000);
        List<List<Story>> r = new ArrayList<>();
        // The feed is fetched directly; the callback's list becomes r.get(0), and its items feed
        // the template.
        Api.getFeed(RuntimeEnvironment.getApplication(), "http://localhost:18473/feeds/news.xml", false, (l, e) -> r.add(l));
        Host.waitUntil(() -> !r.isEmpty());
        AssetManager am = RuntimeEnvironment.getApplication().getAssets();
        String parks = StoryFragment.loadStoryHtml(am, r.get(0).get(1));
        // Story 1 has audio but no gallery, and its title and text are HTML-escaped; story 2 has
        // no audio section and no poster image.
        assertTrue(parks.contains("<h1>Parks &amp; Trails budget") && parks.contains("Q&amp;A"));
        assertTrue(parks.contains("#audio { display:block;") && parks.contains("#gallery { display:none;"));
        String school = StoryFragment.loadStoryHtml(am, r.get(0).get(2));
        assertTrue(school.contains("#audio { display:none;") && !school.contains("<image"));
    }

    @Test
    public void pullingPastEitherEndKeepsTheStory() throws Exception {
        Host.start(60000);
        StoryViewerActivity v = open(0);
        // The first story can pull only from the end, toward the next story; after onStorySelected
        // switches in place to story 3, the last, it can pull only from the start.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, pull(v).getMode());
        v.onStorySelected(3);
        showing(v, st().get(3));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pull(v).getMode());
    }
}
