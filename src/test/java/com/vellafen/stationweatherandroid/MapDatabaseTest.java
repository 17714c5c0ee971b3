/*
 * Checks the map and station-database screens using a simulated device position and weather from
 * the test server. The map tests count markers, check their flight-condition icons and see what a
 * name filter leaves visible. The database tests read the around-me list with its distances and
 * the search list. One test drives the flight-conditions controller directly to show when it asks
 * the server and when it answers from stored conditions. Downloads and filtering finish
 * asynchronously, so each helper runs the main looper until the screen reports that its work is
 * done.
 */
package com.vellafen.stationweatherandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.vellafen.controller.FlightConditionsController;
import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapDatabaseTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Location deviceAt(double lat, double lon) {
        // The fine-location permission is granted so that the app may read the position set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // Set as the GPS provider's last known location; the same Location is returned so that
        // callers can also deliver it as an update.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(here.getProvider(), here);
        return here;
    }

    private static int filter(MapsActivity maps, String text) throws Exception {
        maps.<EditText>findViewById(R.id.mapFilterText).setText(text);
        ((ViewGroup) maps.findViewById(R.id.filterLayout)).getChildAt(1).performClick();
        // The progress view collapses to height 0 once filtering ends; only after that are the
        // marker visibilities final.
        waitFor("the filter", () -> maps.findViewById(R.id.mapProgress).getLayoutParams().height == 0);
        int visible = 0;
        for (Marker m : maps.markers)
            visible += m.isVisible() ? 1 : 0;
        return visible;
    }

    @Test
    public void mapShowsConditionsFiltersAndOpensStation() throws Exception {
        deviceAt(37.62, -122.38);
        MainActivity main = startMain();
        // Takes the first 15 database rows and replaces the last one, so 14 stations have
        // positions and 14 markers are expected.
        String[] rows = Arrays.copyOf(StationController.getInstance().stationDatabase, 15);
        rows[14] = "KXXX,XXX"; // a row without a position, left off the map
        StationController.getInstance().setStationDatabase(rows);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        MapsActivity maps = open(main, MapsActivity.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor("the markers", () -> maps.markers != null && maps.markers.size() == 14);
        // KSFO (in the clip, MVFR), KOAK (VFR), KHAF (no report)
        assertEquals(R.drawable.map_flightcondition_included_mvfr, maps.markers.get(0).getIcon().resourceId);
        assertEquals(R.drawable.map_flightcondition_vfr, maps.markers.get(1).getIcon().resourceId);
        assertEquals(R.drawable.map_flightcondition_unknown, maps.markers.get(4).getIcon().resourceId);

        // Of the 14 markers, only Oakland's should stay visible for "oakland".
        assertEquals(1, filter(maps, "oakland"));
        Marker oakland = maps.markers.get(1);
        assertTrue(oakland.isVisible());
        // tapMarker returns the info window's view, which holds the name and then "ICAO / IATA".
        assertEquals("Oakland Intl\nKOAK / OAK\n", screenText(map[0].tapMarker(oakland)));
        map[0].tapInfoWindow(oakland);
        assertEquals("Oakland Intl|ICAO|KOAK|IATA|OAK|Latitude|37.717 N|Longitude|122.217 W|Elevation|9 '|Station|",
                rows(open(maps, DatabaseDetailActivity.class).getWindow().getDecorView()));
        // An empty filter makes all 14 markers visible again.
        assertEquals(14, filter(maps, ""));
    }

    @Test
    public void filterTapAfterFailedConditionsDownloadDoesNotCrash() throws Exception {
        deviceAt(37.62, -122.38);
        MainActivity main = startMain();
        // The server fails before the map opens, so the conditions download fails, and the dialog
        // waited for below is what reports it.
        server.setFailing(true);
        MapsActivity maps = open(main, R.id.action_map, MapsActivity.class);
        waitFor("the failure", () -> ShadowDialog.getLatestDialog() != null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a crash in the filter task reaches the test
        maps.<EditText>findViewById(R.id.mapFilterText).setText("oakland");
        ((ViewGroup) maps.findViewById(R.id.filterLayout)).getChildAt(1).performClick();
    }

    @Test
    public void flightConditionsAreFetchedAtMostEveryFiveMinutes() throws Exception {
        List<String> calls = new ArrayList<>();
        FlightConditionsController.FlightConditionsLoaderDelegate delegate = new FlightConditionsController.FlightConditionsLoaderDelegate() {
            public void flightConditionsLoaderDidFinish(JSONObject c) {
                // Each result is recorded as the KSFO value, the KBOS value and the KHAF value,
                // with 9 used when KHAF is missing; "249" therefore means KSFO 2 and KBOS 4.
                calls.add(c.optInt("KSFO") + "" + c.optInt("KBOS") + c.optInt("KHAF", 9));
            }
            public void flightConditionsLoaderDidFail() {
                calls.add("failed");
            }
        };
        FlightConditionsController.getInstance(app).delegate = delegate;
        FlightConditionsController.getInstance().performFetch();
        waitFor("1", () -> calls.size() == 1);
        // Dropping the singletons means the new controller knows only what the last fetch stored
        // in preferences.
        resetSingletons(); // the app starts again
        FlightConditionsController controller = FlightConditionsController.getInstance(app);
        controller.delegate = delegate;
        server.setFailing(true);
        controller.performFetch(); // within five minutes: no request, the stored conditions
        waitFor("2", () -> calls.size() == 2);
        // The stored fetch time is moved back by 301000 ms, one second past five minutes, so the
        // next fetch goes to the server, which is still failing.
        app.getSharedPreferences("com.vellafen.settings", Context.MODE_PRIVATE).edit()
                .putLong("flightConditions_lastFetch", System.currentTimeMillis() - 301000).apply();
        controller.performFetch();
        waitFor("3", () -> calls.size() == 3);
        server.setFailing(false);
        // With the server working again, this fetch is expected to give the same 249 as the first
        // one.
        controller.performFetch(); // a failure stores no fetch time
        waitFor("4", () -> calls.size() == 4);
        assertEquals("[249, 249, failed, 249]", calls.toString());
    }

    private DatabaseActivity databaseAt(double lat, double lon) throws Exception {
        Location here = deviceAt(lat, lon);
        MainActivity main = startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_database));
        DatabaseActivity database = open(main, DatabaseActivity.class);
        // The position is delivered as an update through the screen's own location manager.
        shadowOf(database.locationManager).simulateLocation(here);
        // closestLocations stays null until the screen has computed the stations around the
        // position.
        waitFor("the stations around", () -> database.closestLocations != null);
        return database;
    }

    @Test
    public void databaseListsStationsAroundMeAndOpensOne() throws Exception {
        DatabaseActivity database = databaseAt(37.62, -122.38);
        ListView list = database.fragments.get(0).listView;
        // Nearest first, with distances in statute miles, the visibility unit in force when no
        // other unit has been written.
        assertEquals("KSFO|SFO|0.8 mi|San Francisco Intl|KHAF|HAF|9.8 mi|Half Moon Bay|"
                + "KOAK|OAK|11.2 mi|Oakland Intl|KPAO|PAO|18 mi|Palo Alto|", rows(list));
        // Row 1 is Half Moon Bay, and tapping it opens its detail screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Half Moon Bay|ICAO|KHAF|IATA|HAF|Latitude|37.517 N|Longitude|122.5 W|Elevation|66 '|Station|",
                rows(open(database, DatabaseDetailActivity.class).getWindow().getDecorView()));

        // Fragment 1 searches the database as text is entered, and the rows for each query are
        // appended in turn.
        DatabaseActivity.DatabaseFragment search = database.fragments.get(1);
        StringBuilder found = new StringBuilder();
        for (String query : new String[] {"KS", "JFK", "heathrow"}) {
            search.textView.setText(query);
            found.append(rows(search.listView));
        }
        // The three queries are expected to find stations by ICAO code, by IATA code and by name,
        // the last without regard to case.
        assertEquals("KSFO|SFO|San Francisco Intl|KSJC|SJC|San Jose Intl|KJFK|JFK|John F Kennedy Intl|"
                + "EGLL|LHR|London Heathrow|", found.toString());
    }

    @Test
    public void aroundMeKeepsStationsWithin1000KmNearestFirst() throws Exception {
        // 999 km north of Heathrow
        SettingsController.getInstance(app).writeVisibilityUnit(SettingsController.SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS);
        // The visibility unit was set to kilometers, so distances show in km; Heathrow at 999.3 km
        // is still inside the 1000 km limit and comes after the nearer Amsterdam.
        DatabaseActivity database = databaseAt(60.47, -0.4667);
        assertEquals("EHAM|AMS|963.2 km|Amsterdam Schiphol|EGLL|LHR|999.3 km|London Heathrow|",
                rows(database.fragments.get(0).listView));
    }

    @Test
    public void aroundMeIsFilledAfterTheScreenIsRecreated() throws Exception {
        Location here = deviceAt(37.62, -122.38);
        startMain();
        // recreate destroys and rebuilds the activity the way a rotation does; the location goes
        // to the new instance's manager, and its list must still fill.
        ActivityController<DatabaseActivity> rotated = Robolectric.buildActivity(DatabaseActivity.class).setup().recreate();
        shadowOf(rotated.get().locationManager).simulateLocation(here);
        assertEquals("KSFO|SFO|0.8 mi|San Francisco Intl|KHAF|HAF|9.8 mi|Half Moon Bay|"
                + "KOAK|OAK|11.2 mi|Oakland Intl|KPAO|PAO|18 mi|Palo Alto|", rows(rotated.get().fragments.get(0).listView));
    }
}
