/*
 * Drives the station info and NOTAM screens through the real activities. The first test opens the
 * first station's details, picks the info menu item and checks the rendered text. It then taps a
 * runway row and reads the diagram's private runwayColors map by reflection to confirm that
 * exactly one runway is highlighted. Last, it compares the stroke widths drawn at two view
 * heights. The second test opens NOTAMs for the second station and switches to raw text. It then
 * backdates the last request and makes the server fail, so a fresh activity falls back to the
 * cached list with a warning line.
 */
package com.vellafen.stationweatherandroid;

import static com.vellafen.stationweatherandroid.StartAndListTest.startWithWeather;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valrolix.SWValroLix;
import com.vellafen.controller.StationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

/** Jobs 7 (station info) and 8 (NOTAMs). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationInfoNotamsTest extends AppTest {

    @Test
    public void infoMenuShowsReportsAltitudesAndRunwaysAndTapHighlightsOne() throws Exception {
        MainActivity main = startWithWeather(this);
        // Row 0 is KSFO, as the info text checked below confirms.
        main.listFragment.stationListView.performItemClick(null, 0, 0);
        MainDetailActivity details = open(main, MainDetailActivity.class);
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_station_info));
        StationInfoActivity info = open(details, StationInfoActivity.class);
        String shown = screenText(info.getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("San Francisco Intl\nICAO\nKSFO\nIATA\nSFO\nLatitude\n37.617 N\n"));
        assertTrue(shown, shown.contains("Elevation\n13 '\nPressure Alt.\n-47 '\n"));
        // (?s) lets .* cross line breaks, so one pattern spans the METAR line and the TAF that
        // follows it.
        assertTrue(shown, shown.matches("(?s).*METAR\nKSFO \\d{6}Z 29016G24KT .*\nTAF\nTAF KSFO .* BECMG .*"));
        // Wind 290° 16 G 24 kt on 10L/28R (true 118°/298°): 16 kt along the runway, 2 kt across.
        assertTrue(shown, shown.contains("Runways\n10L\n104°\n11870x200'\n28R\n284°\n16kt G 24kt\n2kt G 3kt\n10R\n"));
        assertEquals("KSFO Info", info.getSupportActionBar().getTitle());

        // Tapping row 1 must highlight index 1 of the diagram's runways, which the last assertion
        // shows is 10R.
        info.runwaysListView.performItemClick(null, 1, 1);
        Field colors = SWValroLix.class.getDeclaredField("runwayColors");
        colors.setAccessible(true);
        Map<?, ?> highlighted = (Map<?, ?>) colors.get(info.valroLix);
        assertEquals(1, highlighted.size());
        assertTrue(highlighted.containsKey(info.valroLix.getRunways()[1]));
        assertEquals("10R", info.valroLix.getRunways()[1].designator);

        // Runway widths follow the diagram's square, not the height of a tall view.
        assertEquals(runwayWidths(info.valroLix, 300, 300), runwayWidths(info.valroLix, 300, 600));
    }

    /**
     * Lays the diagram out at the given size and draws it onto a bare Canvas whose drawLine only
     * records stroke widths, joined by spaces. Two calls with equal width but different heights
     * must return the same string.
     */
    private static String runwayWidths(SWValroLix diagram, int width, int height) {
        diagram.layout(0, 0, width, height);
        StringBuilder widths = new StringBuilder();
        diagram.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                if (paint.getStrokeWidth() != 1f) // not a grid line
                    widths.append(paint.getStrokeWidth()).append(' ');
            }
        });
        return widths.toString();
    }

    @Test
    public void notamsShowReportOrRawTextAndCachedOnesWhenTheServerFails() throws Exception {
        startWithWeather(this);
        // The "Station" extra 1 selects KJFK, as the title checked at the end shows.
        NotamsActivity notams = Robolectric.buildActivity(NotamsActivity.class, new Intent().putExtra("Station", 1)).setup().get();
        waitFor("the NOTAMs", () -> "3 NOTAMs".equals(notams.notamCountTextView.getText().toString()));
        assertTrue(screenText(notams.listView).startsWith("A584/26 KJFK: Taxiway B closed until "));
        notams.radioGroup.check(R.id.rawRadioButton);
        waitFor("raw NOTAMs", () -> screenText(notams.listView).startsWith("KJFK A584/26 TWY B CLSD "));

        // Five minutes later the server is asked again, and fails.
        StationController.getInstance().stations.get(1).notamRequestTime = new Date(System.currentTimeMillis() - 301000);
        // The request time set just above is 301000 ms, five minutes and one second, in the past.
        // That makes the next NOTAMs activity ask the server again, and the failure sends it to
        // the cache.
        server.setFailing(true);
        NotamsActivity offline = Robolectric.buildActivity(NotamsActivity.class, new Intent().putExtra("Station", 1)).setup().get();
        // The count is 4 and not 3 because the info line heading the cached list is counted along
        // with the three NOTAMs.
        waitFor("the cached NOTAMs", () -> "4 NOTAMs".equals(offline.notamCountTextView.getText().toString()));
        assertTrue(screenText(offline.listView), screenText(offline.listView).matches(
                "INFO: NO INTERNET CONNECTION. SHOWING CACHED NOTAMS. DATA MIGHT BE OUTDATED.\nA584/26 KJFK: .*\nA585/26 .*\nA586/26 .*\n"));
        assertEquals("KJFK NOTAMs", offline.getSupportActionBar().getTitle());
    }
}
