/*
 * Checks the TAF page and the forecast compiling done by StationController. The UI test opens the
 * first station's details, turns the pager to the TAF page and drags across the timeline with
 * synthetic touches. It checks which segments are listed and what the page shows, and that the
 * pager refuses swipes while the timeline is held but takes them after release. It also checks
 * that tapping a period opens its details. The model test builds four forecasts by hand, checks
 * their ordering and the time filter, and checks that later changes override earlier ones when a
 * forecast is compiled.
 */
package com.vellafen.stationweatherandroid;

import static com.vellafen.stationweatherandroid.StartAndListTest.startWithWeather;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;
import com.vellafen.model.TAFForecast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Jobs 5 (the TAF page) and 6 (a forecast period's details). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TafAndForecastTest extends AppTest {
    /**
     * Milliseconds in an hour; the hand-built forecasts count hours from epoch zero, so hour 7 is
     * new Date(7 * HOUR).
     */
    private static final long HOUR = 3600000L;

    private static String segments(StationTafFragment taf) {
        return screenText(taf.liveTafSegmentsLayout);
    }

    /**
     * Converts hours into an x position on the assumption that the timeline's inner width spans 24
     * hours. For example, an inner width of 480 px puts hour 3.5 at 70 px right of the left
     * padding. Each event is recycled right after dispatch.
     */
    private static void touch(StationTafFragment taf, int action, double hours) {
        TAFTimelineView timeline = taf.timelineView;
        int width = timeline.getWidth() - timeline.getPaddingLeft() - timeline.getPaddingRight();
        float x = (float) (timeline.getPaddingLeft() + width * hours / 24);
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, 5, 0);
        timeline.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void timelineSelectsForecastsAndPeriodTapShowsItsDetails() throws Exception {
        MainActivity main = startWithWeather(this);
        main.listFragment.stationListView.performItemClick(null, 0, 0);
        MainDetailActivity details = open(main, MainDetailActivity.class);
        ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        StationTafFragment taf = details.pagerTafFragment;
        View page = taf.getView();
        // Before any touch, only the INIT segment is listed.
        waitFor("the INIT period", () -> segments(taf).equals("INIT\n"));
        assertTrue(screenText(page), screenText(page).contains("290°\n16 kt\nG 24 kt\n"));
        assertTrue(taf.timelineView.getWidth() > 0);

        touch(taf, MotionEvent.ACTION_DOWN, 1);
        // The swipe goes straight to the pager; a false result means the pager declined it while
        // the timeline is being held.
        MotionEvent swipe = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertFalse("the pager is paused while the timeline is touched", pager.onTouchEvent(swipe));
        touch(taf, MotionEvent.ACTION_MOVE, 3.5);
        assertEquals("INIT\nTEMPO\n", segments(taf));
        assertTrue(screenText(page), screenText(page).matches("(?s).*MVFR\n.*16 kt\nG 24 kt\n.*Light Rain\n.*Broken 1200'\n.*Visibility 3.0 mi\n.*"));
        // Tapping the first listed segment (INIT) replaces the TEMPO values with INIT's own
        // ceiling and visibility.
        taf.liveTafSegmentsLayout.getChildAt(0).performClick();
        assertTrue(screenText(page), screenText(page).matches("(?s).*MVFR\n.*Broken 2500'\n.*Visibility more than 6.2 mi\n.*"));
        touch(taf, MotionEvent.ACTION_UP, 3.5);

        // A second drag, ending at hour 15, lands where FM and BCMG apply, and releasing it hands
        // swipes back to the pager.
        touch(taf, MotionEvent.ACTION_DOWN, 1);
        touch(taf, MotionEvent.ACTION_MOVE, 15);
        touch(taf, MotionEvent.ACTION_UP, 15);
        assertEquals("FM\nBCMG\n", segments(taf));
        assertTrue(screenText(page), screenText(page).matches("(?s).*IFR\n.*310°\n8 kt\n.*Mist\n.*Overcast 800'\n.*Visibility 5.0 mi\n.*"));
        assertTrue("the pager swipes again", pager.onTouchEvent(swipe));

        ((ViewGroup) taf.timelineView.getChildAt(1)).getChildAt(0).performClick();
        // The timeline's first period button opens a details activity, and the pattern below shows
        // it is the TEMPO period.
        ForecastDetailsActivity period = open(details, ForecastDetailsActivity.class);
        String shown = screenText(period.getWindow().getDecorView());
        assertTrue(shown, shown.matches("(?s).*TEMPO\n.*local\n.*000° 0 kt\n.*3.0 mi\n.*Light Rain\n.*Broken 1200'\n.*MVFR\n.*"));
    }

    @Test
    public void laterChangesOverrideEarlierOnesInTheCompiledForecast() {
        // Forecasts are added out of order below, so the order checked afterwards comes from
        // tafForecastsForStation and not from insertion.
        TAFForecast from = forecast(TAFForecast.TAFForecastType.FM, 0, 12, 300, 10);
        TAFForecast becoming = forecast(TAFForecast.TAFForecastType.BECMG, 6, 12, 310, 8);
        TAFForecast tempo = forecast(TAFForecast.TAFForecastType.TEMPO, 6, 12, 0, 0);
        TAFForecast init = forecast(TAFForecast.TAFForecastType.INIT, 0, 12, 200, 5);
        com.vellafen.model.Station station = new com.vellafen.model.Station();
        station.taf = new com.vellafen.model.TAF();
        station.taf.timeValidFrom = new Date(0);
        station.taf.timeValidTo = new Date(12 * HOUR);
        station.taf.forecasts.add(tempo);
        station.taf.forecasts.add(from);
        station.taf.forecasts.add(becoming);
        station.taf.forecasts.add(init);
        StationController controller = StationController.getInstance(RuntimeEnvironment.getApplication());
        // Hour 7 lies inside the TAF's 0–12 validity and inside all four ranges (TEMPO and BECMG
        // start at hour 6), so all four come back in the order INIT, FM, BECMG, TEMPO.
        TAFForecast[] sorted = controller.tafForecastsForStation(station, new Date(7 * HOUR));
        assertEquals(init, sorted[0]);
        assertEquals(from, sorted[1]);
        assertEquals(becoming, sorted[2]);
        assertEquals(tempo, sorted[3]);
        // Compiling up to TEMPO yields BECMG's 310° at 8 kt, not TEMPO's zero wind; compiling up
        // to FM yields FM's own 300°.
        TAFForecast compiled = controller.compiledTafForecastUsingForecasts(sorted, tempo);
        assertEquals(310, compiled.windDirection);
        assertEquals(8, compiled.windSpeed);
        assertEquals(300, controller.compiledTafForecastUsingForecasts(sorted, from).windDirection);
        // Hour 13 is past timeValidTo (hour 12), so no forecast is returned.
        assertEquals(0, controller.tafForecastsForStation(station, new Date(13 * HOUR)).length);
        SettingsController.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("N/A", tempo.getIfrCategory()); // no visibility reported
    }

    /**
     * Sets only type, times and wind; visibility stays unset, which is why the TEMPO built here
     * reports "N/A" as its category.
     */
    private static TAFForecast forecast(TAFForecast.TAFForecastType type, int fromHour, int toHour, int direction, int speed) {
        TAFForecast forecast = new TAFForecast();
        forecast.tafForecastType = type;
        forecast.timeFrom = new Date(fromHour * HOUR);
        forecast.timeTo = new Date(toHour * HOUR);
        forecast.windDirection = direction;
        forecast.windSpeed = speed;
        return forecast;
    }
}
