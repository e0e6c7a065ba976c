/*
 * Shows the saved bookmarks as a swipeable list, plays one or all of them, and deletes them
 * through a multi-select action mode. onResume creates the Bookmarks store and loads it through
 * reloadBookmarks, which also restores the playing or paused mark from the audio controller. A
 * local broadcast receiver is registered in onResume and removed in onPause, and it reloads on
 * each bookmark add or remove. BookmarkActionModeCallbacks swaps the list's click handling while
 * delete mode is open and puts it back when the mode ends. The host activity must implement
 * BookmarksFragmentCallbacks, since getActivity() is cast to it.
 */
package org.ralnevan.mpr.common.stories;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import org.ralnevan.mpr.common.MainActivity;
import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.api.Bookmarks;
import org.ralnevan.mpr.common.api.Story;
import org.ralnevan.mpr.common.audio.AudioController;
import org.ralnevan.mpr.common.audio.PlayerItem;
import org.ralnevan.mpr.common.audio.StreamPlayerService;
import org.ralnevan.mpr.common.view.DynamicListView;
import org.ralnevan.mpr.common.view.SwipeListViewTouchListener;

public class BookmarksFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Contract the host activity fulfils; each cast of getActivity() to it throws
     * ClassCastException if the activity does not implement it.
     */
    public interface BookmarksFragmentCallbacks {
        public void onStorySelected(List<Story> stories, int position, boolean play);

        public AudioController getAudioController();

        public void setTab(MainActivity.Tab tab);

        boolean isStoryInMain();
    }
    /**
     * Row adapter; it is null until onViewCreated, which is why onMediaBroadcast checks it before
     * use.
     */
    private StoryAdapter mAdapter;
    /**
     * Kept in a field so onDestroyActionMode can reattach the same swipe listener after delete
     * mode.
     */
    private SwipeListViewTouchListener mSwipeTouchListner;
    /**
     * The list last read from mBookmarks; the same object is handed to the adapter, to playback
     * and to onStorySelected.
     */
    private List<Story> mCurrentStories;
    /**
     * Created anew in each onResume, so reloads and deletes only work after the fragment has
     * resumed once.
     */
    private Bookmarks mBookmarks;
    private int mCurrentIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new StoryAdapter(getActivity(), false);
        setListAdapter(mAdapter);

        getListView().setDrawSelectorOnTop(true);

        View buttonPlayAll = view.findViewById(R.id.button_playall);
        buttonPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickPlayAll();
            }
        });

        // The layout's list view must be a DynamicListView, or this cast fails.
        DynamicListView swipeListView = (DynamicListView) getListView();
        // The swipe listener gets the reveal width in pixels and the ids of the front and back
        // views within each row.
        int swipeWidth = getResources().getDimensionPixelSize(R.dimen.swipe_reveal_width);
        mSwipeTouchListner = new SwipeListViewTouchListener(swipeListView, swipeWidth, R.id.front, R.id.back);
        swipeListView.setOnTouchListener(mSwipeTouchListner);
        // The same listener object serves touch events, the adapter and scrolling.
        mAdapter.setSwipeListener(mSwipeTouchListner);
        swipeListView.setOnScrollListener(mSwipeTouchListner.makeScrollListener(null));
        // Multiple modal mode lets checking a row start the action mode handled by
        // BookmarkActionModeCallbacks.
        swipeListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        swipeListView.setMultiChoiceModeListener(new BookmarkActionModeCallbacks(swipeListView));
        swipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A long press starts delete mode itself with a fresh callbacks object, then
                // checks only the pressed row; returning true consumes the press.
                view.startActionMode(new BookmarkActionModeCallbacks((DynamicListView) getListView()));
                indicateStorySelected(i);
                return true;
            }
        });
    }

    private void onClickPlayAll() {
        AudioController controller = ((BookmarksFragmentCallbacks) getActivity()).getAudioController();
        // Plays the whole list from its first story. mCurrentStories is filled by reloadBookmarks,
        // which first runs from onResume. Before the player service is bound nothing plays.
        if (controller != null)
            controller.play(mCurrentStories, 0);
    }

    /**
     * getCheckedItemIds returns adapter ids, narrowed here to int for removeBookmark; ListView
     * returns an empty array when the adapter lacks stable ids, and then nothing is removed. A
     * single reload follows the loop.
     */
    private void onDeleteClicked() {
        long[] ids = getListView().getCheckedItemIds();
        for (long id : ids) {
            mBookmarks.removeBookmark((int) id);
        }
        reloadBookmarks();
    }

    /**
     * Clears the whole store whether or not rows are checked, then reloads so the list empties.
     */
    private void onDeleteAllClicked() {
        mBookmarks.clearBookmarks();
        reloadBookmarks();
    }

    /**
     * Passes the whole current list with the tapped position, and play set to true, to the host.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        mCurrentIndex = i;

        ((BookmarksFragmentCallbacks) getActivity()).onStorySelected(mCurrentStories, i, true);
    }

    /**
     * ListFragment routes taps here through its own listener; forwarding keeps onItemClick as the
     * single place that plays a row, whether or not action mode has replaced the list's listener.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        onItemClick(l, v, position, id);
    }

    /**
     * Handles delete mode: while it is open, swapping is enabled on both list and adapter, taps
     * only toggle checks because this object's onItemClick is empty, and the Delete title tracks
     * the checked count.
     */
    private class BookmarkActionModeCallbacks implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
        DynamicListView swipeListView;
        private MenuItem delete;

        public BookmarkActionModeCallbacks(DynamicListView swipeListView) {
            this.swipeListView = swipeListView;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.bookmark_delete, menu);
            delete = menu.findItem(R.id.action_delete);
            // The title shows the checked count, e.g. "Delete (2)" with two rows checked; delete
            // is kept so later check changes can update it.
            delete.setTitle(String.format("Delete (%d)", getListView().getCheckedItemCount()));
            swipeListView.setSwapEnabled(true);
            mAdapter.setSwapEnabled(true);
            swipeListView.setOnItemClickListener(this);
            swipeListView.setOnItemSelectedListener(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    onDeleteClicked();
                    break;
                case R.id.action_delete_all:
                    onDeleteAllClicked();
                    break;
                default:
                    break;
            }
            // Every item, including unknown ones, ends the mode, which runs onDestroyActionMode
            // and restores normal list behaviour.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes each change made in onCreateActionMode: swapping off, the fragment's own
            // click listener back, no selection listener, and all checks cleared; delete is nulled
            // since the menu is gone.
            swipeListView.setSwapEnabled(false);
            mAdapter.setSwapEnabled(false);
            // The swipe touch listener is attached again so rows swipe after delete mode.
            swipeListView.setOnTouchListener(mSwipeTouchListner);
            swipeListView.setOnItemClickListener(BookmarksFragment.this);
            swipeListView.setOnItemSelectedListener(null);
            swipeListView.clearChoices();
            delete = null;
        }

        /**
         * Empty, so a tap in delete mode only toggles the row's check instead of playing the
         * story.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        }

        /**
         * The list calls it on each check change; the selection callbacks also call it, passing -1
         * when nothing is selected.
         */
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Only the checked count is read, so mode, position and id may be null or -1 as the
            // selection callbacks pass them.
            delete.setTitle(String.format("Delete (%d)", getListView().getCheckedItemCount()));
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            onItemCheckedStateChanged(null, i, l, true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            onItemCheckedStateChanged(null, -1, -1, true);
        }
    }

    /**
     * Checks at most one row: all choices are cleared first, so an earlier check does not stay
     * when another story is shown.
     */
    public void indicateStorySelected(int i) {
        getListView().clearChoices();
        // -1 (story opened in its own activity) only clears: checking it would start delete mode.
        if (i >= 0)
            getListView().setItemChecked(i, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BookmarksFragmentCallbacks) getActivity()).setTab(MainActivity.Tab.Bookmarks);
        // A fresh store and a reload on each resume make the list reflect changes made while
        // paused, when the receiver was not registered.
        mBookmarks = new Bookmarks(getActivity());
        reloadBookmarks();

        // Both actions lead to a full reload; registration is undone in onPause, so broadcasts
        // sent while paused are missed and covered by the reload above.
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.ralnevan.mpr.common.broadcast.BOOKMARK_ADDED");
        filter.addAction("org.ralnevan.mpr.common.broadcast.BOOKMARK_REMOVED");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(bookmarkReciver, filter);

        // When no story is shown in the main screen, no row is left highlighted.
        if(!((BookmarksFragmentCallbacks)getActivity()).isStoryInMain()) {
            getListView().clearChoices();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(bookmarkReciver);
    }

    private BroadcastReceiver bookmarkReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadBookmarks();
        }
    };

    /**
     * Reads the list afresh and hands it to the adapter, then marks the controller's current item
     * PLAYING or PAUSED if it is a Story; with no controller or a non-story item, no row is marked
     * here.
     */
    private void reloadBookmarks() {
        mCurrentStories = mBookmarks.getBookmarks();
        mAdapter.set(mCurrentStories);
        AudioController controller = ((BookmarksFragmentCallbacks) getActivity()).getAudioController();
        if (controller != null) {
            PlayerItem item = controller.getPlaying();
            if (item != null && item instanceof Story) {
                mAdapter.setStateForStory(item.getId(), controller.isPlaying() ? StoryAdapter.AudioState.PLAYING : StoryAdapter.AudioState.PAUSED);
            }
        }
    }

    /**
     * Maps each player broadcast to a row state for the story id in EXTRA_STORY_ID, which defaults
     * to -1 when missing, then redraws the list. Before onViewCreated the adapter is null and the
     * broadcast is dropped.
     */
    public void onMediaBroadcast(Intent intent) {
        if (mAdapter != null) {
            String action = intent.getAction();
            if(action.equals(StreamPlayerService.BROADCAST_PLAYING))
                mAdapter.setStateForStory(intent.getIntExtra(StreamPlayerService.EXTRA_STORY_ID, -1), StoryAdapter.AudioState.PLAYING);
            if (action.equals(StreamPlayerService.BROADCAST_PAUSED)) {
                mAdapter.setStateForStory(intent.getIntExtra(StreamPlayerService.EXTRA_STORY_ID, -1), StoryAdapter.AudioState.PAUSED);
            } else if (action.equals(StreamPlayerService.BROADCAST_STOPPED))
                mAdapter.setStateForStory(intent.getIntExtra(StreamPlayerService.EXTRA_STORY_ID, -1), StoryAdapter.AudioState.NORMAL);
            else if (action.equals(StreamPlayerService.BROADCAST_LOADING))
                mAdapter.setStateForStory(intent.getIntExtra(StreamPlayerService.EXTRA_STORY_ID, -1), StoryAdapter.AudioState.LOADING);
            mAdapter.notifyDataSetChanged();
        }
    }
}
