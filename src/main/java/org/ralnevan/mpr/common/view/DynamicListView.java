package org.ralnevan.mpr.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging while swapping is enabled. Each time the
 * dragged row is carried over a neighbour, the two are swapped through the adapter's
 * OnSwapCallback. While swapping is disabled it behaves as a plain ListView.
 */
public class DynamicListView extends ListView {

    public interface OnSwapCallback {
        void onSwap(int indexOne, int indexTwo);
    }

    private boolean mSwapEnabled;
    private boolean mDragging;
    private int mDragPosition = INVALID_POSITION;
    private float mDownY;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSwapEnabled(boolean enabled) {
        mSwapEnabled = enabled;
        mDragging = false;
        mDragPosition = INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Also checked here so a drag that starts on a clickable child of a row is taken over.
        if (mSwapEnabled && handleDrag(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSwapEnabled && handleDrag(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns true for the events of a drag, which the list itself then does not see.
     */
    private boolean handleDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragPosition = pointToPosition((int) event.getX(), (int) event.getY());
                mDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDragPosition == INVALID_POSITION) {
                    return false;
                }
                if (!mDragging) {
                    if (Math.abs(event.getY() - mDownY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        return false;
                    }
                    // The drag starts: the list drops its pressed row, pending click and scrolling.
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // Steps one neighbour at a time until the dragged row is under the finger.
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                while (position != INVALID_POSITION && position != mDragPosition) {
                    int next = mDragPosition + (position > mDragPosition ? 1 : -1);
                    if (!swap(mDragPosition, next)) {
                        break;
                    }
                    mDragPosition = next;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = mDragging;
                mDragging = false;
                mDragPosition = INVALID_POSITION;
                return wasDragging;
            default:
                return mDragging;
        }
    }

    /**
     * Swaps two list positions through the adapter, skipping header and footer rows.
     */
    private boolean swap(int from, int to) {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        int one = from - getHeaderViewsCount();
        int two = to - getHeaderViewsCount();
        if (!(adapter instanceof OnSwapCallback)
                || one < 0 || two < 0 || one >= adapter.getCount() || two >= adapter.getCount()) {
            return false;
        }
        ((OnSwapCallback) adapter).onSwap(one, two);
        return true;
    }
}
