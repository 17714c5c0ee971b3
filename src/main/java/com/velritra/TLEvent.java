/*
 * Holds one timeline event: a title, a subtitle, start and end dates, its place above or below the
 * timeline, and an optional delegate told when its view is tapped. overlappingEvents compares this
 * event with each other event in a list. It keeps those that are placed above the timeline and
 * whose time span intersects this one.
 */
package com.velritra;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TLEvent {
    public enum TLEventPosition {
        TL_EVENT_POSITION_ABOVE_TIMELNE,
        TL_EVENT_POSITION_BELOW_TIMELINE
    }

    String title;
    String subtitle;
    Date startDate;
    Date endDate;
    TLEventPosition eventPosition;
    TLEventView eventView;
    /**
     * This must be set before the event's view is tapped, since TLEventView calls it directly.
     */
    public TLEventDelegate delegate;
    public interface TLEventDelegate {
        /**
         * Delegates for TLEvent must implement this. It is called when this Event is tapped.
         */
        void eventReceivedTap(TLEvent event);
    }

    int priority;

    /* Stacking */
    int viewOverlaps;

    public TLEvent(String title, String subtitle, Date startDate, Date endDate, TLEventPosition position) {
        this.title = title;
        this.subtitle = subtitle;
        this.startDate = startDate;
        this.endDate = endDate;
        this.eventPosition = position;
    }

    public List<TLEvent> overlappingEvents(List<TLEvent> otherEvents) {
        List<TLEvent> events = new ArrayList<TLEvent>();
        for (TLEvent otherEvent : otherEvents) {
            // The identity check skips only this exact object, so an equal but distinct event
            // still counts.
            if (otherEvent != this) {
                if (overlapsWithEvent(otherEvent)) {
                    events.add(otherEvent);
                }
            }
        }
        return events;
    }

    /**
     * Returns true if the event overlaps with another event above the timeline.
     */
    private boolean overlapsWithEvent(TLEvent otherEvent) {
        if (otherEvent.eventPosition != TLEventPosition.TL_EVENT_POSITION_ABOVE_TIMELNE) {
            return false;
        }
        // Spans are compared in milliseconds with an exclusive end, so intervals that only touch
        // do not overlap. For example, 10 to 20 against 15 to 25 matches the second clause, while
        // 20 to 30 against 10 to 20 matches none.
        return (startDate.getTime() - otherEvent.startDate.getTime() >= 0 && startDate.getTime() - otherEvent.endDate.getTime() < 0) ||
                (endDate.getTime() - otherEvent.startDate.getTime() > 0 && endDate.getTime() - otherEvent.endDate.getTime() <= 0) ||
                (startDate.getTime() - otherEvent.startDate.getTime() >= 0 && endDate.getTime() - otherEvent.endDate.getTime() <= 0) ||
                (startDate.getTime() - otherEvent.startDate.getTime() <= 0 && endDate.getTime() - otherEvent.endDate.getTime() >= 0);
    }

}
