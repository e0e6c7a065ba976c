/*
 * Shows one feed as a pull-to-refresh list of stories, with an optional banner ad and per-story
 * audio and bookmark state. The feed comes from the ARG_FEED argument. onStart and each pull call
 * loadFeed, which shows a loading view and asks Api.getFeed for stories. callback then fills the
 * shared StoryAdapter and mCurrentStories and tells the host activity. The host must implement
 * StreamsFragmentCallbacks, which supplies the audio controller, receives story selections and
 * sets the tab. onMediaBroadcast applies the player broadcasts it is handed, and bookmark
 * broadcasts are heard only between onResume and onPause.
 */
package org.ralnevan.mpr.common.stories;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.ralnevan.mpr.common.MainActivity;
import org.ralnevan.mpr.common.NavigationFragment;
import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.api.Api;
import org.ralnevan.mpr.common.api.Feed;
import org.ralnevan.mpr.common.api.Story;
import org.ralnevan.mpr.common.audio.AudioController;
import org.ralnevan.mpr.common.audio.PlayerItem;
import org.ralnevan.mpr.common.audio.StreamPlayerService;
import org.ralnevan.mpr.common.view.SwipeListViewTouchListener;

public class StoriesFragment extends ListFragment
        implements Api.Callback<List<Story>>, OnRefreshListener<ListView>, OnScrollListener {

    /**
     * Argument key for the Feed to show; loadFeed, run from onStart, reads that feed's title and
     * URL, so the argument must be present.
     */
    public static final String ARG_FEED = "arg.feed";

    /**
     * Contract the host activity must meet; onAttach refuses any other activity, so every cast of
     * getActivity() to this type relies on it.
     */
    public static interface StreamsFragmentCallbacks {

        AudioController getAudioController();

        /**
         * selectionChange is true for a tap on a row and false when a finished load only reports
         * the stored index again.
         */
        void onStorySelected(List<Story> currentStories, int index, boolean selectionChange);

        void setTab(MainActivity.Tab tab);
    }

    private android.view.ViewPropertyAnimator adAnimator;
    private FrameLayout adLayout;
    private AdView adView;
    private StoryAdapter mAdapter;
    private View mEmptyLoading;
    private View mEmptyText;
    /**
     * Stories from the last load, in list order; mCurrentIndex indexes into this list, and both
     * survive recreation through the saved instance state.
     */
    private ArrayList<Story> mCurrentStories = new ArrayList<Story>(25);

    private int mCurrentIndex = 0;

    private Feed mFeed = null;

    private ImageView mImageTitle;

    private PullToRefreshListView mPullList;

    private SwipeListViewTouchListener mSwipeTouchListner;

    private TextView mTextTitle;

    public Feed getFeed() {
        return mFeed;
    }

    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Fails at once with an unchecked exception if the activity does not implement
        // StreamsFragmentCallbacks.
        if (!(activity instanceof StreamsFragmentCallbacks)) {
            throw new RuntimeException();
        }
    }

    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        View re = inflater.inflate(R.layout.fragment_stories, container, false);

        mPullList = (PullToRefreshListView) re.findViewById(R.id.list_pull);
        mPullList.setOnRefreshListener(this);
        mPullList.setFriction(4.0F);
        // Single choice lets indicateStorySelected keep exactly one row checked.
        mPullList.getRefreshableView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);


        // Pads the end of the list by the action bar height; passing false keeps the spacer from
        // being selectable.
        View spacer = new View(container.getContext());
        spacer.setMinimumHeight((int) getResources().getDimension(R.dimen.actionbar_height));
        mPullList.getRefreshableView().addFooterView(spacer, null, false);

        // The adapter is created once per view; loadFeed detaches it while a load runs and
        // callback attaches it again.
        mAdapter = new StoryAdapter(getActivity(), true);
        setListAdapter(mAdapter);

        return re;
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setDrawSelectorOnTop(true);

        // The later setOnScrollListener call below replaces this one with the swipe listener's
        // scroll listener, which is built around this fragment.
        mPullList.setOnScrollListener(this);

        mTextTitle = (TextView) view.findViewById(R.id.text_title);
        mImageTitle = (ImageView) view.findViewById(R.id.image_title);
        mEmptyText = view.findViewById(R.id.empty_text);
        mEmptyLoading = view.findViewById(R.id.empty_loading);



        adLayout = (FrameLayout) view.findViewById(R.id.ad_container);

        // After recreation the saved stories and index come back before any load, and the row for
        // the saved index is checked again.
        if (savedInstanceState != null) {
            mCurrentIndex = savedInstanceState.getInt("curIndex", 0);
            mCurrentStories.addAll((ArrayList<Story>) savedInstanceState.getSerializable("curStories"));
            indicateStorySelected(mCurrentIndex);
        }

        ListView swipeListView = getListView();
        int swipeWidth = getResources().getDimensionPixelSize(R.dimen.swipe_reveal_width);
        // Swipes uncover the back layer behind the front layer by swipeWidth pixels; the adapter
        // gets the same listener so a bookmark tap can close the open row.
        mSwipeTouchListner = new SwipeListViewTouchListener(swipeListView, swipeWidth, R.id.front, R.id.back);
        swipeListView.setOnTouchListener(mSwipeTouchListner);
        mAdapter.setSwipeListener(mSwipeTouchListner);
        mPullList.setOnScrollListener(mSwipeTouchListner.makeScrollListener(this));

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_FEED)) {
            mFeed = (Feed) args.getSerializable(ARG_FEED);
            mPullList.setRefreshing();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment reloads the feed; false marks the
        // load as not asked for by the user.
        loadFeed(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curIndex", mCurrentIndex);
        // The list is written as an ArrayList so getSerializable can read it back in
        // onViewCreated; each Story must be serializable at save time.
        outState.putSerializable("curStories", mCurrentStories);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // List positions run one ahead of story indexes, as the index + 1 in indicateStorySelected
        // shows: tapping position 3 selects story 2.
        mCurrentIndex = position - 1;
        ((StreamsFragmentCallbacks) getActivity()).onStorySelected(mCurrentStories, mCurrentIndex, true);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull always reloads with fromUser true.
        loadFeed(true);
    }

    /**
     * Clears the checked row and sets the title: the image for the default phone or tablet feed,
     * the text otherwise. Then it shows the loading view, starts the request and detaches the
     * adapter until callback attaches it again.
     */
    private void loadFeed(boolean fromUser) {
        getListView().clearChoices();
        Feed feed = mFeed;
        mTextTitle.setText(feed.getTitle());
        if (feed.isDefaultPhone() || feed.isDefaultTablet()) {
            mTextTitle.setVisibility(View.GONE);
            mImageTitle.setVisibility(View.VISIBLE);
        } else {
            mTextTitle.setVisibility(View.VISIBLE);
            mImageTitle.setVisibility(View.GONE);
        }
        mEmptyText.setVisibility(View.GONE);
        mEmptyLoading.setVisibility(View.VISIBLE);
        Api.getFeed(getActivity(), feed.getUrl(), fromUser, this);
        setListAdapter(null);
    }

    /**
     * Shows a bottom-centred banner only when an ad unit id is stored in preferences and the feed
     * is a default one. The AdView is built once and reused. For any other feed, or with no unit,
     * an existing banner is paused, destroyed and removed.
     */
    public void loadAd(Feed feed) {
        String unit = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(NavigationFragment.PREF_AD_UNIT_HOME, null);

        if (unit != null && (feed.isDefaultPhone() || feed.isDefaultTablet())) {
            if (adView == null) {
                adView = new AdView(getActivity());
                adView.setBackgroundColor(0);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(unit);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                adLayout.addView(adView, params);
            }
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        } else if (adView != null) {
            adView.pause();
            adView.destroy();
            adLayout.removeView(adView);
            adView = null;
        }
    }
    
    /**
     * Last scroll state the ad reacted to; 0 equals SCROLL_STATE_IDLE, so the first movement hides
     * the ad.
     */
    private int currScrollState = 0;
    @Override
    public void onScrollStateChanged(AbsListView absListView, int state) {
        // Flinging is treated like touch scrolling so the ad only reacts to idle vs. moving
        if (state == OnScrollListener.SCROLL_STATE_FLING) {
            state = OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
        }

        // Only a change between idle and moving animates, and only while a banner exists.
        if (currScrollState != state && adView != null) {
            if (adAnimator != null) {
                adAnimator = null;
            }

            // Idle: the ad slides back to its place over 150 ms after a 1000 ms delay. Moving: it
            // slides down by its own height over 100 ms at once, so a 50 px banner ends 50 px
            // lower.
            if (state == OnScrollListener.SCROLL_STATE_IDLE) {
                adAnimator = adView.animate().translationY(0).setDuration(150).setStartDelay(1000);
                adAnimator.start();
            } else {
                adView.setTranslationY(0);
                adAnimator = adView.animate().translationY(adView.getHeight()).setDuration(100).setStartDelay(0);
                adAnimator.start();
            }

            currScrollState = state;
        }
        
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Checks the list row for a story index; index 0 checks row 1.
     */
    public void indicateStorySelected(int index) {
        getListView().clearChoices();
        getListView().setItemChecked(index + 1, true);
    }

    /**
     * Runs when Api.getFeed finishes; on an error with no results the empty text shows and the
     * stack trace is only printed.
     */
    @Override
    public void callback(List<Story> results, Throwable error) {
        mEmptyText.setVisibility(View.GONE);
        mEmptyLoading.setVisibility(View.GONE);
        mPullList.onRefreshComplete();
        mCurrentStories.clear();
        // Reattached before a story is selected, since setting an adapter clears the checked row.
        setListAdapter(mAdapter);
        // A null or empty result, or a fragment no longer attached to an activity, takes the empty
        // branch.
        if (results != null && !results.isEmpty() && getActivity() != null) {
            mAdapter.set(results);
            mAdapter.setSwipeListener(mSwipeTouchListner);
            // If the controller holds a Story, its row shows PLAYING or PAUSED at once instead of
            // waiting for the next player broadcast.
            AudioController controller =
                    ((StreamsFragmentCallbacks) getActivity()).getAudioController();
            if (controller != null) {
                PlayerItem item = controller.getPlaying();
                if (item != null && item instanceof Story) {
                    mAdapter.setStateForStory(item.getId(),
                            controller.isPlaying() ?
                                    StoryAdapter.AudioState.PLAYING : StoryAdapter.AudioState.PAUSED);
                }
            }
            // mCurrentIndex is kept from before the load, and the host gets it with
            // selectionChange false.
            mCurrentStories.addAll(results);
            ((StreamsFragmentCallbacks) getActivity()).onStorySelected(mCurrentStories, mCurrentIndex, false);
        } else {
            // The rows go too, so none is left standing for a story no longer in the list.
            mAdapter.clear();
            mEmptyText.setVisibility(View.VISIBLE);
        }
        
        if (error != null) {
            error.printStackTrace();
        }
    }

	@Override
    public void onResume() {
        super.onResume();
        ((StreamsFragmentCallbacks) getActivity()).setTab(MainActivity.Tab.Headlines);
        if (adView != null) {
            adView.resume();
        }

        // Listens for bookmark changes only while resumed; onPause unregisters the same receiver,
        // so each resume registers it once.
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.ralnevan.mpr.common.broadcast.BOOKMARK_ADDED");
        filter.addAction("org.ralnevan.mpr.common.broadcast.BOOKMARK_REMOVED");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(bookmarkReciver, filter);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(bookmarkReciver);
    }

    @Override
    public void onDestroyView() {
        // The banner goes with the view it sits in; a new view gets a new one from loadAd.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroyView();
    }

    /**
     * Maps a player broadcast's action to an audio state for the story in its extra: any action
     * other than playing, paused or loading gives NORMAL, and a missing id extra gives -1.
     * setStateForStory resets the other listed stories, and nothing happens before the adapter
     * exists.
     */
    public void onMediaBroadcast(Intent intent) {

        if (mAdapter != null) {
            // String.valueOf turns a null action into the text "null", so equals can be called
            // safely.
            String action = String.valueOf(intent.getAction());
            if (action.equals(StreamPlayerService.BROADCAST_PLAYING)) {
                mAdapter.setStateForStory(intent.getIntExtra(StreamPlayerService.EXTRA_STORY_ID, -1),
                        StoryAdapter.AudioState.PLAYING);
            } else if (action.equals(StreamPlayerService.BROADCAST_PAUSED)) {
                mAdapter.setStateForStory(intent.getIntExtra(StreamPlayerService.EXTRA_STORY_ID, -1),
                        StoryAdapter.AudioState.PAUSED);
            } else if (action.equals(StreamPlayerService.BROADCAST_LOADING)) {
                mAdapter.setStateForStory(intent.getIntExtra(StreamPlayerService.EXTRA_STORY_ID, -1),
                        StoryAdapter.AudioState.LOADING);
            } else {
                mAdapter.setStateForStory(intent.getIntExtra(StreamPlayerService.EXTRA_STORY_ID, -1),
                        StoryAdapter.AudioState.NORMAL);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws the rows so bookmark indicators, reveal colours and reveal icons follow the stored
     * bookmarks.
     */
    private BroadcastReceiver bookmarkReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
        }
    };
}
