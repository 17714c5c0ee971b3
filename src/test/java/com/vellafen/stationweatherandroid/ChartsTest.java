/*
 * Drives the chart screens under Robolectric against the test server that the base class starts.
 * One test walks from the main menu through the chart overview, a region and a time to a displayed
 * chart. One checks how a failed download falls back to the chart kept on file. One writes a chart
 * list and reads back how the chart controller groups and orders it. Native graphics mode lets the
 * decoded chart bitmap report a real width.
 */
package com.vellafen.stationweatherandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellafen.stationweatherandroid.charts.ChartDisplayActivity;
import com.vellafen.stationweatherandroid.charts.ChartOverviewActivity;
import com.vellafen.stationweatherandroid.charts.ChartRegionActivity;

import com.helper.FileHelper;
import com.vellafen.controller.ChartController;
import com.vellafen.model.WXChart;
import com.vellafen.model.WXChart.WXChartType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest extends AppTest {

    @Test
    public void chartsOpenFromRegionAndTime() throws Exception {
        MainActivity main = startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_charts));
        ChartOverviewActivity overview = open(main, ChartOverviewActivity.class);
        ListView regions = overview.findViewById(R.id.listView);
        overview.findViewById(R.id.sigwxButton).performClick();
        // Tapping the significant-weather button fills the region list; rows joins row texts with
        // '|', so two regions read "Europe|North Atlantic|".
        assertEquals("Europe|North Atlantic|", rows(regions));
        regions.performItemClick(regions.getChildAt(0), 0, 0);

        ChartRegionActivity region = open(overview, ChartRegionActivity.class);
        // The text of the whole window: the three time buttons, then the 6h chart row, then the
        // region title.
        assertEquals("6h|12h|18h|6h - FL100-450|Europe|", rows(region.getWindow().getDecorView()));
        // Child 1 of the button row is the 12h button, so the list switches to that time's charts.
        region.<LinearLayout>findViewById(R.id.buttonLayout).getChildAt(1).performClick();
        ListView charts = region.findViewById(R.id.listView);
        assertEquals("12h - SFC-FL240|12h - FL100-450|", rows(charts));
        charts.performItemClick(charts.getChildAt(1), 1, 1);

        ChartDisplayActivity display = open(region, ChartDisplayActivity.class);
        // The title reads "Loading Chart..." until the download answers, so the wait ends on any
        // other title.
        waitFor("the chart", () -> !display.getTitle().equals("Loading Chart..."));
        assertEquals("Significant Weather Europe FL100-450 12h", display.getTitle());
        assertEquals(320, shownWidth(display));
    }

    private static int shownWidth(Activity display) {
        // A drawable without a bitmap counts as width 0, which is what a chart that never loaded
        // shows.
        Bitmap image = ((BitmapDrawable) display.<ImageView>findViewById(R.id.imageView).getDrawable()).getBitmap();
        return image == null ? 0 : image.getWidth();
    }

    private ChartDisplayActivity display(int ident) throws Exception {
        // Cleared first so the wait and the assertions see only a toast raised by this screen.
        ShadowToast.reset();
        ChartController charts = ChartController.getInstance(RuntimeEnvironment.getApplication());
        // The chart is set on the controller before the screen is built, and the screen is then
        // expected to show this ident.
        charts.chartToDisplay = charts.chartWithIdent(ident);
        ChartDisplayActivity display = Robolectric.buildActivity(ChartDisplayActivity.class).setup().get();
        // Ends on either outcome: a toast, for a failure or for cached data, or a title other than
        // the loading one.
        waitFor("the answer", () -> ShadowToast.getLatestToast() != null || !display.getTitle().equals("Loading Chart..."));
        return display;
    }

    @Test
    public void failedFetchShowsCachedChartOrNoData() throws Exception {
        server.setFailing(true);
        // No cache file exists yet, so the failure leaves "No Data", a toast and no image.
        ChartDisplayActivity display = display(114);
        assertEquals("No Data", display.getTitle());
        assertEquals("Failed to load chart.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shownWidth(display));

        server.setFailing(false);
        // This successful load also writes the cache file that the next part reads.
        assertEquals(320, shownWidth(display(114)));
        resetSingletons(); // the app starts again: the chart comes only from the cache file
        server.setFailing(true);
        display = display(114);
        assertEquals("Caution: Could not load chart, showing cached data.", ShadowToast.getTextOfLatestToast());
        assertEquals(320, shownWidth(display));
        assertTrue(ChartController.getInstance().cacheSize() > 0);
    }

    @Test
    public void chartListIsReadSortedByTimeThenAltitude() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A downloaded list takes the place of the bundled one.
        FileHelper.writeToFile("sw_wxcharts_lite.csv", "ident,file,time,type,region,altitude,name,rotate,rotation\n"
                + "1,a.png,12,windtemp,pacific,FL340,P340,0,0\n2,b.png,6,windtemp,Europe,FL340,E340,0,0\n"
                + "3,c.png,6,windtemp,Europe,FL050,E050,0,0\n4,d.png,12,sigwx,Europe,SFC-FL240,S,0,0\n"
                + "5,broken,6\n6,e.png,12,windtemp,Europe,FL100,E100,1,90", app);
        ChartController charts = ChartController.getInstance(app);
        // The file has six data rows, but "5,broken,6" lacks most columns and is expected to be
        // dropped, which leaves five charts.
        assertEquals(5, charts.charts.length);
        assertEquals("[Europe, pacific]", Arrays.toString(charts.regionsForChartType(WXChartType.WX_CHART_TYPE_WINDTEMP)));
        WXChart[] europe = charts.chartsForRegion("Europe", WXChartType.WX_CHART_TYPE_WINDTEMP);
        StringBuilder names = new StringBuilder();
        for (WXChart chart : europe)
            names.append(chart.name).append(' ');
        // Ordered by time, then altitude: E050 and E340 at 6h come before E100 at 12h, although
        // E340 comes first in the file.
        assertEquals("E050 E340 E100 ", names.toString());
        assertEquals("[6, 12]", Arrays.toString(charts.availableTimesForCharts(europe)));
        WXChart e100 = charts.chartsAtTime(europe, 12)[0];
        // E100's row has rotate 1 and rotation 90, and these are read back as true and 90.
        assertEquals("E100 true 90", e100.name + " " + e100.rotateImage + " " + e100.displayRotation);
    }
}
