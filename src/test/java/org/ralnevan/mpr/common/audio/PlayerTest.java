/*
 * Robolectric tests cover audio playback from the UI and from StreamPlayerService. Story rows, the
 * sliding tray, the notification, media buttons, audio focus and the radio tab all act on one
 * AudioController. showRow and playRow set the shared fields a, f and c, and some tests set c to
 * the service directly. The assertions assume each test item is 60 s long: seeks clamp to 60000,
 * and a 60100 ms idle completes an item. Each test calls Host.start before using the helpers.
 */
package org.ralnevan.mpr.common.audio;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.ralnevan.mpr.common.audio.State.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;
import apphost.Host;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralnevan.mpr.common.*;
import org.ralnevan.mpr.common.api.*;
import org.ralnevan.mpr.common.stories.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Set by showRow; f is the stories list and c is the controller that playRow or a test
     * assigns.
     */
    private MainActivity a;
    private StoriesFragment f;
    private AudioController c;

    /** Starts the app, waits for the default feed and plays story i from its row's play button. */
    private void playRow(int i) throws Exception {
        showRow(i);
        c = a.getAudioController();
        // Right after the click the row shows the downloading icon; the 100 ms idle lets preparing
        // finish, so the state is Playing.
        row(i).performClick();
        assertEquals(R.drawable.grabber_downloading_circle, icon(i));
        idle(100);
        is(Playing);
    }

    /** Starts the app and waits until the default feed's story i has a row on screen. */
    private void showRow(int i) throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitUntil(() -> main() instanceof StoriesFragment && ((StoriesFragment) main()).getListAdapter() != null);
        f = (StoriesFragment) main();
        f.getListView().setSelection(i + 1); // position 0 is the list header
        // The row view exists only once the list has laid it out after the scroll.
        Host.waitUntil(() -> row(i) != null);
    }

    private Object main() {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private Story story(int i) {
        return (Story) f.getListAdapter().getItem(i);
    }

    private View row(int i) {
        // Finds the visible child whose title equals story i's title and returns its play target;
        // it returns null when the row is off screen, and the first match when titles repeat.
        ListView lv = f.getListView();
        for (int n = 0; n < lv.getChildCount(); n++) {
            TextView t = lv.getChildAt(n).findViewById(android.R.id.text1);
            if (t != null && story(i).getTitle().equals(t.getText().toString()))
                return lv.getChildAt(n).findViewById(R.id.play_target);
        }
        return null;
    }

    private int icon(int i) {
        // The play target's first child is the icon image.
        return res(((ViewGroup) row(i)).getChildAt(0));
    }

    private void is(State st) {
        assertEquals(st, c.getState());
    }

    private int vis(int id) {
        return v(id).getVisibility();
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void tap(View v) {
        v.performClick();
        // The idle runs the work the click posted before the next assertion.
        idle(600);
    }

    private void tap(int id) {
        tap(v(id));
    }

    private static int res(View v) {
        // Gives the resource id the drawable was created from, so icons can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private static void idle(long ms) {
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    private static void send(Host host, Intent i) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        // idle(0) runs receivers already queued, and deliverStartedServices then runs any
        // startService they made.
        idle(0);
        host.deliverStartedServices();
    }

    private static Station st(int n) {
        Station s = new Station();
        // The query n makes each station's URL distinct while all of them point to the same
        // stream.
        s.setStreamUrl("http://localhost:18473/streams/news.wav?" + n);
        return s;
    }

    @Test
    public void storyRowPlaysPausesAndResumes() throws Exception {
        Host.start(60000);
        playRow(0);
        assertSame(story(0), c.getPlaying());
        assertEquals(R.drawable.grabber_nowplaying, icon(0));
        tap(row(0));
        is(Paused);
        tap(row(0));
        is(Playing);
    }

    @Test
    public void continuousPlayFollowsTheListAndStepsBackAndForth() throws Exception {
        Host.start(60000);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings.continuous_play", true).commit();
        playRow(1);
        tap(R.id.text_now_playing_handle);
        tap(R.id.button_previous);
        assertSame(story(0), c.getPlaying());
        // Previous is hidden on the first story.
        assertEquals(INVISIBLE, vis(R.id.button_previous));
        tap(R.id.button_next);
        tap(R.id.button_next); // story 2 has no audio: skipped
        // Next is hidden on the last story that has audio.
        assertSame(story(3), c.getPlaying());
        assertEquals(VISIBLE, vis(R.id.button_previous));
        assertEquals(INVISIBLE, vis(R.id.button_next));
    }

    @Test
    public void trayShowsTitleTogglesOpensAndCloses() throws Exception {
        Host.start(60000);
        playRow(0);
        ViewGroup tray = (ViewGroup) v(R.id.sliding_tray);
        assertEquals(VISIBLE, tray.getVisibility());
        assertEquals(story(0).getTitle(), text(R.id.text_now_playing_handle));
        assertEquals(R.drawable.button_pause, res(v(R.id.button_toggle)));
        tap(R.id.button_toggle);
        is(Paused);
        assertEquals(R.drawable.button_play, res(v(R.id.button_toggle)));
        tap(R.id.button_toggle);
        is(Playing);
        tap(R.id.text_now_playing_handle);
        assertEquals(VISIBLE, tray.getChildAt(1).getVisibility());
        tap(R.id.text_now_playing_handle);
        assertEquals(GONE, tray.getChildAt(1).getVisibility());
        tap(R.id.button_close);
        is(Stopped);
        assertEquals(GONE, tray.getVisibility());
    }

    @Test
    public void controlsPauseSeekShowTimeVolumeReadAndBookmark() throws Exception {
        Host.start(60000);
        playRow(0);
        tap(R.id.text_now_playing_handle);
        tap(R.id.button_play_pause);
        is(Paused);
        // The position in ms is derived from progress, assuming a 60 s item.
        double at = c.getProgress() * 60000;
        tap(R.id.button_fastforward);
        tap(R.id.button_fastforward);
        tap(R.id.button_rewind);
        // Two fast-forwards and one rewind move the position forward 15 s in total, leaving about
        // 44 s of the 60 s item.
        assertEquals(at + 15000, c.getProgress() * 60000, 1);
        assertEquals("-0:44", text(R.id.text_remaining));
        assertEquals("Now Playing: " + story(0).getTitle(), text(R.id.text_now_playing));
        AudioManager am = a.getSystemService(AudioManager.class);
        // The volume bar's range is the music stream's full range.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), ((SeekBar) v(R.id.volume_bar)).getMax());
        tap(R.id.button_bookmark);
        assertTrue(new Bookmarks(a).isBookmarked(story(0).getId()));
        tap(R.id.button_read);
        assertEquals(StoryViewerActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationShowsItemAndItsActionsActOnTheService() throws Exception {
        Host host = Host.start(60000);
        playRow(0);
        StreamPlayerService svc = host.service(StreamPlayerService.class).get();
        // The title comes from the story and the text from its author; action 0 toggles between
        // Pause and Play, and action 1 stops.
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals(story(0).getTitle(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dana Whitfield", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        host.deliverStartedServices();
        is(Paused);
        n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Play", n.actions[0].title.toString());
        n.actions[1].actionIntent.send();
        host.deliverStartedServices();
        is(Stopped);
        assertEquals(GONE, vis(R.id.sliding_tray));
    }

    @Test
    public void mediaButtonsNoisyFocusLossAndPauseTimeout() throws Exception {
        Host host = Host.start(60000);
        playRow(0);
        host.deliverStartedServices(); // the activity's own startService
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        send(host, key);
        is(Paused);
        send(host, key);
        is(Playing);
        AudioManager.OnAudioFocusChangeListener l =
                shadowOf(a.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A duckable loss lowers the left volume to 0.1 and keeps playing; a full loss pauses.
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf((MediaPlayer) ReflectionHelpers.getField(c, "mPlayer")).getLeftVolume(), 0.001);
        is(Playing);
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        is(Paused);
        c.resume();
        // The becoming-noisy broadcast pauses a playing item.
        send(host, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        is(Paused);
        c.pause();
        // The pause timeout falls between 179 s and 181 s of idle, after which the state is
        // Stopped and the tray is gone.
        idle(179000);
        is(Paused);
        idle(2000);
        is(Stopped);
        assertEquals(GONE, vis(R.id.sliding_tray));
    }

    @Test
    public void pauseTimesOutOnlyWhenSomethingPaused() throws Exception {
        Host host = Host.start(600000);
        StreamPlayerService svc = host.service(StreamPlayerService.class).get();
        c = svc;
        c.play(st(0));
        c.toggle(); // while preparing: nothing pauses
        // Because the toggle paused nothing, no timeout is armed, and 181 s of idle leave it
        // Playing.
        idle(181000);
        is(Playing);
        // Pausing through the notification action arms the timeout.
        shadowOf(svc).getLastForegroundNotification().actions[0].actionIntent.send();
        host.deliverStartedServices();
        is(Paused);
        idle(181000);
        is(Stopped);
    }

    @Test
    public void stationTapAndPlayerButtonsWaitForTheService() throws Exception {
        Host.start(60000);
        showRow(0);
        // Disconnecting every bound connection leaves the activity without a controller; each
        // control must then do nothing and not throw.
        for (ServiceConnection sc : shadowOf(a.getApplication()).getBoundServiceConnections())
            sc.onServiceDisconnected(null);
        a.onStationSelected(st(0));
        tap(R.id.button_play_pause);
        tap(row(0));
        tap(R.id.button_bookmarks);
        tap(R.id.button_playall);
        assertNull(a.getAudioController());
    }

    @Test
    public void radioTabListsStationsAndPlaysAStream() throws Exception {
        Host.start(60000);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(VISIBLE, vis(R.id.button_radio));
        tap(R.id.button_radio);
        StationsFragment sf = (StationsFragment) main();
        // The list is expected to show two children before item 1 is clicked.
        Host.waitUntil(() -> sf.getListAdapter() != null && sf.getListView().getChildCount() == 2);
        ListView lv = sf.getListView();
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        idle(100);
        c = a.getAudioController();
        assertEquals("Classical", c.getPlaying().getTitle());
        is(Playing);
        tap(R.id.text_now_playing_handle);
        // A stream hides seeking and fast-forward.
        assertEquals(GONE, vis(R.id.seek_container));
        assertEquals(GONE, vis(R.id.button_fastforward));
        View logo = v(R.id.image_playing_logo);
        // The placeholder logo must be replaced by a loaded image.
        Host.waitUntil(() -> ((ImageView) logo).getDrawable() != null && res(logo) != R.drawable.logo_player);
    }

    @Test
    public void queueOrderNextPreviousAndCompletion() throws Exception {
        c = Host.start(60000).service(StreamPlayerService.class).get();
        // The Station without a stream URL has no audio; playback starts at index 3.
        List<Station> l = Arrays.asList(st(0), st(1), new Station(), st(3));
        c.play(new ArrayList<>(l), 3);
        assertSame(l.get(3), c.getPlaying());
        assertFalse(c.hasNext());
        // From the no-audio item at index 2 it steps on to index 1.
        c.playPrevious(); // the item without audio is skipped
        assertSame(l.get(1), c.getPlaying());
        c.playPrevious();
        assertSame(l.get(0), c.getPlaying());
        assertFalse(c.hasPrevious());
        c.playNext();
        assertSame(l.get(1), c.getPlaying());
        // Each 60100 ms idle completes one 60 s item; completion skips index 2, and completing the
        // last item stops and clears what is playing.
        idle(60100);
        assertSame(l.get(3), c.getPlaying());
        is(Playing);
        idle(60100);
        is(Stopped);
        assertNull(c.getPlaying());
    }

    @Test
    public void toggleFromEachStateAndSeekBounds() throws Exception {
        c = Host.start(60000).service(StreamPlayerService.class).get();
        // With nothing loaded, toggle leaves the state Stopped; during preparing, the next toggle
        // leaves it Preparing.
        c.toggle();
        is(Stopped);
        c.play(st(0));
        c.toggle();
        is(Preparing);
        idle(100);
        c.toggle();
        is(Paused);
        ShadowMediaPlayer mp = shadowOf((MediaPlayer) ReflectionHelpers.getField(c, "mPlayer"));
        // seekTo clamps to [0, duration]: -5000 gives 0 and 150000 gives 60000.
        c.seekTo(-5000);
        assertEquals(0, mp.getPendingSeek());
        c.seekTo(150000);
        assertEquals(60000, mp.getPendingSeek());
        // seek takes a fraction, so 0.5 of 60000 gives 30000.
        c.seek(0.5);
        assertEquals(30000, mp.getPendingSeek());
        c.toggle();
        is(Playing);
        c.stop();
        // After stop, seeking and toggling leave the state Stopped.
        c.seekTo(1000);
        c.toggle();
        is(Stopped);
    }
}
