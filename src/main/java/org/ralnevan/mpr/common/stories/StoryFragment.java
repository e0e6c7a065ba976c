/*
 * Shows one story from a list in a pull-to-refresh WebView, filled from an HTML template asset,
 * and offers moving to neighbouring stories, bookmarking, sharing and audio control. loadStory is
 * the hub: it starts a background StoryLoader that runs loadStoryHtml and then loads the page, and
 * it sets the pull modes, edge labels, up/down buttons and share intent. Pulls and the up/down
 * buttons don't change the story themselves; they call onStorySelected on the hosting activity,
 * which must implement StoryFragmentCallbacks and which calls loadStory again. While the fragment
 * is resumed, a 500 ms handler loop and two local broadcast receivers push player state into the
 * page through javascript: URLs. Links in the page are routed by StoryWebViewClient.
 */
package org.ralnevan.mpr.common.stories;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.ralnevan.mpr.common.NavigationFragment;
import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.api.Bookmarks;
import org.ralnevan.mpr.common.api.Story;
import org.ralnevan.mpr.common.audio.AudioController;
import org.ralnevan.mpr.common.audio.PlayerItem;
import org.ralnevan.mpr.common.audio.State;
import org.ralnevan.mpr.common.audio.StreamPlayerService;

/**
 * Implements the pull listener, so pulling the header or footer of the web view becomes a move to
 * the previous or next story.
 */
public class StoryFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<WebView> {

	/**
	 * Package name matched against resolved link handlers, so links the YouTube app can open go
	 * straight to it.
	 */
	public static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	/**
	 * Bundle keys written by makeArgs and read back in onViewCreated.
	 */
	private static final String ARG_STORIES = "arg.arraylist_stories";
	private static final String ARG_INDEX = "arg.story_index";

	private PullToRefreshWebView mPullView;

	/**
	 * Own copy of the list being paged through; mIndex points into it and mStory is the element at
	 * that index, and loadStory sets all three together.
	 */
	private ArrayList<Story> mStories;
	private int mIndex;
	private Story mStory;
	private Bookmarks bks;

	private ImageView buttonBookmark;
	private View buttonUp;
	private View buttonDown;
	private ShareActionProvider sap;
	private FrameLayout adLayout;
	private AdView adView;

	/**
	 * Must be implemented by the hosting activity: the fragment casts getActivity() to it for
	 * navigation and for the audio controller, which may be null.
	 */
	public interface StoryFragmentCallbacks {
		public void onStorySelected(int index);

		public AudioController getAudioController();
	}

