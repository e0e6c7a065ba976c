// Stand-in for the sliding-menu library, which no registry serves here.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds two children from XML: child 0 is the menu, child 1 the content. The menu starts hidden
 * and, when shown, is drawn over the content.
 */
public class SlidingMenu extends FrameLayout {
    private View mMenu;
    private View mContent;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMenu = getChildAt(0);
        mContent = getChildAt(1);
        // A raised menu draws and takes touches above the content while keeping its child index.
        mMenu.setTranslationZ(1);
        mMenu.setVisibility(View.GONE);
    }

    public void toggle(boolean animate) {
        mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void showContent(boolean animate) {
        mMenu.setVisibility(View.GONE);
    }

    public View getContent() {
        return mContent;
    }
}
