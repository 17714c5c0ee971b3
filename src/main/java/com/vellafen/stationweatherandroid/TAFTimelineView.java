package com.vellafen.stationweatherandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obtevo.PausableViewPager;
import com.velritra.TimelineView;

/**********************************************************************************************************
 * TAFTimelineView inherits TimelineView so that we can pause the ViewPager when a horizontal scroll event is detected on the TimelineView
**********************************************************************************************************/
public class TAFTimelineView extends TimelineView {
	
	public TAFTimelineView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	// we override forwardTouch so that we can pause the ViewPager while the TimelineView is being touched
	@Override
	public void forwardTouch(View v, MotionEvent ev) {
		super.forwardTouch(v, ev);

		// Compares the unmasked action, so only the plain down, up and cancel codes toggle the
		// pager; every other action leaves its state unchanged.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			PausableViewPager.getInstance().setSwipeable(false);
			
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:                		
			PausableViewPager.getInstance().setSwipeable(true);
			
			break;
		}
	}
	
	// we override onInterceptTouchEvent so we can disable the PausableViewPager swipe behaviour while the user touches the timeline
	   @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {
	        // Swiping is paused on down and resumed only on up or cancel, so the pager stays
	        // paused for the whole touch on the timeline.
	        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	        	PausableViewPager.getInstance().setSwipeable(false);
	        }
	        else if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
	        	PausableViewPager.getInstance().setSwipeable(true);
	        }

	        // Interception is still decided by TimelineView; this override only toggles the pager
	        // first.
	        return super.onInterceptTouchEvent(ev);
	    }   
}
