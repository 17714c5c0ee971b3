/*
 * Draws an anti-aliased rounded rectangle, inset by one dp on each side and filled with the public
 * color field. A layout-change listener recomputes the rectangles, because getWidth and getHeight
 * only carry the real size once the view has been laid out.
 */
package com.velritra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class TLColorView extends View {
    public int color;

    Paint paint = new Paint();
    RectF fillRect = new RectF(dpToPx(1), dpToPx(1), getWidth() - dpToPx(2), getHeight() - dpToPx(2));
    RectF strokeRect = new RectF(0, 0, getWidth(), getHeight());
    int radius;

    public TLColorView(Context context) {
        super(context);

        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                fillRect = new RectF(dpToPx(1), dpToPx(1), getWidth() - dpToPx(1), getHeight() - dpToPx(1));
                strokeRect = new RectF(0, 0, getWidth(), getHeight());
            }
        });

        // With an xdpi of 320, dpToPx(8) gives a corner radius of 16 pixels.
        radius = dpToPx(8);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // color is read on every draw; assigning the field does not by itself cause a redraw.
        paint.setColor(color);
        canvas.drawRoundRect(fillRect, radius, radius, paint);
    }

    /**
     * Converts dp to pixels.
     */
    public int dpToPx(int dp) {
        // xdpi is the pixels-per-inch for this display; 160 is the baseline density.
        return Math.round(dp * (getContext().getResources().getDisplayMetrics().xdpi / 160f));
    }
}
