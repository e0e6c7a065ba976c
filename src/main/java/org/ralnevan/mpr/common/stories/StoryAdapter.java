/*
 * Binds stories to list rows and keeps each row's thumbnail, bookmark controls and audio indicator
 * in step with shared state. The first row uses a larger layout when bigTop is set and that story
 * has a thumbnail; every other row uses the normal layout. Audio state is kept per story id in
 * stateForStory and drawn on the icon recorded in playForStory. That lets setStateForStory update
 * rows on screen directly, while getView redraws recycled ones. A play tap goes through the host
 * activity's AudioController, a bookmark tap through Bookmarks, and DynamicListView reorders items
 * through onSwap.
 */
package org.ralnevan.mpr.common.stories;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.api.Bookmarks;
import org.ralnevan.mpr.common.api.Story;
import org.ralnevan.mpr.common.audio.AudioController;
import org.ralnevan.mpr.common.view.DynamicListView;
import org.ralnevan.mpr.common.view.SwipeListViewTouchListener;

public class StoryAdapter extends ArrayAdapter<Story> implements DynamicListView.OnSwapCallback {

	/**
	 * Both arrays are keyed by story id. getView drops a recycled icon's old id, so each icon is
	 * listed only under the story it shows.
	 */
	private SparseArray<AudioState> stateForStory = new SparseArray<AudioState>();
    private SparseArray<ImageView> playForStory = new SparseArray<ImageView>();

    /**
     * LOADING spins the icon, PLAYING and PAUSED share the now-playing icon, and NORMAL shows the
     * plain audio indicator.
     */
    public enum AudioState {
		NORMAL,
		LOADING,
		PLAYING,
		PAUSED;
	}

	private Bookmarks mBookmarks;

    private int mColorToBookmark;
    private int mColorToUnBookmark;

    private boolean hasBigTopStory = true;

    private LayoutInflater inflater;

    /**
     * When true, the drag handle is shown on rows whose layout has one.
     */
    private boolean mSwapEnabled;
    private SwipeListViewTouchListener mSwipeListener;

    private SharedPreferences prefs;
    
    private int imageWidth;
    private int itemHeight;
    private int bigImageHeight;
    private int screenWidth;

