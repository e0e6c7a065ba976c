/*
 * Hosts a StoryFragment for a list of stories and serves as its StoryFragmentCallbacks. goTo
 * stores the list and index in LargeTransactionSingleton before starting the activity, and
 * onCreate reads them back. onStorySelected either creates the fragment or makes the existing one
 * load the new index, then asks it for an ad a second later. The audio service is started and
 * bound on resume and unbound on pause, and the controller it hands back is what
 * getAudioController returns to the fragment.
 */
package org.ralnevan.mpr.common.stories;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.api.Story;
import org.ralnevan.mpr.common.audio.AudioController;
import org.ralnevan.mpr.common.audio.StreamPlayerService;

public class StoryViewerActivity extends FragmentActivity implements StoryFragment.StoryFragmentCallbacks {

	public static final String EXTRA_FEED_TITLE = "arg.feed_title";

	private AudioController mAudioController;
	private LinearLayout storyLayout;

	private ArrayList<Story> stories;

	private AdView adView = null;
	private Random rand = new Random();

	/**
	 * The stories don't travel in the intent, so the singleton must still hold them when onCreate
	 * runs.
	 */
	public static void goTo(Activity from, String feedTitle, List<Story> stories, int index) {
		Intent i = new Intent(from, StoryViewerActivity.class);
		i.putExtra(EXTRA_FEED_TITLE, feedTitle);

		// hand the stories over outside the intent to avoid too large transactions
		LargeTransactionSingleton.set(stories, index);
		from.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// make window background white
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setContentView(R.layout.activity_story_viewer);
		storyLayout = (LinearLayout) findViewById(R.id.story_layout);

		// setup action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);

		getActionBar().setTitle(getIntent().getStringExtra(EXTRA_FEED_TITLE));

		// load the stories handed over by goTo()
		List<Story> stories = LargeTransactionSingleton.getStories();
		// With no stored list the activity shows a toast and closes at once.
		if (stories == null) {
			Toast.makeText(getApplicationContext(), "Failed to open story", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		this.stories = new ArrayList<Story>(stories);
		int index = LargeTransactionSingleton.getIndex();

		// show the selected story
		if (savedInstanceState == null) {
			// When the activity is recreated, the fragment manager restores the fragment, so a
			// story is only selected on a fresh start.
			onStorySelected(index);
		}

	}

	@Override
	public void onStorySelected(int index) {
		// The fragment is created once; later selections reuse it through loadStory, so the index
		// in its arguments stays the first one.
		StoryFragment frag = (StoryFragment) getSupportFragmentManager().findFragmentById(R.id.story_container);
		if (frag == null) {
			frag = StoryFragment.newInstance(stories, index);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.story_container, frag);
			ft.commitAllowingStateLoss();
			// Runs the replace at once instead of on a later main-loop pass, so findFragmentById
			// finds the fragment on the next selection.
			getSupportFragmentManager().executePendingTransactions();
		} else {
			frag.loadStory(stories, index);
		}

		// load ad after a delay
		final StoryFragment fragment = frag;
		// The delayed run calls loadAd on the UI thread, where loadAd checks that the fragment is
		// still attached.
		getWindow().getDecorView().postDelayed(new Runnable() {

			@Override
			public void run() {
				fragment.loadAd();
			}
		}, 1000L);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// start and bind the audio service
		Intent intent = new Intent(this, StreamPlayerService.class);
		// The service is started as well as bound, so it keeps running after the unbind in
		// onPause; the controller only becomes available once onServiceConnected runs.
		startService(intent);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();

		unbindService(conn);
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.resume();
		}
		super.onDestroy();
	}

	@Override
	public AudioController getAudioController() {
		return mAudioController;
	}

	// audio service connection

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			StreamPlayerService.AudioStreamingBinder binder = (StreamPlayerService.AudioStreamingBinder) service;
			// Until this runs the fragment gets null from getAudioController and treats audio as
			// unavailable.
			mAudioController = binder.getAudioController();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAudioController = null;
		}
	};

	// action bar back navigation

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;

		// The home (up) button just finishes this activity, returning to whatever started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			rv = super.onOptionsItemSelected(item);
		}

		return rv;
	}
}