	public static StoryFragment newInstance(List<Story> stories, int index) {
		Bundle args = makeArgs(stories, index);
		StoryFragment f = new StoryFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * The list is copied into an ArrayList because a Bundle stores it as a Serializable, which the
	 * List interface isn't.
	 */
	public static Bundle makeArgs(List<Story> stories, int index) {
		ArrayList<Story> st = new ArrayList<Story>(stories);
		Bundle args = new Bundle();
		args.putSerializable(ARG_STORIES, st);
		args.putInt(ARG_INDEX, index);
		return args;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rv = inflater.inflate(R.layout.fragment_story, container, false);

		mPullView = (PullToRefreshWebView) rv.findViewById(R.id.webView1);
		mPullView.setOnRefreshListener(this);
		mPullView.setFriction(4f);

		WebView webView = mPullView.getRefreshableView();
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowContentAccess(false);
		webSettings.setAllowFileAccess(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUserAgentString("Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
	    // Every link click in the page goes through StoryWebViewClient, which handles it itself
	    // instead of letting the WebView navigate.
	    webView.setWebViewClient(new StoryWebViewClient());

		return rv;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The index defaults to 0 only if the key is missing; newInstance always writes both keys.
		ArrayList<Story> ss = (ArrayList<Story>) getArguments().getSerializable(ARG_STORIES);
		int index = getArguments().getInt(ARG_INDEX, 0);

		buttonBookmark = (ImageView) view.findViewById(R.id.button_bookmarks);
		buttonUp = view.findViewById(R.id.button_up_story);
		buttonDown = view.findViewById(R.id.button_down_story);

		// The provider's action view is added to the fragment's own toolbar rather than an action
		// bar; the themed wrapper supplies the Holo light styling that view is inflated with.
		sap = new ShareActionProvider(new ContextThemeWrapper(view.getContext(), android.R.style.Theme_Holo_Light_DarkActionBar));
		LinearLayout toolbar = (LinearLayout) view.findViewById(R.id.story_toolbar);
		toolbar.addView(sap.onCreateActionView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		adLayout = (FrameLayout) view.findViewById(R.id.ad_container);

		// The views, the provider and the bookmarks must all exist before loadStory below, which
		// uses each of them.
		bks = new Bookmarks(getActivity());

		loadStory(ss, index);

	}

	/**
	 * Shows the story at the given index of the given list.
	 */
	public void loadStory(List<Story> stories, int index) {
		// Can run again on the same fragment, as the activity does on each later selection; the
		// list is copied each time, and the HTML loads in the background while the controls update
		// right away.
		mStories = new ArrayList<Story>(stories);
		mIndex = index;
		mStory = mStories.get(mIndex);
		new StoryLoader(getActivity().getAssets(), mStory).execute();
		// The first story only pulls to the next, the last only to the previous, a lone one not at all.
		PullToRefreshBase.Mode mode = mStories.size() < 2 ? PullToRefreshBase.Mode.DISABLED
				: mIndex > 0 ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.PULL_FROM_END;
		// An index with neighbours on both sides overrides the choice above; e.g. with 5 stories,
		// index 0 gives PULL_FROM_END, index 4 PULL_FROM_START and index 2 BOTH.
		if (mIndex > 0 && mIndex < mStories.size() - 1) {
			mode = PullToRefreshBase.Mode.BOTH;
		}
		mPullView.setMode(mode);

		// Both loading layouts get the same arrow drawable; only the labels below differ per end.
		mPullView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.pull_arrow));
		if (mIndex > 0) {
			// The start (header) layout, pulled down, names the previous story that releasing it
			// will open.
			ILoadingLayout ll = mPullView.getLoadingLayoutProxy(true, false);
			Story prev = mStories.get(mIndex - 1);
			CharSequence title = prev.getTitle();
			ll.setPullLabel(title);
			ll.setReleaseLabel(title);
			ll.setLastUpdatedLabel(prev.getDateString());
		}
		if (mIndex < mStories.size() - 1) {
			// The end (footer) layout names the next story.
			ILoadingLayout ll = mPullView.getLoadingLayoutProxy(false, true);
			Story next = mStories.get(mIndex + 1);
			CharSequence title = next.getTitle();
			ll.setPullLabel(title);
			ll.setReleaseLabel(title);
			ll.setLastUpdatedLabel(next.getDateString());
		}

		// The unbookmark icon shows when the story is already bookmarked, so the button displays
		// the action a tap will perform.
		buttonBookmark.setImageResource(bks.isBookmarked(mStory.getId()) ? R.drawable.detail_toolbar_unbookmark : R.drawable.detail_toolbar_bookmark);
		buttonBookmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click only toggles the stored bookmark; the icon changes only when
				// bookmarkReciver receives a BOOKMARK_ADDED or BOOKMARK_REMOVED broadcast.
				Story s = mStory;
				if (bks.isBookmarked(s.getId()))
					bks.removeBookmark(s);
				else
					bks.addBookmark(s);
			}
		});

