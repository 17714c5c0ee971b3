/*
 * Lays out one TLEvent as a translucent coloured block with a single-line centred title on top,
 * both with full width and eventViewHeight. Events below the timeline are shifted down so the
 * block ends at timelineYPosition; other events stay at the top of this layout. Tapping the colour
 * block passes the event to its delegate.
 */
package com.velritra;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TLEventView extends RelativeLayout {
    TLColorView colorView;
    ImageView hairline;
    TextView titleLabel;

    private TLEvent event;
    private boolean touchMoved = false;

    int height;

    public TLEventView(Context context, int eventViewHeight, int timelineYPosition, TLEvent event) {
        super(context);
        height = eventViewHeight;
        this.setAlpha(0.80f);

        colorView = new TLColorView(context);
        addView(colorView);
        colorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event field is read at tap time, so a later setEvent sends taps to the new
                // event.
                TLEventView.this.event.delegate.eventReceivedTap(TLEventView.this.event);
            }
        });

        titleLabel = new TextView(context);
        titleLabel.setMaxLines(1);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setText("ICAO");
        titleLabel.setTextSize(10.0f);
        addView(titleLabel);

        // This must run after titleLabel exists, because setEvent writes the title into it.
        setEvent(event);

        if (event.eventPosition == TLEvent.TLEventPosition.TL_EVENT_POSITION_BELOW_TIMELINE) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, eventViewHeight);
            // The top margin is timelineYPosition minus the height: with the timeline at 200 and a
            // height of 40, the block spans 160 to 200.
            params.setMargins(0, timelineYPosition - height, 0, 0);
            colorView.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, eventViewHeight);
            params.setMargins(0, timelineYPosition - height, 0, 0);
            titleLabel.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, eventViewHeight);
            colorView.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, eventViewHeight);
            titleLabel.setLayoutParams(params);
        }
    }

    public void setEvent(TLEvent event) {
        this.event = event;
        titleLabel.setText(event.title);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // It never intercepts, so touches reach the child views and the colour block's click
        // listener.
        return false;
    }
}
