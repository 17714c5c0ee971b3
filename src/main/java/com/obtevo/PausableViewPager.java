package com.obtevo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * {@link ViewPager} whose swiping can be paused, e.g. while a child view handles a horizontal
 * drag. getInstance() gives the most recently created pager.
 */
public class PausableViewPager extends ViewPager {
    private static PausableViewPager instance;

    private boolean swipeable = true;

    public PausableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;
    }

    /**
     * Null until a pager has been created.
     */
    public static PausableViewPager getInstance() {
        return instance;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While paused the touches are left to the children.
        return swipeable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeable && super.onTouchEvent(ev);
    }
}
