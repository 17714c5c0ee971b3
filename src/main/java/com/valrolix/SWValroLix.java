/*
 * Draws a station's runways as thick lines on a square, north-up map fitted into the view, with an
 * optional 1 km grid and a magnetic-variation badge. setRunways stores the runways, looks up the
 * first runway's station variation and triggers a redraw. onDraw then builds a squared, padded
 * latitude/longitude box with runwayMaxValues, converts metres to pixels with widthToPoints and
 * runway ends to pixels with coordinatesToPointsWithLatitude. Per-runway colours come from a
 * caller-filled map. The public mean and delta getters recompute the same box on each call.
 */
package com.valrolix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.vellafen.controller.StationController;
import com.vellafen.model.Runway;
import com.vellafen.stationweatherandroid.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SWValroLix extends View {
    /**
     * The only constructor takes an AttributeSet, so the view is built by layout inflation or by
     * callers that pass one.
     */
    public SWValroLix (Context context, AttributeSet attrs) {
        super(context, attrs);
        initActions ();
    }

    public static CGPoint CGPointMake (double x, double y) {
        return new CGPoint(x, y);
    }

    /**
     * A mutable pair of pixel coordinates in view space, with y growing downward as on a Canvas.
     */
    public static class CGPoint{
        public double x;
        public double y;

        public CGPoint (double cx, double cy) {
            x = cx;
            y = cy;
        }
    }

    //region Data

    Paint paint = new Paint();

    /**
     * Magnetic variation of the first runway's station; 0 or more counts as east and below 0 as
     * west, for both the icon and the label.
     */
    private double variation;
    /**
     * Null until setRunways; every element must have a non-null oppositeRunway, since drawing and
     * the bounding box read its other end.
     */
    private Runway[] runways;

    private boolean showGrid;
    /**
     * Alpha 102 of 255 makes grid lines about 40% opaque.
     */
    private int gridColor = Color.argb(102, 178, 178, 178);
    Drawable variationImage;

    private int runwayColor = Color.argb(255, 229, 229, 229);
    /**
     * Colour overrides per runway; a runway with no entry also tries its opposite end's entry
     * before falling back to runwayColor.
     */
    private Map<Runway, Integer> runwayColors = new HashMap<> ();

    // Grid border values
    private double meanLatitude;
    /**
     * Each of these holds the last result of its public getter and is overwritten on every call;
     * drawing never reads them.
     */
    private double meanLongitude;
    private double deltaLatitude;
    private double deltaLongitude;

    //endregion

    //region Setters & Getters

    public void setRunways (Runway[] r) {
        // r must be non-null. Only the first runway's station supplies the variation, and an empty
        // array keeps the previous variation and icon.
        runways = r;

        if (r.length > 0) {
            // In Runway class the ICAO is saved as airport
            variation = StationController.getInstance().stationWithICAO(runways[0].airport).magnetic_variation;
            variationImage = getContext().getResources().getDrawable(variation >=0 ? R.drawable.variation_east : R.drawable.variation_west);
        }

        invalidate();
    }

    public Runway[] getRunways () {
        return runways;
    }

    /**
     * Unlike the colour map methods, this, setGridColor and setShowGrid do not invalidate, so the
     * change shows at the next redraw.
     */
    public void setRunwayColor (int color) {
        runwayColor = color;
    }

    public int getRunwayColor () {
        return runwayColor;
    }

    private void initActions () {
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public void setGridColor (int color) {
        gridColor = color;
    }

    public int getGridColor () {
        return gridColor;
    }

    public void setShowGrid (boolean show) {
        showGrid = show;
    }

    public boolean isShowGrid () {
        return showGrid;
    }

    public void addRunwayColor (Runway runway, Integer color) {
        runwayColors.put(runway, color);
        invalidate();
    }

    public void removeRunwayColor (Runway runway) {
        runwayColors.remove(runway);
        invalidate();
    }

    public void removeAllRunwayColors () {
        runwayColors = new HashMap<> ();
        invalidate();
    }

    //endregion

    //region View functions

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        measure(0, 0);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        // Besides there being nothing to draw, this guard keeps runwayMaxValues from indexing
        // runways[0] of an empty array.
        if (runways == null || runways.length == 0) {
            return;
        }

        // The rect holds latitudes in left/right and longitudes in top/bottom
        RectF maxValues = runwayMaxValues();
        // Pixel length of 1000 m, used as the grid spacing so each cell is 1 km on a side.
        Double gridBigSize = widthToPoints(1000, maxValues);

        if (isShowGrid()) {
            paint.setStrokeWidth(1f);

            // Draw vertical lines
            for (double x = -1; x < getWidth(); x += gridBigSize) {
                paint.setColor(getGridColor());
                canvas.drawLine((float) x, 0f, (float) x, getHeight(), paint);
            }

            // Draw horizontal lines
            for (double y = -1; y < getHeight(); y += gridBigSize) {
                paint.setColor(getGridColor());
                canvas.drawLine(0f, (float) y, getWidth(), (float) y, paint);
            }
        }

        // Draw runways
        for (Runway runway : runways) {
            CGPoint point1 = coordinatesToPointsWithLatitude(runway.latitude, runway.longitude, maxValues);
            CGPoint point2 = coordinatesToPointsWithLatitude(runway.oppositeRunway.latitude, runway.oppositeRunway.longitude, maxValues);

            // The scaled real width is doubled and then raised to at least 1 dp, so narrow runways
            // stay visible when zoomed out.
            double newWidth = widthToPoints(runway.getWidth_m(), maxValues) * 2;

            if (newWidth < dpToPx(1)) {
                newWidth = dpToPx(1);
            }

            // Colour order is an entry for this runway, then one for its opposite end, then
            // runwayColor, so setting either end colours the whole line.
            if (runwayColors != null) {
                Integer color = runwayColors.get(runway);
                if (color != null) {
                    paint.setColor(color.intValue());
                } else {
                    Integer color2 = runwayColors.get(runway.oppositeRunway);
                    if (color2 != null) {
                        paint.setColor(color2.intValue());
                    } else {
                        paint.setColor(getRunwayColor());
                    }
                }
            } else {
                paint.setColor(getRunwayColor());
            }

            paint.setStrokeWidth((float) newWidth);
            canvas.drawLine((float) point1.x, (float) point1.y, (float) point2.x, (float) point2.y, paint);
        }

        // The badge needs more than 100 px in each direction and is drawn only while the grid is
        // shown.
        if (getWidth() > 100 && getHeight() > 100) {
            // Draw variation image
            if (isShowGrid()) {
                // A 40 dp icon sits 10 dp from the left and bottom edges, with the label baseline
                // 5 dp above it. Example: a variation of -2.4 gives the text "2.4 W".
                variationImage.setBounds(dpToPx(10), getHeight()-dpToPx(50), dpToPx(50), getHeight()-dpToPx(10));
                variationImage.draw(canvas);
                paint.setColor(Color.BLACK);
                paint.setTextSize(dpToPx(15));
                canvas.drawText("" +String.format(Locale.US, "%.1f ", Math.abs(variation))+(variation>=0 ? "E" : "W"), dpToPx(10), getHeight()-dpToPx(55), paint);
            }

        }
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Uses the smaller view side, which is the side coordinatesToPointsWithLatitude gives the map
     * square, so distances and positions share one scale.
     */
    private double widthToPoints (double width, RectF rect) {
        return widthToPoints(width, rect, Math.min(getWidth(), getHeight()));
    }

    /**
     * Assumes the box's latitude span fills the given side of the drawn square, with 1° = 60 NM =
     * 111,120 m. Example: a 0.02° span is 2,222.4 m, so at a side of 1,000 px, 1000 m is about
     * 450 px.
     */
    private double widthToPoints (double width, RectF rect, double height) {
        // The grid
        Double rectSize = new Double(rect.width()); // In degrees of latitude
        double horizontalSizeNM = rectSize * 60; // 1° Latitude is always 60NM
        double horizontalSizeW = horizontalSizeNM * 1.852 * 1000; // Convert nautical miles into meters

        // Now we can do simple maths to convert meters into points
        double gridStepPoints = width / horizontalSizeW * height; // Runway is in meters

        return gridStepPoints;
    }

    /**
     * Bounds both ends of every runway, skipping any coordinate exactly 0.0, though runways[0]'s
     * values seed the box unfiltered. It then squares the box in ground distance and pads it.
     * Latitudes go in left/right and longitudes in top/bottom.
     */
    private RectF runwayMaxValues () {
        // Calculating grid sizes
        double maxLat = runways[0].latitude;
        double minLat = runways[0].latitude;
        double maxLong = runways[0].longitude;
        double minLong = runways[0].longitude;

        for (Runway runway : runways) {
            if (runway.latitude < minLat && runway.latitude != 0.0) minLat = runway.latitude;
            if (runway.latitude > maxLat && runway.latitude != 0.0) maxLat = runway.latitude;
            if (runway.oppositeRunway.latitude < minLat && runway.oppositeRunway.latitude != 0.0) minLat =
                    runway.oppositeRunway.latitude;
            if (runway.oppositeRunway.latitude > maxLat && runway.oppositeRunway.latitude != 0.0) maxLat =
                    runway.oppositeRunway.latitude;
            if (runway.longitude < minLong && runway.longitude != 0.0) minLong = runway.longitude;
            if (runway.longitude > maxLong && runway.longitude != 0.0) maxLong = runway.longitude;
            if (runway.oppositeRunway.longitude < minLong && runway.oppositeRunway.longitude != 0.0) minLong =
                    runway.oppositeRunway.longitude;
            if (runway.oppositeRunway.longitude > maxLong && runway.oppositeRunway.longitude != 0.0) maxLong =
                    runway.oppositeRunway.longitude;
        }

        double deltaLat = maxLat - minLat;
        double deltaLong = maxLong - minLong;
        // The cosine of the mean latitude converts degrees of longitude into equivalent degrees of
        // latitude; at 50° it is about 0.643.
        double meanLatInRad = ((maxLat + minLat) / 2 * Math.PI) / 180;
        double scaledDeltaLong = deltaLong * Math.cos(meanLatInRad);

        // Worked case at 50°: deltaLat 0.02 and deltaLong 0.02 give scaledDeltaLong 0.0129, so
        // longitude grows by 0.0056 on each side to 0.0311, whose scaled size is again 0.02.
        if (scaledDeltaLong > deltaLat) {
            double diff = (scaledDeltaLong - deltaLat) / 2;
            minLat = minLat - diff;
            maxLat = maxLat + diff;
        } else if (deltaLat > scaledDeltaLong) {
            double diff = ((deltaLat - scaledDeltaLong) / 2 / Math.cos(meanLatInRad));
            minLong = minLong - diff;
            maxLong = maxLong + diff;
        }

        // Adding margin to the grid square
        double margin = 0.30; // 30% of the size we need
        // The margin is 30% of the larger unsquared span, split evenly. In the case above that is
        // 0.006°, so 0.003° of latitude per side and 0.003 / 0.643 ≈ 0.0047° of longitude per
        // side.
        double margin1 = deltaLat * margin;
        double margin2 = scaledDeltaLong * margin;

        double vMargin = margin2 > margin1 ? margin2 : margin1;
        double lMargin = vMargin / 2;

        minLat -= lMargin;
        maxLat += lMargin;
        minLong -= (lMargin / Math.cos(meanLatInRad));
        maxLong += (lMargin / Math.cos(meanLatInRad));

        return new RectF((float) minLat, (float) minLong, (float) maxLat, (float) maxLong);
    }

    /**
     * Recomputes the box on every call. A mean past ±90 is folded back, e.g. 91.0 becomes 89.0.
     */
    public double getMeanLatitude () {
        if (runways == null || runways.length <= 0) {
            return 0.0;
        }

        RectF maxValues = runwayMaxValues();

        meanLatitude = (maxValues.left + maxValues.right) / 2.0;

        if (meanLatitude > 90.0) {
            double diff = meanLatitude - 90.0;
            meanLatitude = 90.0 - diff;
        }

        if (meanLatitude < -90.0) {
            double diff = meanLatitude + 90.0;
            meanLatitude = -90.0 - diff;
        }

        return meanLatitude;
    }

    /**
     * A mean outside ±180 is wrapped once, e.g. 181.0 becomes -179.0.
     */
    public double getMeanLongitude () {
        if (runways == null || runways.length <= 0) {
            return 0.0;
        }

        RectF maxValues = runwayMaxValues();

        meanLongitude = (maxValues.top + maxValues.bottom) / 2.0;

        if (meanLongitude > 180.0) {
            meanLongitude = meanLongitude - 360.0;
        }

        if (meanLongitude < -180.0) {
            meanLongitude = meanLongitude + 360.0;
        }

        return meanLongitude;
    }

    /**
     * Span of the padded, squared box in degrees of latitude; it equals the longitude span times
     * the cosine of the mean latitude.
     */
    public double getDeltaLatitude () {
        if (runways == null || runways.length <= 0) {
            return 0.0;
        }

        RectF maxValues = runwayMaxValues();

        deltaLatitude = maxValues.right - maxValues.left;

        return deltaLatitude;
    }

    /**
     * Larger than getDeltaLatitude by a factor of 1 / cos(mean latitude), about 1.56 at 50°.
     */
    public double getDeltaLongitude () {
        if (runways == null || runways.length <= 0) {
            return 0.0;
        }

        RectF maxValues = runwayMaxValues();

        // top holds the minimum longitude and bottom the maximum.
        deltaLongitude = maxValues.bottom - maxValues.top;

        return deltaLongitude;
    }

    public CGPoint coordinatesToPointsWithLatitude (double latitude, double longitude, RectF rect) {
        return coordinatesToPointsWithLatitude(latitude, longitude, rect, getWidth(), getHeight());
    }

    /**
     * Maps the coordinate to its fraction of the box, then into a square centred along the longer
     * side, with longitude on x and latitude flipped on y. The orientation test reads the view's
     * own size, not the arguments. Example: in a 1080x720 view, fractions 0.5 (longitude) and 0.25
     * (latitude) give x = 180 + 360 = 540 and y = 720 - 180 = 540.
     */
    public CGPoint coordinatesToPointsWithLatitude (double latitude, double longitude, RectF rect, double width, double height) {
        double squareHeight = rect.right - rect.left;
        double squareWidth = rect.bottom - rect.top;

        double latDiff = latitude - rect.left;
        double latPerc = latDiff / squareHeight;

        double longDiff = longitude - rect.top;
        double longPerc = longDiff / squareWidth;

        // Fit the lat-long square into a centered square of the given size
        double horizontalMargin = 0;
        double verticalMargin = 0;
        double newSquareHeight;
        double newSquareWidth;

        if (getWidth() > getHeight()) {
            newSquareWidth = height;
            newSquareHeight = height;
            horizontalMargin = (width - newSquareWidth) / 2;
        } else {
            newSquareWidth = width;
            newSquareHeight = width;
            verticalMargin = (height - newSquareHeight) / 2;
        }

        double xPoint1 = horizontalMargin + longPerc * newSquareWidth;
        double yPoint1 = verticalMargin + latPerc * newSquareHeight;

        // Flip so that higher latitudes are drawn further up
        yPoint1 = height - yPoint1;

        return CGPointMake(xPoint1, yPoint1);
    }

    //endregion

    public int dpToPx (int dp) {
        // Rounds to the nearest pixel, e.g. 15 dp at density 2.625 is 39.375, so 39 px.
        float density = getContext().getResources().getDisplayMetrics().density;

        return Math.round(dp * density);
    }

    //region Protocol

    public interface SWValroLixDelegate {
        void valroLixReportingIncorrectLayout (SWValroLix valroLix);
    }

    protected SWValroLixDelegate delegate;

    //endregion
}
