package org.ralnevan.mpr.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;

import org.ralnevan.mpr.common.R;

public class SwipeListViewTouchListener implements View.OnTouchListener {

    /**
     * Animation and touch constants used to tell the difference between taps, scrolls, and swipes.
     */
    private final int animationDuration;
    private final int revealWidth;
    private final int slop;
    private final int swipeThreshold;

    /**
     * ListView to be referenced to for handling swipes.
     */
    private final ListView listView;

    /**
     * View references used for animations.
     */
    private View frameLayout;
    private View topView;
    private View rightActionView;

    /**
     * State of the current touch gesture.
     */
    private float startY;
    private float startX;
    private int downPosition;

    private float startTransX;

    private boolean waitTillStop;
    private boolean isSwiping;
    private boolean isScrolling;
    private boolean canAnimate;

    /**
     * Android IDs.
     */
    private final int idFront;
    private final int idBack;

    /**
     * Stores a WeakReference to the front View that was last animated,
     * and clears it when that View is closed.
     */
    private WeakReference<View> openView;

    // Maximum angle from the horizontal at which a movement still counts as a swipe.
    private static final double SWIPE_ANGLE_RADIANS = 0.349;

    /**
     * Constructor to initialize TouchListener.
     *
     * @param listView       ListView
     * @param revealWidth    int representation of width of hidden view, used for animations.
     * @param idFront        is used to determine which animation view is at the front.
     * @param idBack         is used to determine which animation view is at the back.
     */
    public SwipeListViewTouchListener(ListView listView, int revealWidth, int idFront, int idBack) {
        startTransX = 0;
        canAnimate = true;
        openView = null;

        this.listView = listView;
        slop = ViewConfiguration.get(this.listView.getContext()).getScaledTouchSlop();
        animationDuration = 250;
        this.revealWidth = revealWidth;
        // Release point that decides open or closed, half the reveal width to the left using
        // integer division; a revealWidth of 200 gives -100.
        swipeThreshold = -revealWidth / 2;
        this.idFront = idFront;
        this.idBack = idBack;
    }

