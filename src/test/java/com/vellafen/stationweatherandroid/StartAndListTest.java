/*
 * Checks the app's start and its station list against the test server. It covers the default clip
 * with its flight conditions, the What's New dialog shown only on a first start, the menu screens,
 * the two-pane tablet layout, and reordering and removing stations by long press. The last test
 * reads and writes the clips file directly through the station controller, including a station
 * list in the older userstations format. A restart is simulated by dropping the singletons and
 * starting the main screen again, so only what was written to files carries over.
 */
package com.vellafen.stationweatherandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import com.helper.FileHelper;
import com.vellafen.controller.StationController;
import com.vellafen.model.Station;
import com.vellafen.stationweatherandroid.charts.ChartOverviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 (start) and 3 (station list), and the clips file that the list rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartAndListTest extends AppTest {

    /**
     * Weather counts as loaded once every station the controller holds has both a METAR and a TAF.
     */
    static MainActivity startWithWeather(AppTest test) throws Exception {
        MainActivity activity = test.startMain();
        waitFor("the weather", () -> {
            for (Station s : StationController.getInstance().stations)
                if (s.metar == null || s.taf == null) return false;
            return true;
        });
        return activity;
    }

    static String list(MainActivity activity) {
        return screenText(activity.listFragment.stationListView);
    }

    @Test
    public void startShowsDefaultClipWhatsNewOnceAndOpensMenuScreens() throws Exception {
        MainActivity activity = startWithWeather(this);
        // Each row shows the IATA code, the flight category and the name; SFO is expected to be
        // MVFR and JFK IFR.
        assertTrue(list(activity), list(activity).matches("(?s)SFO\nMVFR\nSan Francisco Intl\n.*JFK\nIFR\nJohn F Kennedy Intl\n.*"));
        assertEquals("Flight Clip", activity.getSupportActionBar().getTitle());
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(screenText(whatsNew.getWindow().getDecorView()).startsWith("What's New\n"));
        // The user tracker has counted exactly one session.
        assertEquals(1, activity.getSharedPreferences("com.sampledev.vellafen.usertracker", 0).getInt("session", 0));

        Class<?>[] screens = {AddStationActivity.class, ClipManagerActivity.class, MapsActivity.class,
                ChartOverviewActivity.class, DatabaseActivity.class, SettingsActivity.class};
        int[] items = {R.id.action_add_station, R.id.action_clips, R.id.action_map, R.id.action_charts,
                R.id.action_database, R.id.action_settings};
        for (int i = 0; i < items.length; i++) {
            // Each menu item is expected to start the screen at the same index.
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        resetSingletons();
        startWithWeather(this);
        // The second start shows no new dialog, so the latest dialog is still the first start's
        // What's New.
        assertSame(whatsNew, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabletShowsDetailsBesideTheList() throws Exception {
        // The sw800dp qualifiers give the wide layout, with a detail container beside the list
        // that shows the first station without a tap.
        MainActivity activity = startWithWeather(this);
        waitFor("details of SFO", () -> screenText(activity.findViewById(R.id.detailContainer)).startsWith("San Francisco Intl\n"));
        // Tapping row 1 replaces the details in place with JFK's, and no separate screen is
        // started.
        activity.listFragment.stationListView.performItemClick(null, 1, 1);
        waitFor("details of JFK", () -> screenText(activity.findViewById(R.id.detailContainer)).startsWith("John F Kennedy Intl\n"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        ListView list = activity.listFragment.stationListView;
        // Called only for its idle step, so that row backgrounds are redrawn before they are read.
        rows(list);
        assertEquals("only the tapped row is selected", "0,selected", rowColor(list, 0) + "," + rowColor(list, 1));
    }

    private static String rowColor(ListView list, int row) {
        // A row counts as selected only when its background is exactly this color.
        return ((ColorDrawable) list.getChildAt(row).getBackground()).getColor() == Color.argb(255, 106, 180, 231) ? "selected" : "0";
    }

    /** Long-presses a row and picks an item of the context menu that shows. */
    private static void longPress(MainActivity activity, int row, String item) throws Exception {
        ListView list = activity.listFragment.stationListView;
        // Waited for because the list may not have laid the row out yet.
        waitFor("row " + row, () -> list.getChildAt(row) != null);
        list.showContextMenuForChild(list.getChildAt(row));
        // The context menu shows as an alert dialog whose list holds the item titles.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(item))
                items.performItemClick(null, i, i);
        // The condition is always true, so this only idles the main looper once to let the chosen
        // action run.
        waitFor(item, () -> true);
    }

    @Test
    public void longPressReordersAndRemovesStationsAndTheOrderIsSaved() throws Exception {
        MainActivity activity = startWithWeather(this);
        longPress(activity, 0, "Reorder");
        ListView list = activity.listFragment.stationListView;
        // In reorder mode each row gets move buttons.
        waitFor("reorder cells", () -> list.getChildAt(0) != null && list.getChildAt(0).findViewById(R.id.moveDown) != null);
        list.getChildAt(0).findViewById(R.id.moveDown).performClick();
        waitFor("JFK on top", () -> list(activity).matches("(?s)JFK\nJohn F Kennedy Intl\nIFR\nKJFK .*\nSFO\n.*"));
        longPress(activity, 1, "Finish Reordering");
        // Finishing writes the new order to the file, and ":1" marks the active clip.
        assertEquals("Flight Clip:KJFK,KSFO:1\n", FileHelper.readFromFile("clips.csv", activity) + "\n");

        resetSingletons();
        MainActivity next = startWithWeather(this);
        // The new order is still in place after a restart.
        assertTrue(list(next), list(next).matches("(?s)JFK\nIFR\nJohn F Kennedy Intl\n.*SFO\nMVFR\n.*"));
        longPress(next, 0, "Remove");
        waitFor("JFK removed", () -> list(next).startsWith("SFO\nMVFR\n"));
        // Remove writes the clip back without JFK.
        assertEquals("Flight Clip:KSFO:1", FileHelper.readFromFile("clips.csv", activity));
    }

    @Test
    public void clipsFileIsReadAndWrittenBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Three clips: Trip ends in ":1" and so is active, and Empty has no stations.
        FileHelper.writeToFile("clips.csv", "Home:KSFO,KOAK\nEmpty:\nTrip:KJFK,EGLL:1\n", context);
        StationController c = StationController.getInstance(context);
        assertEquals(3, c.clips.size());
        assertEquals("Trip", c.getActiveClip().title);
        assertEquals(0, c.clips.get(1).stations.size());
        // The active clip's stations are filled in from the station database, with position and
        // time zone.
        Station jfk = c.stations.get(0);
        assertEquals("KJFK/JFK/John F Kennedy Intl/EGLL", jfk.icao + "/" + jfk.iata + "/" + jfk.name + "/" + c.stations.get(1).icao);
        assertEquals(40.6333, jfk.latitude, 1e-4);
        assertEquals(-73.7833, jfk.longitude, 1e-4);
        assertEquals("America/New_York", jfk.timeZone.getID());

        c.setActiveClip(c.clips.get(1));
        // Changing the active clip rewrites the file, moving the ":1" marker from Trip to Empty.
        assertEquals("Home:KSFO,KOAK\nEmpty::1\nTrip:KJFK,EGLL", FileHelper.readFromFile("clips.csv", context));
        c.readStationList();
        assertEquals("Empty", c.getActiveClip().title);
        // Reading the file again makes Empty active and loads no stations.
        assertEquals(0, c.stations.size());

        // An older version's station list becomes the "Flight Clip".
        context.deleteFile("clips.csv");
        FileHelper.writeToFile("userstations.txt", "KLAX,KDEN", context);
        // With no clips file, the older list is read as the "Flight Clip" and written out as the
        // clips file, which is still active though the written line has no marker.
        c.readStationList();
        assertEquals("Flight Clip", c.getActiveClip().title);
        assertEquals("KDEN", c.stations.get(1).icao);
        assertEquals("Flight Clip:KLAX,KDEN", FileHelper.readFromFile("clips.csv", context));
    }
}