		// The buttons reuse the pull handlers, so tapping up acts like pulling down to the
		// previous story and tapping down like pulling up to the next.
		if (mIndex <= 0) {
			buttonUp.setVisibility(View.INVISIBLE);
		} else {
			buttonUp.setVisibility(View.VISIBLE);
			buttonUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPullDownToRefresh(mPullView);
				}
			});
		}

		if (mIndex >= mStories.size()-1) {
			buttonDown.setVisibility(View.INVISIBLE);
		} else {
			buttonDown.setVisibility(View.VISIBLE);
			buttonDown.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPullUpToRefresh(mPullView);
				}
			});
		}

		// setup the share provider
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// The story link is shared as plain text with the title as subject, rebuilt for each
		// story.
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, mStory.getLink());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mStory.getTitle());
		sap.setShareIntent(shareIntent);

		// Ends any refresh animation left running by the pull that led here.
		mPullView.onRefreshComplete();
	}

	/**
	 * Shows or removes the banner for the current index; the activity calls this about a second
	 * after each selection, and it returns early once the fragment is detached.
	 */
	public void loadAd() {
		if (getActivity() == null)
			return;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The story's own ad unit wins; an empty or missing one falls back to the home unit in
		// preferences, and with neither no ad is shown.
		String adUnit = null;
		if (mStory != null) {
			adUnit = mStory.getAdUnit();
		}
		if (TextUtils.isEmpty(adUnit))
			adUnit = prefs.getString(NavigationFragment.PREF_AD_UNIT_HOME, null);

		// A stored frequency of zero or less is reset to 3, so the modulo below never divides by
		// zero.
		int freq = prefs.getInt(NavigationFragment.PREF_AD_FREQ, 3);
		if (freq <= 0)
			freq = 3;

		// Ads show on every freq-th story counting from 0; with freq 3, indexes 0, 3 and 6 get
		// one, while index 4 (4 % 3 = 1) removes any banner still shown.
		boolean isAdTime = mIndex % freq == 0;
		if (isAdTime && adUnit != null) {
			// A single AdView is created lazily and reused, loading a fresh request on each
			// ad-time story.
			if (adView == null) {
				adView = new AdView(getActivity());
				adView.setBackgroundColor(Color.WHITE);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId(adUnit);
				adLayout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
		} else if (adView != null) {
			// Off ad time the banner is destroyed and detached, so the next ad time builds a new
			// one.
			adView.pause();
			adView.destroy();
			adLayout.removeView(adView);
			adView = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		// mPullView becomes null here, so a StoryLoader finishing later hits null inside
		// onPostExecute's try and only prints the exception.
		mPullView.getRefreshableView().destroy();
		mPullView = null;
	}

	/**
	 * Builds the page off the UI thread and loads it on the UI thread; each loader keeps the story
	 * it was started with, so after quick successive selections whichever loader finishes last
	 * fills the page.
	 */
	private class StoryLoader extends AsyncTask<Void, Void, String> {

		private Story s;
		private AssetManager am;

		public StoryLoader(AssetManager am, Story s) {
			this.am = am;
			this.s = s;
		}

		@Override
		protected String doInBackground(Void... params) {
			return loadStoryHtml(am, s);
		}

		@Override
		protected void onPostExecute(String html) {
			super.onPostExecute(html);
			try {
				// The asset base URL makes relative references in the template resolve under
				// assets/HTML/.
				mPullView.getRefreshableView().loadDataWithBaseURL("file:///android_asset/HTML/", html, "text/html", "UTF-8", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the story_detail_view.html template by replacing marker comments with story data;
	 * returns an empty string if anything throws, such as a missing asset or a null body.
	 */
	public static String loadStoryHtml(AssetManager am, Story s) {
		try {
			StringBuilder buf = new StringBuilder();
			InputStream template = am.open("HTML/story_detail_view.html");
			BufferedReader in =
					new BufferedReader(new InputStreamReader(template));
			String str;

			while ((str = in.readLine()) != null) {
				buf.append(str).append('\n');
			}
			in.close();

			String data = buf.toString();

			// The poster image and caption are filled only when a poster URL exists; the caption
			// comes from the first article media item, and without one the caption marker stays in
			// place.
			if (s.getPosterUrl() != null && !s.getPosterUrl().isEmpty()) {
				data = data.replace("<!-- primary -->", String.format("<image src=\"%s\">", TextUtils.htmlEncode(s.getPosterUrl())));
				if (s.getArticleMedia().size() > 0) {
					String text = s.getArticleMedia().get(0).getCaption();
					data = data.replace("<!-- primary-caption -->", text != null ? text : "");
				}
			}
			// Title and author are HTML-encoded, while date, body and caption go in as they are,
			// so the body's markup renders; replace swaps every occurrence of a marker.
			data = data.replace("<!-- title -->", TextUtils.htmlEncode(s.getTitle()));
			data = data.replace("<!-- author -->", TextUtils.htmlEncode(s.getAuthor() != null ? s.getAuthor() : ""));
			data = data.replace("<!-- date -->", s.getDateString());
			data = data.replace("<!-- content -->", s.getBody());

			// These markers sit in CSS, so the audio block and the gallery are shown or hidden by
			// display rules rather than removed from the page.
			if (s.getAudioUrl() != null && !s.getAudioUrl().isEmpty())
				data = data.replace("/* displayaudio */", "display:block;");
			else
				data = data.replace("/* displayaudio */", "display:none;");

			if (s.getGalleryMedia().isEmpty())
				data = data.replace("/* displaygallery */", "display:none;");
			else
				data = data.replace("/* displaygallery */", "display:block;");

			// replace the marked width overrides with a width of 100%
			data = data.replaceAll("\\/\\* width .* width \\*\\/", "width:100%");

			// Remove all occurrences of our image prefix. Do this last.
			data = data.replaceAll("APM_IMAGE_PREFIX-", "");

			return data;
		} catch (Exception e) {
			e.printStackTrace();

			return "";
		}
	}

	/**
	 * Pulling from the start edge, or the up button, selects the previous story, with Math.max
	 * keeping index 0 at 0; the activity then calls loadStory on this fragment.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
		int newIndex = Math.max(0, mIndex - 1);
		mPullView.onRefreshComplete();
		((StoryFragmentCallbacks) getActivity()).onStorySelected(newIndex);
	}

	/**
	 * Pulling from the end edge, or the down button, selects the next story, clamped to the last
	 * index.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
		int newIndex = Math.min(mStories.size() - 1, mIndex + 1);
		mPullView.onRefreshComplete();
		((StoryFragmentCallbacks) getActivity()).onStorySelected(newIndex);
	}

	@Override
	public void onResume() {
		super.onResume();

		// start refreshing player state
		mHandler.removeCallbacks(mUpdater);
		// Removing before posting keeps at most one mUpdater chain queued.
		mHandler.post(mUpdater);

		IntentFilter bookmarkFilt = new IntentFilter();
		bookmarkFilt.addAction("org.ralnevan.mpr.common.broadcast.BOOKMARK_ADDED");
		bookmarkFilt.addAction("org.ralnevan.mpr.common.broadcast.BOOKMARK_REMOVED");
		// Both receivers are registered on the application context's LocalBroadcastManager and
		// unregistered in onPause, so they only run while resumed.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(bookmarkReciver, bookmarkFilt);

		IntentFilter mediaFilt = new IntentFilter();
		mediaFilt.addAction(StreamPlayerService.BROADCAST_PLAYING);
		mediaFilt.addAction(StreamPlayerService.BROADCAST_PAUSED);
		mediaFilt.addAction(StreamPlayerService.BROADCAST_STOPPED);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mediaReciver, mediaFilt);
	}

	@Override
	public void onPause() {
		super.onPause();
		// stop refreshing player state
		mHandler.removeCallbacks(mUpdater);

		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mediaReciver);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(bookmarkReciver);
	}

	/**
	 * Each run reschedules itself 500 ms later, so the page's player refreshes about twice a
	 * second until onPause removes it.
	 */
	private Runnable mUpdater = new Runnable() {

		@Override
		public void run() {
			refreshUi();
			mHandler.postDelayed(mUpdater, 500);
		}
	};
	private Handler mHandler = new Handler();

	/**
	 * Asks the activity for the controller on each tick and sends nothing while it's null; if the
	 * playing item is this story the page gets the real play state and progress, otherwise it is
	 * reset to not playing at 0.
	 */
	private void refreshUi() {
		AudioController ac = ((StoryFragmentCallbacks) getActivity()).getAudioController();
		if (ac != null) {
			if (ac.getPlaying() != null && mStory.getId() == ac.getPlaying().getId()) {
				// Loading a javascript: URL calls the named function in the page currently shown.
				mPullView.getRefreshableView().loadUrl("javascript:refreshPlayer(" + ac.isPlaying() + ")");
				mPullView.getRefreshableView().loadUrl("javascript:updatePlayerTime(" + ac.getProgress() + ", \"\")");
			} else {
				mPullView.getRefreshableView().loadUrl("javascript:refreshPlayer(false)");
				mPullView.getRefreshableView().loadUrl("javascript:updatePlayerTime(0, \"\")");
			}
		}
	}

	/**
	 * A broadcast for another story resets this page's player; for this story, playing shows it as
	 * playing, and paused or stopped as not playing.
	 */
	private BroadcastReceiver mediaReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			PlayerItem item = (PlayerItem) i.getSerializableExtra(StreamPlayerService.EXTRA_PLAYER_ITEM);
			if (item.getId() != mStory.getId()) {
				mPullView.getRefreshableView().loadUrl("javascript:refreshPlayer(false)");
				mPullView.getRefreshableView().loadUrl("javascript:updatePlayerTime(0, \"\")");
				return;
			}
			if (action.equals(StreamPlayerService.BROADCAST_PLAYING)) {
				mPullView.getRefreshableView().loadUrl("javascript:refreshPlayer(true)");
			}
			if (action.equals(StreamPlayerService.BROADCAST_PAUSED)) {
				mPullView.getRefreshableView().loadUrl("javascript:refreshPlayer(false)");
			} else if (action.equals(StreamPlayerService.BROADCAST_STOPPED)) {
				mPullView.getRefreshableView().loadUrl("javascript:refreshPlayer(false)");
			}
		}
	};

	private BroadcastReceiver bookmarkReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent i) {
			// Rechecks the stored state rather than the broadcast's action, so the icon matches
			// whatever was just changed.
			if (bks.isBookmarked(mStory.getId()))
				buttonBookmark.setImageResource(R.drawable.detail_toolbar_unbookmark);
			else
				buttonBookmark.setImageResource(R.drawable.detail_toolbar_bookmark);
		}
	};

	private class StoryWebViewClient extends WebViewClient {

		/**
		 * Always returns true, so the WebView never navigates by itself and every link is handled
		 * here.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();

			if ("apm".equals(scheme)) {
				AudioController audio = ((StoryFragmentCallbacks) getActivity()).getAudioController();
				if (audio == null) return true; // discard link if API not available

				String host = uri.getHost();
				if ("play".equals(host)) {
					State state = audio.getState();
					PlayerItem item = audio.getPlaying();
					// Play resumes only when the paused item is this story; in any other case,
					// including a different paused story, it starts this story.
					if (state == State.Paused && item.getId() == mStory.getId()) {
						audio.resume();
					} else {
						audio.play(mStory);
					}
				} else if ("pause".equals(host)) {
					audio.pause();
				} else if ("seek".equals(host)) {
					try {
						double time = Double.parseDouble(uri.getPathSegments().get(0));
						audio.seek(time);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if ("gallery".equals(scheme)) {
				Intent i = new Intent(getActivity(), GalleryActivity.class);
				// The gallery list is copied into an ArrayList to pass it as an extra.
				i.putExtra(GalleryActivity.EXTRA_MEDIA_ARRAYLIST, new ArrayList<Story.Media>(mStory.getGalleryMedia()));
				startActivity(i);
			} else {
				// Other links open in another app; if the YouTube app is among the handlers it is
				// chosen directly, and a failed start shows a toast instead of crashing.
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				List<ResolveInfo> ris = getActivity().getPackageManager().queryIntentActivities(i, 0);
				for (ResolveInfo ri : ris) {
					if (YOUTUBE_PACKAGE.equals(ri.activityInfo.applicationInfo.packageName)) {
						ComponentName cn =
								new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
						i.setComponent(cn);
						break;
					}
				}
				// else: the system picks a handler for the link
				try {
					startActivity(i);
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Couldn't open link", Toast.LENGTH_SHORT).show();
				}
			}

			return true;
		}
	}

}