    /**
     * Wraps the given OnScrollListener so that the scrolling state is tracked
     * before the events are passed on.
     * @param onScrollListener listener to forward scroll events to, may be null
     * @return OnScrollListener
     */
    public AbsListView.OnScrollListener makeScrollListener(final AbsListView.OnScrollListener onScrollListener) {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ||
                        scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    setIsScrolling(true);
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Once scrolling stops, the stale down position is dropped so a later move
                    // cannot resume an old gesture.
                    downPosition = ListView.INVALID_POSITION;
                    setIsScrolling(false);
                }
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        };
    }

    /**
     * Records the scrolling state and closes any open View when scrolling starts.
     */
    public void setIsScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
        // Starting a scroll closes any open row.
        if (this.isScrolling && openView != null && openView.get() != null) {
            closeOpenView();
        }
    }

    /**
     * Close the hidden layer from View.
     */
    public void closeOpenView() {
        if (openView != null) {
            final View currentOpenView = openView.get();
            // The reference is cleared before closing, so no open view is recorded once the close
            // animation starts.
            openView.clear();
            openView = null;
            if (currentOpenView != null) {
                closeView(currentOpenView);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = false;
        switch (motionEvent.getActionMasked()) {
            // User initializes the touch event.
            case MotionEvent.ACTION_DOWN: {
                handled = onDownEvent(motionEvent);
                break;
            }
            // User ends the touch event.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                handled = onUpEvent(motionEvent);
                break;
            }
            // Handles Motion Events after a down touch and before an up touch.
            case MotionEvent.ACTION_MOVE: {
                handled = onMoveEvent(motionEvent);
                break;
            }
        }
        return handled;
    }

    private boolean onDownEvent(MotionEvent motionEvent) {
        if (isScrolling) {
            return false;
        }

        if (!canAnimate) {
            // While a snap animation runs, the whole gesture is ignored; the next up or cancel
            // clears this flag.
            waitTillStop = true;
            return false;
        }

        /**
         * Get the animated layout.
         */
        final Rect rect = new Rect();
        final int childCount = listView.getChildCount();

        final int[] listViewCoordinates = new int[2];
        listView.getLocationOnScreen(listViewCoordinates);

        // Raw screen coordinates are shifted into the list's frame because child hit rects are
        // relative to the list.
        final int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
        final int y = (int) motionEvent.getRawY() - listViewCoordinates[1];

        View downView = null;
        for (int i = 0; i < childCount; i++) {
            final View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                downView = child;
                break;
            }
        }

        if (downView == null) {
            return false;
        }

        /**
         * Set up our animation variables.
         */
        startX = motionEvent.getRawX();
        startY = motionEvent.getRawY();

        downPosition = listView.getPositionForView(downView);
        // Header and footer rows cannot be swiped; the invalid position makes later moves and the
        // release ignore this gesture.
        if (listView.getAdapter().getItemViewType(downPosition) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
            downPosition = ListView.INVALID_POSITION;
            return false;
        }

        frameLayout = downView;

        topView = frameLayout.findViewById(idFront);
        if (topView == null) {
            throw new IllegalArgumentException("Need to provide a top View with idFront");
        }

        rightActionView = frameLayout.findViewById(idBack);
        if (rightActionView == null) {
            throw new IllegalArgumentException("Need to provide a right action View with idBack");
        }

        startTransX = topView.getTranslationX();
        // The back view shows only when the front is already shifted left.
        rightActionView.setVisibility(startTransX < 0 ? View.VISIBLE : View.INVISIBLE);
        topView.setBackgroundResource(R.drawable.activated_story_background_white);

        // Currently handling an open view.
        if (openView != null) {
            final View currentAnimateView = openView.get();
            // Touching a different row closes the open one; the touch is still passed on to the
            // list.
            if (!topView.equals(currentAnimateView)) {
                closeOpenView();
            }
            return false;
        }

        // Down is never consumed, so the ListView keeps getting the gesture for clicks and
        // scrolling until a swipe starts.
        return false;
    }

    private boolean onMoveEvent(MotionEvent motionEvent) {
        if (isScrolling) {
            return false;
        }

        // We have no down touch so we cannot handle any movement animations.
        if (waitTillStop || downPosition == ListView.INVALID_POSITION || topView == null) {
            return false;
        }

        final float deltaX = motionEvent.getRawX() - startX;
        final float deltaY = motionEvent.getRawY() - startY;

        boolean handled = false;
        // Movement under the touch slop is treated as a tap, not a swipe.
        if (Math.abs(deltaX) > slop) {
            // Both deltas are made positive, so the angle lies between 0 and pi/2 and only
            // closeness to horizontal counts; 0.349 radians is about 20 degrees.
            final double radianAngle = Math.atan2(Math.abs(deltaY), Math.abs(deltaX));

            // If we are not yet swiping, but are working in a correct angle, we can set isSwiping to true.
            if (!isSwiping && (radianAngle < SWIPE_ANGLE_RADIANS)) {
                final float currentTransX = topView.getTranslationX();

                // An opened view being swiped right to close it.
                if ((currentTransX < 0) && (deltaX > 0)) {
                    isSwiping = true;
                } else if (deltaX < 0) {

                    // Any left swipe and we are ready to animate.
                    isSwiping = true;
                }
            }

            // We are in a swiping event.
            if (isSwiping) {

                // Cancel the ListView's own handling of this gesture so it does not scroll while swiping.
                listView.requestDisallowInterceptTouchEvent(true);

                final MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                // The copy keeps the pointer index bits and only swaps the action for
                // ACTION_CANCEL, so the ListView drops its pressed state, pending click and scroll
                // tracking for this gesture while the row follows the finger.
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex()
                        << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                listView.onTouchEvent(cancelEvent);
                cancelEvent.recycle();

                // On the first swipe frame the back view is made visible so it shows behind the
                // moving front.
                if (rightActionView.getVisibility() != View.VISIBLE) {
                    rightActionView.setVisibility(View.VISIBLE);
                    topView.setBackgroundResource(R.drawable.activated_story_background_white);
                }

                if (startTransX >= 0) {
                    // swipe left from un-opened state
                    // set the maximum x-value to be 0
                    topView.setTranslationX(Math.min(deltaX, 0));
                } else {
                    // swipe from opened state
                    topView.setTranslationX(Math.min(startTransX + deltaX, 0));
                }

                handled = true;
            }
        }

        return handled;
    }

    private boolean onUpEvent(MotionEvent motionEvent) {
        if (waitTillStop) {
            waitTillStop = false;
            return false;
        }

        if (downPosition != ListView.INVALID_POSITION  && topView != null) {
            final float transX = topView.getTranslationX();
            // Snap on release: with revealWidth 200, a translation of -80 is above -100 and closes
            // to 0, while -130 opens to -200.
            doSuccessAnimation(transX > swipeThreshold ? 0 : -revealWidth);
        }
        // Gesture state is cleared on every up or cancel, whether or not a swipe happened.
        startX = 0;
        startY = 0;
        isSwiping = false;
        downPosition = ListView.INVALID_POSITION;
        return false;
    }

    private static void closeView( final View animateView) {
        // The "x" property is left edge plus translation, so the end translation equals the target
        // only when the front view's left edge is 0.
        final ObjectAnimator startAnim = ObjectAnimator.ofFloat(animateView, "x", 0);
        startAnim.setDuration(150);
        startAnim.start();
    }

    private void doSuccessAnimation(final float endX) {
        // Blocks new gestures until reset() runs when the animation ends.
        canAnimate = false;

        final ObjectAnimator startAnim = ObjectAnimator.ofFloat(topView, "x", endX);
        startAnim.setDuration(animationDuration);
        startAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                reset();
            }
        });
        startAnim.start();

        openView = new WeakReference<View>(topView);
    }

    private void reset() {
        // The settled translation decides back view visibility and which background the front
        // shows.
        final float endX = topView.getTranslationX();

        rightActionView.setVisibility(endX < 0 ? View.VISIBLE : View.INVISIBLE);
        topView.setBackgroundResource(endX < 0 ? R.drawable.activated_story_background_white : R.drawable.activated_story_background);
        canAnimate = true;
    }
}
