/*
 * Lets the owner decide when pull-to-refresh may start by supplying the scroll-up check from
 * outside.
 */
package com.obtevo;

import android.content.Context;
import android.util.AttributeSet;

/**
 * {@link android.support.v4.widget.SwipeRefreshLayout} that asks a {@link ScrollListener}
 * whether its child can scroll up.
 */

public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {
    public SwipeRefreshLayout (Context context) {
        super(context);
    }

    public SwipeRefreshLayout (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp () {
        // scrollListener needs to be assigned before the base layout first calls this check.
        return scrollListener.canChildScrollUp();
    }

    public interface ScrollListener {
         boolean canChildScrollUp ();
    }

    public ScrollListener scrollListener;
}
