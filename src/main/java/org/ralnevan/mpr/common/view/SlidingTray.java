package org.ralnevan.mpr.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The player tray: child 0 is the handle, always shown; child 1 holds the controls, which start
 * hidden and are shown by open() and hidden by close().
 */
public class SlidingTray extends LinearLayout {

    public SlidingTray(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(1).setVisibility(View.GONE);
    }

    public void open() {
        getChildAt(1).setVisibility(View.VISIBLE);
    }

    public void close() {
        getChildAt(1).setVisibility(View.GONE);
    }

    /**
     * A click on the given view opens the controls when they are hidden and closes them otherwise.
     */
    public void setHitView(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getChildAt(1).getVisibility() == View.VISIBLE) {
                    close();
                } else {
                    open();
                }
            }
        });
    }
}
