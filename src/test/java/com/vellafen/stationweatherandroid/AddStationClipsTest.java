/*
 * Robolectric tests that drive station search and adding, the lite limit of three stations, and
 * renaming, reordering and deleting clips. They then check that the clips survive a restart. State
 * is shared through the StationController singleton, so the tests check its clips and active clip
 * directly. resetSingletons followed by startMain stands for a fresh app start. listText and
 * mainText make sure views are built or refreshed before their text is compared.
 */
package com.vellafen.stationweatherandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.vellafen.controller.StationController;
import com.vellafen.model.StationClip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddStationClipsTest extends AppTest {

    static String listText(ListView list) {
        // Runs pending main-thread work so adapter changes land. The measure and layout at a fixed
        // 1000x4000 make the ListView create its row views; without them getChildAt returns null
        // and the text is empty.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return screenText(list);
    }

    static String search(AddStationActivity add, String query) {
        ((EditText) add.findViewById(R.id.searchStationTextView)).setText(query);
        return listText(add.findViewById(R.id.addStationListView));
    }

    /** The context menu item of the given index, for the clip at the given row. */
    static RoboMenuItem contextItem(int index, int row) {
        return new RoboMenuItem(index) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position and id are both the row, which the activity's context item handler
                // reads from getMenuInfo.
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        };
    }

    static String mainText(ActivityController<MainActivity> main, String waitFor) throws Exception {
        // Stopping and restarting MainActivity drives onRestart, which makes the list reload; the
        // text is then polled until waitFor appears.
        main.pause().stop().restart().start().resume();
        waitFor(waitFor, () -> screenText(main.get().getWindow().getDecorView()).contains(waitFor));
        return screenText(main.get().getWindow().getDecorView());
    }

    @Test
    public void addStationFromMenu() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AddStationActivity add = open(main.get(), R.id.action_add_station, AddStationActivity.class);
        // A lower-case query still finds the IATA code.
        assertEquals("EGLL\nLHR\nLondon Heathrow\n", search(add, "lhr"));
        ListView list = add.findViewById(R.id.addStationListView);
        list.performItemClick(null, 0, 0);
        // Lays the list out again so the row's check indicator shows the new state.
        listText(list);
        assertEquals(R.drawable.check_indicator_checked, shadowOf(((ImageView) list.getChildAt(0)
                .findViewById(R.id.checkIndicator)).getDrawable()).getCreatedFromResId());
        assertEquals("EDDF\nFRA\nFrankfurt Main\n", search(add, "FRANKF"));
        // The active clip now holds LHR, SFO and JFK, so a fourth station brings up the limit
        // dialog instead.
        list.performItemClick(null, 0, 0);
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(screenText(limit.getWindow().getDecorView()).contains("This version is limited to 3 saved stations."));

        String shown = mainText(main, "London Heathrow");
        // LHR comes before SFO because a newly added station goes to the front of the clip, as the
        // printed order also shows.
        assertTrue(shown, shown.indexOf("LHR") < shown.indexOf("SFO") && !shown.contains("FRA"));
        assertEquals("LHR, SFO, JFK", StationController.getInstance().getActiveClip().printedStations());
    }

    @Test
    public void searchOrder() {
        startMain();
        AddStationActivity add = Robolectric.buildActivity(AddStationActivity.class).setup().get();
        // Three letters: IATA code first, then ICAO prefix, then anywhere else.
        assertEquals("KLAX\nLAX\nLos Angeles Intl\n", search(add, "LAX"));
        // A station already listed isn't listed again for a later hit (FRA in FRANKFURT).
        assertEquals("EDDF\nFRA\nFrankfurt Main\nKSFO\nSFO\nSan Francisco Intl\n", search(add, "FRA"));
        // One, two or four letters: ICAO prefixes sorted, then the other matches in file order.
        String k = search(add, "ks");
        assertTrue(k, k.startsWith("KSFO\nSFO\nSan Francisco Intl\nKSJC\nSJC\nSan Jose Intl\n"));
        // Five or more: names.
        assertEquals("KBOS\nBOS\nBoston Logan Intl\n", search(add, "Logan"));
        // An empty query lists nothing.
        assertEquals("", search(add, ""));
    }

    @Test
    public void clipManagerFromMenu() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ClipManagerActivity clips = open(main.get(), R.id.action_clips, ClipManagerActivity.class);
        clips.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        ListView list = clips.findViewById(R.id.listView);
        // Each row reads title, stations and station count; the new clip "New Clip 1" starts with
        // 0.
        assertEquals("Flight Clip\nSFO, JFK\n2\nNew Clip 1\n0\n", listText(list));

        // Context item 0 on row 1 opens the rename dialog for the new clip.
        clips.onContextItemSelected(contextItem(0, 1));
        Dialog last = null;
        // A blank name and an existing name in other case are both refused; " Home " is accepted
        // and stored trimmed, as the list below shows.
        for (String name : new String[] {"  ", "flight CLIP", " Home "}) {
            // A blank or taken name is refused: the dialog opens again.
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotSame(last, rename);
            last = rename;
            // The dialog's custom frame holds the name field as its first child.
            EditText input = (EditText) ((android.widget.FrameLayout) rename.findViewById(
                    android.support.v7.appcompat.R.id.custom)).getChildAt(0);
            input.setText(name);
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Flight Clip\nSFO, JFK\n2\nHome\n0\n", listText(list));

        // Choosing a clip makes it active and closes the manager, so the main list no longer shows
        // Flight Clip's SFO.
        list.performItemClick(null, 1, 1);
        assertTrue(clips.isFinishing());
        String shown = mainText(main, "Home");
        assertFalse(shown, shown.contains("SFO"));
    }

    @Test
    public void clipRules() throws Exception {
        startMain();
        StationController sc = StationController.getInstance();
        // A colon in the name, or a name already used in any case, is refused.
        assertFalse(sc.addClip("a:b"));
        assertTrue(sc.addClip("Home"));
        assertFalse(sc.addClip("HOME"));
        assertTrue(sc.addClip("Away"));
        ClipManagerActivity clips = Robolectric.buildActivity(ClipManagerActivity.class).setup().get();
        ListView list = clips.findViewById(R.id.listView);

        // Reorder: Away moves above Home; the first row has no arrows.
        clips.onContextItemSelected(contextItem(1, 1));
        listText(list);
        // Row 2 is Away; pressing its move_up arrow swaps it above Home.
        list.getChildAt(2).findViewById(R.id.move_up).performClick();
        assertEquals("Flight Clip\nSFO, JFK\n2\nAway\n0\nHome\n0\n", listText(list));

        // Flight Clip can't be deleted; deleting the active clip makes the first one active.
        clips.onContextItemSelected(contextItem(2, 0));
        // Index 2 is Home after the reorder; it becomes active and gets EDDF, then is deleted.
        sc.setActiveClip(sc.clips.get(2));
        assertTrue(sc.addStation("EDDF"));
        clips.onContextItemSelected(contextItem(2, 2));
        assertEquals("Flight Clip\nSFO, JFK\n2\nAway\n0\n", listText(list));
        assertEquals("Flight Clip", sc.getActiveClip().title);
        assertTrue(sc.includesStation("KSFO"));
        // includesStation looks at the active clip, which fell back to Flight Clip (SFO, JFK)
        // after the deletion.
        assertFalse(sc.includesStation("EDDF"));

        // Lite build: three stations a clip; a station is added once.
        assertTrue(sc.addStation("EGLL"));
        assertFalse(sc.addStation("EDDF"));
        sc.setActiveClip(sc.clips.get(1));
        assertTrue(sc.addStation("EDDF"));
        assertFalse(sc.addStation("EDDF"));

        // The clips, their order and the active one are kept for the next start.
        resetSingletons();
        startMain();
        StationClip active = StationController.getInstance().getActiveClip();
        assertEquals("Away", active.title);
        assertEquals("FRA", active.printedStations());
        // EGLL was added last but prints first, as added stations go to the front.
        assertEquals("LHR, SFO, JFK", StationController.getInstance().clips.get(0).printedStations());
    }
}
