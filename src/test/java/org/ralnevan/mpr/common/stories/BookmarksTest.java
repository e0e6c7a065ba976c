/*
 * Exercises bookmarking under Robolectric against the local content host. start launches
 * MainActivity, or relaunches it, optionally with no active network, and waits for the stories
 * list to finish its top row. The helpers drive the list with synthetic touch sequences and read
 * stories back by list position. Every media player records the data source it is given into
 * mPlayed, so tests can check which file or URL played and in what order. The tests bookmark
 * stories online, then restart offline to check the bookmarks tab, delete mode, the tablet pane
 * and when cached audio is played.
 */
package org.ralnevan.mpr.common.stories;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.*;
import android.widget.*;
import apphost.Host;
import java.io.*;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralnevan.mpr.common.*;
import org.ralnevan.mpr.common.api.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * Data sources handed to media players, in call order. start fills it through the provider it
     * installs, and only the cache-file test clears it, so within a test it spans restarts.
     */
    private final List<DataSource> mPlayed = new ArrayList<>();
    private ActivityController<MainActivity> mRunning;

    /** Starts (or restarts) the app; online, waits for the default feed's top row and picture. */
    private MainActivity start(boolean online) throws Exception {
        Host.start(1000);
        // Host.start has just installed its own provider, so this one must be set after it or
        // nothing is recorded; every player reports 1000 ms of media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { mPlayed.add(ds); return new ShadowMediaPlayer.MediaInfo(1000, 50); });
        // The network is cut before the activity is built, so the new activity starts offline; the
        // tests then expect the bookmarks list rather than a feed.
        if (!online) offline();
        // The earlier activity is torn down first, so each call leaves one live activity and a
        // second call acts as an app restart.
        if (mRunning != null) mRunning.pause().stop().destroy();
        MainActivity a = (mRunning = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // Polls with 10 ms looper steps until child 1, taken as the top headline row, exists and
        // has hidden its progress view.
        if (online) Host.waitUntil(() -> {
            idle(10);
            View top = main(a) instanceof StoriesFragment ? list(a).getChildAt(1) : null;
            top = top == null ? null : top.findViewById(android.R.id.progress);
            return top != null && top.getVisibility() == View.GONE;
        });
        idle(100);
        return a;
    }

    private static Object main(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static ListView list(MainActivity a) {
        return ((ListFragment) main(a)).getListView();
    }

    private static void offline() {
        shadowOf((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /**
     * Advances the main looper's clock by ms and runs every message that falls due, so delayed
     * posts and animations complete.
     */
    private static void idle(int ms) {
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    /** Touches the middle of v: down, moves by (dx, dy) in six steps, holds for ms, up. */
    private static void touch(MainActivity a, View v, int dx, int dy, int ms) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
        // Event 0 is DOWN at the centre, events 1 to 6 are MOVEs at step/6 of the offset, and
        // event 7 is UP after idling ms; for example, dx = -150 gives x offsets of -25, -50 and so
        // on down to -150.
        for (int i = 0; i <= 7; i++) {
            if (i == 7) idle(ms);
            long t = SystemClock.uptimeMillis();
            // step is capped at 6 so the UP lands where the last MOVE did; with ms = 1000 the held
            // DOWN becomes a long press.
            int step = Math.min(i, 6), action = i == 0 ? MotionEvent.ACTION_DOWN : i == 7 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + dx * step / 6, y + dy * step / 6, 0));
        }
        // 300 ms lets swipe snap animations and click handlers finish before the caller inspects
        // views.
        idle(300);
    }

    private static void swipeOpen(MainActivity a, View row) {
        touch(a, row, -150, 0, 0);
        // After a 150 px leftward drag, the front layer must sit exactly one reveal width to the
        // left, that is, snapped fully open.
        assertEquals(-a.getResources().getDimension(R.dimen.swipe_reveal_width), row.findViewById(R.id.front).getTranslationX(), 0);
    }

    /**
     * Positions are ListView positions as given to getItemAtPosition, the same indexes the tests
     * pass to getChildAt on the unscrolled list.
     */
    private static List<Story> items(MainActivity a, int... positions) {
        List<Story> re = new ArrayList<>();
        for (int p : positions) re.add((Story) list(a).getItemAtPosition(p));
        return re;
    }

    /** Bookmarks the headlines at these list positions and waits for their audio downloads. */
    private static List<Story> bookmark(MainActivity a, int... positions) throws Exception {
        List<Story> s = items(a, positions);
        // The wait lets stories without audio pass at once; any other story needs its cache file
        // to exist before bookmark returns.
        for (Story story : s) new Bookmarks(a).addBookmark(story);
        Host.waitUntil(() -> s.stream().allMatch(story -> !story.hasAudio() || Bookmarks.getCacheFile(a, story).exists()));
        return s;
    }

    private static DataSource file(MainActivity a, Story s) {
        // The data source a player gets when it plays a bookmark's cached file instead of the
        // stream URL.
        return DataSource.toDataSource(Bookmarks.getCacheFile(a, s).getAbsolutePath());
    }

    @Test
    public void swipedRowButtonTogglesBookmarkAndItsAudioFile() throws Exception {
        MainActivity a = start(true);
        ListView list = list(a);
        Story s = items(a, 1).get(0);
        File audio = Bookmarks.getCacheFile(a, s);
        // The first pass expects the tap to add the bookmark and download its audio; the second
        // pass expects both to be removed.
        for (boolean added : new boolean[] {true, false}) {
            // The row is fetched again on each pass because the list may rebind its children after
            // a change.
            View row = list.getChildAt(1);
            swipeOpen(a, row);
            touch(a, row.findViewById(R.id.back_button), 0, 0, 0);
            assertEquals(added, new Bookmarks(a).isBookmarked(s.getId()));
            // The download is asynchronous, so only the add waits; removal of the file is checked
            // straight away.
            if (added) Host.waitUntil(audio::exists);
            assertEquals(added, audio.exists());
            idle(50);
            row = list.getChildAt(1);
            assertEquals(added, row.findViewById(R.id.bookmark_indicator).getVisibility() == View.VISIBLE);
            // Once the story is bookmarked, the revealed back layer takes the unbookmark colour,
            // and otherwise the bookmark colour.
            assertEquals(a.getResources().getColor(added ? R.color.reveal_to_unbookmark : R.color.reveal_to_bookmark),
                    ((ColorDrawable) row.findViewById(R.id.back).getBackground()).getColor());
        }
    }

    @Test
    public void bookmarksTabKeepsOrderAfterRestartAndOpensAndPlaysAllOffline() throws Exception {
        // Positions 4 and then 1 are bookmarked, and the offline list must keep this insertion
        // order, not the feed order.
        List<Story> s = bookmark(start(true), 4, 1);
        MainActivity a = start(false);
        ListView list = list(a);
        StoryAdapter adapter = (StoryAdapter) list.getAdapter();
        assertEquals(s, adapter.getAll());
        for (int i = 0; i < 2; i++) { // no delete mode is left behind: the second tap opens too
            // Child 1 is the second bookmark, so the viewer's stories and index must point at
            // s.get(1).
            touch(a, list.getChildAt(1), 0, 0, 0);
            assertEquals(StoryViewerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertEquals(s.get(1), LargeTransactionSingleton.getStories().get(LargeTransactionSingleton.getIndex()));
        }
        a.findViewById(R.id.button_playall).performClick();
        // 1200 ms lets the first 1000 ms item finish, so the second cached file is also handed to
        // a player.
        idle(1200);
        assertEquals(asList(file(a, s.get(0)), file(a, s.get(1))), mPlayed);
        a.findViewById(R.id.button_bookmark).performClick(); // the player's
        idle(50);
        // The player's button unbookmarks s.get(1), the story played last, removing both its row
        // and its cached file.
        assertEquals(s.subList(0, 1), adapter.getAll());
        assertFalse(Bookmarks.getCacheFile(a, s.get(1)).exists());
    }

    @Test
    public void longPressStartsDeleteModeWhereRowsCheckSwapAndDelete() throws Exception {
        MainActivity a = start(true);
        // Four bookmarks, from positions 1 to 4, become s.get(0) to s.get(3).
        List<Story> s = bookmark(a, 1, 2, 3, 4);
        a.findViewById(R.id.button_bookmarks).performClick();
        idle(100);
        ListView list = list(a);
        // A 1000 ms hold on row 0 is a long press; it starts delete mode with that row checked and
        // the count shown on the delete action.
        touch(a, list.getChildAt(0), 0, 0, 1000);
        TextView delete = (TextView) a.findViewById(R.id.action_delete);
        assertTrue(list.isItemChecked(0));
        assertEquals("Delete (1)", delete.getText().toString());
        // In delete mode a plain tap checks the row instead of opening it, so s0 and s2 are now
        // checked.
        touch(a, list.getChildAt(2), 0, 0, 0);
        assertEquals("Delete (2)", delete.getText().toString());
        // Dragging row 3 up by two row heights moves s3 to index 1; the delete that follows
        // removes s0 and s2, so the checks moved with the stories.
        touch(a, list.getChildAt(3), 0, -2 * list.getChildAt(0).getHeight(), 0);
        assertEquals(asList(s.get(0), s.get(3), s.get(1), s.get(2)), ((StoryAdapter) list.getAdapter()).getAll());
        delete.performClick();
        assertEquals(asList(s.get(1), s.get(3)), new Bookmarks(a).getBookmarks());
        idle(50);
        swipeOpen(a, list.getChildAt(0));
        touch(a, list.getChildAt(1), 0, 0, 1000);
        // Delete all empties both the stored bookmarks and the list, whichever rows are checked.
        a.findViewById(R.id.action_delete_all).performClick();
        assertTrue(new Bookmarks(a).getBookmarks().isEmpty());
        assertEquals(0, list.getCount());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletATapOpensTheBookmarkInThePaneWhoseButtonRemovesIt() throws Exception {
        // The bookmarks are made online, then the tablet layout is restarted offline to list them.
        List<Story> s = bookmark(start(true), 1, 2);
        MainActivity a = start(false);
        ListView list = list(a);
        touch(a, list.getChildAt(1), 0, 0, 0);
        StoryFragment pane = (StoryFragment) a.getSupportFragmentManager().findFragmentById(R.id.story_container);
        // On sw600dp a tap shows the story in the story_container pane instead of starting an
        // activity; index 1 is the second bookmark.
        assertEquals(1, pane.getArguments().getInt("arg.story_index"));
        ImageView button = (ImageView) pane.getView().findViewById(R.id.button_bookmarks);
        button.performClick();
        idle(50);
        assertEquals(s.subList(0, 1), ((StoryAdapter) list.getAdapter()).getAll());
        // The pane's button removes the bookmark it shows from the list, and its icon returns to
        // the add-bookmark drawable.
        assertEquals(R.drawable.detail_toolbar_bookmark, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bookmarksKeepTheOrderAddedWithoutDuplicatesInANewInstance() throws Exception {
        MainActivity a = start(true);
        List<Story> s = items(a, 1, 2, 3);
        Bookmarks b = new Bookmarks(a);
        // Adds s2, s0, s1 and then s2 again, which must be ignored; removing s0 leaves s2 and s1
        // in the order first added, as a new instance also reads them.
        for (int i : new int[] {2, 0, 1, 2}) b.addBookmark(s.get(i));
        b.removeBookmark(s.get(0).getId());
        assertEquals(asList(s.get(2), s.get(1)), new Bookmarks(a).getBookmarks());
    }

    @Test
    public void cacheFileIsPlayedOnlyWhenPresentAndOver40Bytes() throws Exception {
        MainActivity a = start(true);
        Story s = items(a, 1).get(0);
        File f = Bookmarks.getCacheFile(a, s);
        // Cases: online with 40 bytes plays the stream URL; offline with no file plays nothing and
        // shows the toast; offline with 40 bytes is also treated as no download; offline with 41
        // bytes plays the cached file.
        int[] sizes = {40, -1, 40, 41}; // online first, then offline
        DataSource[] played = {DataSource.toDataSource(s.getAudioUrl()), null, null, file(a, s)};
        for (int i = 0; i < sizes.length; i++) {
            if (i == 1) offline();
            // A negative size means the file is deleted instead of written.
            if (sizes[i] < 0) f.delete();
            else try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[sizes[i]]); }
            // Cleared on every pass so that only this play's data source and toast are checked.
            mPlayed.clear();
            ShadowToast.reset();
            a.getAudioController().play(s);
            assertEquals(played[i], mPlayed.isEmpty() ? null : mPlayed.get(0));
            assertEquals(played[i] == null, ShadowToast.showedToast("No downloaded audio for offline mode."));
        }
    }
}
