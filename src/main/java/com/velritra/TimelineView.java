package com.velritra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the data source's events between its start and end dates as TLEventViews, stacked in rows
 * where they overlap, above an axis with hour markers in the data source's time zone. A line marks
 * the selected time, which follows a horizontal drag and stays between the start and end dates.
 */
public class TimelineView extends ViewGroup {
    public interface TimelineViewDataSource {
        Date startDateForTimeline(TimelineView timelineView);
        Date endDateForTimeline(TimelineView timelineView);
        int numberOfEventsForTimeline(TimelineView timelineView);
        TLEvent timelineEventForIndex(TimelineView timelineView, int index);
        /**
         * Formats the marker labels; null gives the hour of day ("HH").
         */
        SimpleDateFormat subMarkerFormatterForTimeline(TimelineView timelineView);
        /**
         * Lower priorities are placed first, so they take the upper rows.
         */
        int priorityForEventWithIndex(TimelineView timelineView, int index);
        int timelineColorForEventWithIndex(TimelineView timelineView, int index);
        /**
         * A TimeZone ID such as "UTC", used for the marker labels.
         */
        String timeZoneForDateFormatter(TimelineView timelineView);
    }

    public interface TimelineViewDelegate {
        void timelineDidSelectTime(TimelineView timelineView, Date time);
        void timelineDidTouchEvent(TimelineView timelineView, TLEvent event, int index);
    }

    public TimelineViewDataSource dataSource;
    public TimelineViewDelegate delegate;

    /* Events in data source order, so an event's index is its position here. */
    List<TLEvent> events = new ArrayList<TLEvent>();
    int rowCount = 1;
    Date startDate = new Date();
    Date endDate = startDate;
    Date selectedTime = startDate;
    boolean showingSelectedTime = false;

