package com.velritra;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimelineViewTest implements TimelineView.TimelineViewDataSource, TimelineView.TimelineViewDelegate {
    static final long HOUR = 3600000L;
    static final int WIDTH = 600;

    final Date start = new Date(1700000000000L);
    final Date end = new Date(start.getTime() + 12 * HOUR);
    final List<TLEvent> events = new ArrayList<TLEvent>();
    final List<Date> selectedTimes = new ArrayList<Date>();
    TLEvent touchedEvent;
    int touchedIndex = -1;
    TimelineView timeline;

    @Before
    public void setUp() {
        // 0-6 h and 6-12 h only touch each other; 3-9 h overlaps both.
        events.add(event(0, 6));
        events.add(event(6, 12));
        events.add(event(3, 9));
        timeline = new TimelineView(RuntimeEnvironment.getApplication(), null);
        timeline.dataSource = this;
        timeline.delegate = this;
        timeline.setShowingSelectedTime(true);
        timeline.reloadData();
        timeline.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        timeline.layout(0, 0, WIDTH, timeline.getMeasuredHeight());
    }

    @Test
    public void overlappingPeriodsStackInRowsAndTouchingOnesShareOne() {
        View first = timeline.getChildAt(0), second = timeline.getChildAt(1), overlapping = timeline.getChildAt(2);
        assertEquals(first.getTop(), second.getTop());
        assertTrue(overlapping.getTop() >= first.getBottom());
        assertEquals(WIDTH / 2, first.getRight());
        assertEquals(WIDTH / 2, second.getLeft());
        assertEquals(WIDTH / 4, overlapping.getLeft());
    }

    @Test
    public void draggingBeyondTheEndsKeepsTheSelectedTimeWithinTheValidity() {
        touch(MotionEvent.ACTION_DOWN, WIDTH / 2);
        touch(MotionEvent.ACTION_MOVE, WIDTH / 4);
        assertEquals(start.getTime() + 3 * HOUR, timeline.getSelectedTime().getTime());

        touch(MotionEvent.ACTION_MOVE, -200);
        assertEquals(start, timeline.getSelectedTime());
        touch(MotionEvent.ACTION_MOVE, WIDTH + 200);
        touch(MotionEvent.ACTION_UP, WIDTH + 200);
        assertEquals(end, timeline.getSelectedTime());
        assertEquals(end, selectedTimes.get(selectedTimes.size() - 1));
        assertTrue(selectedTimes.contains(start));
    }

    @Test
    public void tappingABoxReportsItsEventAndIndex() {
        ((TLEventView) timeline.getChildAt(2)).colorView.performClick();
        assertSame(events.get(2), touchedEvent);
        assertEquals(2, touchedIndex);
    }

    private TLEvent event(int fromHour, int toHour) {
        return new TLEvent("E" + fromHour, "", new Date(start.getTime() + fromHour * HOUR),
                new Date(start.getTime() + toHour * HOUR), TLEvent.TLEventPosition.TL_EVENT_POSITION_ABOVE_TIMELNE);
    }

    private void touch(int action, float x) {
        MotionEvent ev = MotionEvent.obtain(0, 0, action, x, 5, 0);
        timeline.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Override public Date startDateForTimeline(TimelineView timelineView) { return start; }
    @Override public Date endDateForTimeline(TimelineView timelineView) { return end; }
    @Override public int numberOfEventsForTimeline(TimelineView timelineView) { return events.size(); }
    @Override public TLEvent timelineEventForIndex(TimelineView timelineView, int index) { return events.get(index); }
    @Override public SimpleDateFormat subMarkerFormatterForTimeline(TimelineView timelineView) { return null; }
    @Override public int priorityForEventWithIndex(TimelineView timelineView, int index) { return 1; }
    @Override public int timelineColorForEventWithIndex(TimelineView timelineView, int index) { return Color.YELLOW; }
    @Override public String timeZoneForDateFormatter(TimelineView timelineView) { return "UTC"; }
    @Override public void timelineDidSelectTime(TimelineView timelineView, Date time) { selectedTimes.add(time); }

    @Override
    public void timelineDidTouchEvent(TimelineView timelineView, TLEvent event, int index) {
        touchedEvent = event;
        touchedIndex = index;
    }
}