    /**
     * bigTop decides whether row 0 may use the large layout; image sizes are read once here.
     */
    public StoryAdapter(Context context, boolean bigTop) {
        super(context, R.layout.item_story, android.R.id.text1);
        this.inflater = LayoutInflater.from(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        hasBigTopStory = bigTop;
        mBookmarks = new Bookmarks(context);
        mColorToBookmark = context.getResources().getColor(R.color.reveal_to_unbookmark);
        mColorToUnBookmark = context.getResources().getColor(R.color.reveal_to_bookmark);

        imageWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.story_item_image_width);
        itemHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.story_item_height);

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The big image keeps a 4:3 ratio at full screen width: a 1080 px wide screen gives 3240 /
        // 4 = 810 px.
        bigImageHeight = (screenWidth * 3) / 4;
    }

    public void setSwipeListener(SwipeListViewTouchListener swipeListViewTouchListener) {
        mSwipeListener = swipeListViewTouchListener;
    }

    /**
     * Moves item2 to indexOne and item1 to indexTwo. For [A, B, C] and swap(0, 2): removing C
     * gives [A, B], inserting at 0 gives [C, A, B], removing A gives [C, B], and inserting at 2
     * gives [C, B, A]. Automatic notification is off so the list redraws once;
     * notifyDataSetChanged switches it back on.
     */
    @Override
    public void onSwap(int indexOne, int indexTwo) {
        setNotifyOnChange(false);
        Story item1 = getItem(indexOne);
        Story item2 = getItem(indexTwo);

        remove(item2);
        insert(item2, indexOne);
        remove(item1);
        insert(item1, indexTwo);
        notifyDataSetChanged();
    }

    /**
     * Replaces all items with a single redraw, the same way onSwap does.
     */
    public void set(List<Story> objects) {
        setNotifyOnChange(false);
        clear();
        addAll(objects);
        notifyDataSetChanged();
    }

    /**
     * Ids are story ids from getItemId, so a row keeps its id when items move.
     */
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Positions out of range give -1 instead of reaching getItem.
        if (position >= 0 && position < getCount()) {
            return getItem(position).getId();
        } else {
            return -1;
        }
    }

    /**
     * Must match the two values getItemViewType returns, 0 and 1, so a recycled view is only
     * reused for a row with the same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void setSwapEnabled(boolean enabled) {
        mSwapEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Returns 0 only for the first row, with bigTop on and a non-empty thumbnail URL; a first
     * story without a thumbnail uses the normal layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && hasBigTopStory) {
            Story s = getItem(position);
            if (s.getThumbUrl() != null && !s.getThumbUrl().isEmpty()) {
                return 0;
            }
        }
        return 1;
    }

	/**
	 * Copy of the items in list order, handed to the controller for continuous play.
	 */
	public List<Story> getAll() {
		ArrayList<Story> re = new ArrayList<Story>(getCount());
		for (int i = 0; i < getCount(); i++) {
			re.add(getItem(i));
		}
		return re;
	}

    /**
     * Resets every listed story to NORMAL and restores its plain icon, then gives id its state, so
     * among listed stories at most one is loading, playing or paused. The icon for id changes here
     * only if one is recorded for it; otherwise getView draws the state when the row is bound.
     */
    public void setStateForStory(int id, AudioState state) {
        for (int i = 0; i < getCount(); i++) {
            int storyId = getItem(i).getId();
            stateForStory.put(storyId, AudioState.NORMAL);
            ImageView play = playForStory.get(storyId);
            if (play != null) {
                play.setImageResource(R.drawable.indicator_audio);
                cancelAnimatior(play);
            }
        }
        final ImageView play = playForStory.get(id);
        stateForStory.put(id, state);
        if (play != null) {
            cancelAnimatior(play);
            switch (stateForStory.get(id, AudioState.NORMAL)) {
            case LOADING:
                play.setImageResource(R.drawable.grabber_downloading_circle);
                animatePlay(play);
                break;
            case PAUSED:
            case PLAYING:
                play.setImageResource(R.drawable.grabber_nowplaying);
                break;
            default:
                play.setImageResource(R.drawable.indicator_audio);
                break;
            }
        }
    }

    /**
     * The running spin is kept in the icon's tag; ending it and clearing the tag leaves the icon
     * upright and ready for the next state.
     */
    private static void cancelAnimatior(ImageView play) {
        Object tag = play.getTag();
        if (tag instanceof Animator) {
            Animator animator = (Animator) tag;
            animator.end();
        }
        play.setRotation(0);
        play.setTag(null);
    }

    /**
     * Spins the icon one full turn per second, at constant speed and without end, until
     * cancelAnimatior ends it; rotation goes back to 0 on each repeat and at the end.
     */
    private static void animatePlay(final ImageView play) {
        cancelAnimatior(play);
        ObjectAnimator anim = ObjectAnimator.ofFloat(play, "rotation", 0f, 360f);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setDuration(1000);
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                play.setRotation(0);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                play.setRotation(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                play.setRotation(0);
            }
        });
        anim.start();
        play.setTag(anim);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Story item = getItem(position);
        // The layout follows the view type, and recycled views are kept per type, so a convertView
        // passed in already has the right layout.
        int viewType = getItemViewType(position);
        int layoutRes;

        if (viewType == 0) {
            layoutRes = R.layout.item_story_top;
        } else {
            layoutRes = R.layout.item_story;
        }

        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
        }

        final ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
        final View progress = convertView.findViewById(android.R.id.progress);

        if (item.getThumbUrl() == null || item.getThumbUrl().isEmpty()) {
            // A recycled row may still wait for the previous story's image.
            Picasso.with(convertView.getContext()).cancelRequest(icon);
            icon.setImageDrawable(null);
            progress.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.VISIBLE);

            // The top image is requested at screen width by bigImageHeight and other thumbnails at
            // the item image size, then cropped to fill.
            int rWidth;
            if (viewType == 0) {
                rWidth = screenWidth;
            } else {
                rWidth = imageWidth;
            }
            final int rHeight = viewType == 0 ? bigImageHeight : itemHeight;

            Picasso.with(convertView.getContext())
                    .load(item.getThumbUrl())
                    .resize(rWidth, rHeight)
                    .centerCrop()
                    .into(icon, new Callback() {
                        // Both outcomes hide the spinner, so a failed image does not leave it
                        // showing.
                        @Override
                        public void onSuccess() {
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progress.setVisibility(View.GONE);
                        }
                    });
        }

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getDateString());

        // Bookmark state sets the indicator, the back layer's colour and the reveal icon together,
        // so each row offers either the add or the remove action.
        boolean isBookmarked = mBookmarks.isBookmarked(item.getId());
        convertView.findViewById(R.id.bookmark_indicator).setVisibility(isBookmarked ? View.VISIBLE : View.GONE);

        View back = convertView.findViewById(R.id.back);
        back.setBackgroundColor(isBookmarked ? mColorToBookmark : mColorToUnBookmark);
        ImageView backImage = (ImageView) back.findViewById(R.id.back_button);
        backImage.setImageResource(isBookmarked ?
                R.drawable.reveal_unbookmark : R.drawable.reveal_bookmark);
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Dropping the listener keeps repeat taps from toggling twice; the next getView
                // for this row sets a new one.
                v.setOnClickListener(null);

                if (mSwipeListener != null) {
                    mSwipeListener.closeOpenView();
                }

                // After 250 ms the bookmark is toggled by its state at that moment, not its state
                // when the row was bound.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mBookmarks.isBookmarked(item.getId())) {
                            mBookmarks.removeBookmark(item);
                        } else {
                            mBookmarks.addBookmark(item);
                        }
                    }
                }, 250);

            }
        });

        FrameLayout playTarget = (FrameLayout) convertView.findViewById(R.id.play_target);
        playTarget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row's context must be the activity implementing StreamsFragmentCallbacks,
                // which the fragment passes as the adapter's context.
                AudioController controller = ((StoriesFragment.StreamsFragmentCallbacks) v.getContext()).getAudioController();
                // Before the player service is bound there is nothing to play with.
                if (controller == null)
                    return;
                // Playing pauses and paused resumes. Any other state marks the story LOADING and
                // starts it: with continuous play on, the whole list is passed with this position
                // as the start; otherwise only this story is played.
                AudioState audioState = stateForStory.get(item.getId(), AudioState.NORMAL);
                if (audioState == AudioState.PLAYING) {
                    controller.pause();
                } else if (audioState == AudioState.PAUSED) {
                    controller.resume();
                } else {
                    setStateForStory(item.getId(), AudioState.LOADING);
                    boolean playAll = prefs.getBoolean("settings.continuous_play", false);
                    if (playAll) {
                        controller.play(getAll(), position);
                    } else {
                        controller.play(item);
                    }
                }
            }
        });

        boolean hideAudio = item.getAudioUrl() == null || item.getAudioUrl().isEmpty();
        // INVISIBLE keeps the play target's space, so rows without audio line up with the others.
        playTarget.setVisibility(hideAudio ? View.INVISIBLE : View.VISIBLE);
        ImageView playState = (ImageView) playTarget.getChildAt(0);

        int stale = playForStory.indexOfValue(playState);
        if (stale >= 0)
            playForStory.removeAt(stale);
        playForStory.put(item.getId(), playState);
        // Stops any spin left over from the story this recycled icon showed before.
        cancelAnimatior(playState);

        // PAUSED shows the now-playing icon, as in setStateForStory.
        switch (stateForStory.get(item.getId(), AudioState.NORMAL)) {
        case LOADING:
            playState.setImageResource(R.drawable.grabber_downloading_circle);
            animatePlay(playState);
            break;
        case PAUSED:
        case PLAYING:
            playState.setImageResource(R.drawable.grabber_nowplaying);
            break;
        default:
            playState.setImageResource(R.drawable.indicator_audio);
            break;
        }

        View dragger = convertView.findViewById(R.id.dragger);

        // Only layouts that contain a drag handle have one.
        if (dragger != null) {
            dragger.setVisibility(mSwapEnabled ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }
}