    float density;
    int rowHeight;
    int rowGap;
    int markerHeight;
    int touchSlop;
    float downX;
    boolean dragging = false;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    TLEvent.TLEventDelegate eventDelegate = new TLEvent.TLEventDelegate() {
        @Override
        public void eventReceivedTap(TLEvent event) {
            if (delegate != null) {
                delegate.timelineDidTouchEvent(TimelineView.this, event, events.indexOf(event));
            }
        }
    };

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw unless told otherwise; the markers are drawn there.
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        rowHeight = Math.round(20 * density);
        rowGap = Math.round(2 * density);
        markerHeight = Math.round(18 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setShowingSelectedTime(boolean showing) {
        showingSelectedTime = showing;
        invalidate();
    }

    public Date getSelectedTime() {
        return selectedTime;
    }

    /**
     * Reads everything again from the data source and rebuilds the event views. The selected time
     * is kept, moved inside the new start and end dates if needed.
     */
    public void reloadData() {
        removeAllViews();
        events.clear();
        rowCount = 1;
        if (dataSource != null) {
            startDate = dataSource.startDateForTimeline(this);
            endDate = dataSource.endDateForTimeline(this);
            int count = dataSource.numberOfEventsForTimeline(this);
            for (int i = 0; i < count; i++) {
                TLEvent event = dataSource.timelineEventForIndex(this, i);
                event.priority = dataSource.priorityForEventWithIndex(this, i);
                event.delegate = eventDelegate;
                // The box fills the event view for either position, since the view is one row.
                event.eventView = new TLEventView(getContext(), rowHeight, rowHeight, event);
                event.eventView.colorView.color = dataSource.timelineColorForEventWithIndex(this, i);
                events.add(event);
                addView(event.eventView);
            }
            stackEvents();
        }
        selectedTime = clampedDate(selectedTime.getTime());
        requestLayout();
        invalidate();
    }

    /**
     * Places the events in priority order (ties in index order), each in the lowest row that no
     * already placed event it overlaps is using. The row goes into viewOverlaps. Events that only
     * touch, e.g. 10-20 and 20-30, share a row.
     */
    void stackEvents() {
        List<TLEvent> sorted = new ArrayList<TLEvent>(events);
        Collections.sort(sorted, new Comparator<TLEvent>() {
            @Override
            public int compare(TLEvent a, TLEvent b) {
                return a.priority - b.priority;
            }
        });
        List<TLEvent> placed = new ArrayList<TLEvent>();
        for (TLEvent event : sorted) {
            List<TLEvent> overlapping = event.overlappingEvents(placed);
            int row = 0;
            while (rowIsUsed(overlapping, row)) {
                row++;
            }
            event.viewOverlaps = row;
            rowCount = Math.max(rowCount, row + 1);
            placed.add(event);
        }
    }

    private boolean rowIsUsed(List<TLEvent> events, int row) {
        for (TLEvent event : events) {
            if (event.viewOverlaps == row) return true;
        }
        return false;
    }

    Date clampedDate(long time) {
        return new Date(Math.max(startDate.getTime(), Math.min(endDate.getTime(), time)));
    }

    /**
     * The x of a time in a view of the given width, kept within the start and end dates.
     */
    int xForTime(long time, int width) {
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        long span = Math.max(1, endDate.getTime() - startDate.getTime());
        long offset = clampedDate(time).getTime() - startDate.getTime();
        return getPaddingLeft() + (int) (offset * contentWidth / span);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getPaddingTop() + rowCount * (rowHeight + rowGap) + markerHeight + getPaddingBottom(),
                heightMeasureSpec);
        for (TLEvent event : events) {
            int eventWidth = xForTime(event.endDate.getTime(), width) - xForTime(event.startDate.getTime(), width);
            event.eventView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, eventWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (TLEvent event : events) {
            int left = xForTime(event.startDate.getTime(), r - l);
            int top = getPaddingTop() + event.viewOverlaps * (rowHeight + rowGap);
            event.eventView.layout(left, top, left + event.eventView.getMeasuredWidth(), top + rowHeight);
        }
    }

    /**
     * The axis with a tick at each whole hour of the data source's time zone, labelled every
     * `step` hours, the smallest step of 1, 2, 3, 6, 12 or 24 at which the labels do not touch.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int axisY = getHeight() - getPaddingBottom() - markerHeight;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(density);
        canvas.drawLine(xForTime(startDate.getTime(), getWidth()), axisY, xForTime(endDate.getTime(), getWidth()), axisY, paint);
        if (dataSource == null) return;

        TimeZone timeZone = TimeZone.getTimeZone(dataSource.timeZoneForDateFormatter(this));
        SimpleDateFormat formatter = dataSource.subMarkerFormatterForTimeline(this);
        // A copy, so that setting the zone leaves the data source's formatter alone.
        formatter = formatter == null ? new SimpleDateFormat("HH", Locale.US) : (SimpleDateFormat) formatter.clone();
        formatter.setTimeZone(timeZone);

        long span = Math.max(1, endDate.getTime() - startDate.getTime());
        float hourWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) * 3600000f / span;
        float labelWidth = paint.measureText(formatter.format(startDate)) + 4 * density;
        int[] steps = {24, 12, 6, 3, 2, 1};
        int step = 24;
        for (int s : steps) {
            if (s * hourWidth >= labelWidth) step = s;
        }

        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(startDate);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTime().before(startDate)) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        while (!calendar.getTime().after(endDate)) {
            float x = xForTime(calendar.getTimeInMillis(), getWidth());
            boolean labelled = calendar.get(Calendar.HOUR_OF_DAY) % step == 0;
            canvas.drawLine(x, axisY, x, axisY + (labelled ? 4 : 2) * density, paint);
            if (labelled) {
                canvas.drawText(formatter.format(calendar.getTime()), x, axisY + markerHeight - paint.descent(), paint);
            }
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    /**
     * Draws the selected time line over the event views.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (showingSelectedTime) {
            float x = xForTime(selectedTime.getTime(), getWidth());
            paint.setColor(Color.RED);
            paint.setStrokeWidth(2 * density);
            canvas.drawLine(x, 0, x, getHeight() - getPaddingBottom() - markerHeight, paint);
        }
    }

    /**
     * Handles each touch on the timeline, including those on its event views. ev's coordinates are
     * relative to v, this view or one of its descendants. A move further than the touch slop
     * starts a drag (when the selected time is shown), and while dragging the selected time
     * follows the finger, kept between the start and end dates.
     */
    public void forwardTouch(View v, MotionEvent ev) {
        float x = ev.getX();
        View view = v;
        while (view != this && view.getParent() instanceof View) {
            x += view.getLeft();
            view = (View) view.getParent();
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!dragging && showingSelectedTime && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) selectTimeAtX(x);
                break;
        }
    }

    private void selectTimeAtX(float x) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (contentWidth <= 0) return;
        long start = startDate.getTime();
        Date time = clampedDate(start + Math.round((x - getPaddingLeft()) / (double) contentWidth * (endDate.getTime() - start)));
        if (time.equals(selectedTime)) return;
        selectedTime = time;
        invalidate();
        if (delegate != null) delegate.timelineDidSelectTime(this, selectedTime);
    }

    /**
     * Sees every touch before the event views do, and takes the touch over once it becomes a drag,
     * so that a tap still reaches the box and a drag moves the selected time.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        forwardTouch(this, ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        forwardTouch(this, ev);
        return true;
    }
}
