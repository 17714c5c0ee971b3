/*
 * Exercises the settings screen and the settings controller behind it: unit choices, approach
 * minima, the three database update buttons and the raw-METAR preference. The screen tests find
 * views by the text they show and tap them. The unit test calls the controller directly and drops
 * the singletons to check what a fresh start reads back from storage.
 */
package com.vellafen.stationweatherandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vellafen.controller.SettingsController;
import com.vellafen.controller.SettingsController.SCPressureUnit;
import com.vellafen.controller.SettingsController.SCTemperatureUnit;
import com.vellafen.controller.SettingsController.SCVisibilityUnit;
import com.vellafen.controller.SettingsController.SCAltitudeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /** Taps the view under root that shows this text. */
    static boolean tap(View root, String text) {
        // Searches depth-first, clicks the first text view whose text matches exactly, and stops
        // there.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            root.performClick();
            return true;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (tap(((ViewGroup) root).getChildAt(i), text))
                    return true;
        // false means no view under root shows the text, and the callers assert against that.
        return false;
    }

    /**
     * The four minima values and the unit label, joined into one line.
     */
    static String minima(SettingsActivity s) {
        return s.npaEditText.getText() + " " + s.catIEditText.getText() + " " + s.catIIEditText.getText() + " "
                + s.catIIIEditText.getText() + " " + s.minimaNPAUnit.getText();
    }

    @Test
    public void settingsFromMenu() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity s = open(main.get(), R.id.action_settings, SettingsActivity.class);
        View root = s.getWindow().getDecorView();
        // First-run minima are in feet.
        assertEquals("2500 1800 1150 0 ft", minima(s));
        // Choosing Europe switches to meters: 2500 ft × 0.3048 = 762, 1800 ft gives 548.64, shown
        // as 549, and 1150 ft gives 350.52, shown as 351.
        assertTrue(tap(root, "Europe"));
        assertEquals("762 549 351 0 m", minima(s));
        assertTrue(tap(root, "Approach Minima (NPA/CAT I/II/III)"));
        // The raw-METAR choice made here is later read back through isPreferRawMetars.
        assertTrue(tap(root, "Prefer raw METARs"));
        s.npaEditText.setText("");
        // The cleared NPA field is expected to read back as 0, and the other values stay as they
        // were.
        assertEquals("0 549 351 0 m", minima(s));
        assertTrue(tap(root, "Reset Minima"));
        // Reset Minima gives the metric defaults, not a conversion of the feet values.
        assertEquals("750 550 300 0 m", minima(s));
        s.catIEditText.setText("600");

        // The update buttons show the date of the last update in this format.
        String today = new SimpleDateFormat("dd MMM yyyy").format(new Date());
        for (String db : new String[] {"Station", "Runway", "Charts"}) {
            Button button = (Button) (db.equals("Station") ? s.stationDBUpdateButton
                    : db.equals("Runway") ? s.runwayDBUpdateButton : s.chartsDBUpdateButton);
            button.performClick();
            // Each button's label changes to today's date once its download succeeds.
            waitFor(db + " database", () -> button.getText().equals(db + " Database: " + today));
        }
        assertEquals("Charts Database has been updated.", ShadowToast.getTextOfLatestToast());

        SettingsController sc = SettingsController.getInstance();
        // Choosing Europe also set millibar and Celsius.
        assertEquals(SCPressureUnit.SC_PRESSURE_UNIT_MILLIBAR, sc.pressureUnit);
        assertEquals(SCTemperatureUnit.SC_TEMPERATURE_UNIT_CELSIUS, sc.temperatureUnit);
        assertEquals(600, sc.minima_CAT_I, 0);
        assertTrue(sc.isPreferRawMetars());
        // Putting the main screen through stop and restart makes it show the list again, now with
        // the new preference.
        main.pause().stop().restart().start().resume();
        // The list shows raw METARs and approach categories: KJFK's 3 SM is above the NPA minimum.
        waitFor("raw METARs", () -> screenText(main.get().getWindow().getDecorView())
                .contains("JFK\nJohn F Kennedy Intl\nNPA\nKJFK "));
    }

    @Test
    public void databaseUpdatesFail() throws Exception {
        startMain();
        SettingsController sc = SettingsController.getInstance();
        // Waiting for both start-time downloads means the runway label already carries today's
        // date before the failure.
        waitFor("the start's downloads", () -> sc.lastStationDatabaseUpdate.getTime() > 0 && sc.lastRunwayDatabaseUpdate.getTime() > 0);
        server.setFailing(true);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String today = new SimpleDateFormat("dd MMM yyyy").format(new Date());
        s.runwayDBUpdateButton.performClick();
        waitFor("runway failure", () -> "Runway Database update failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Runway Database: " + today, s.runwayDBUpdateButton.getText());
        s.chartsDBUpdateButton.performClick();
        waitFor("charts failure", () -> "Charts Database update failed.".equals(ShadowToast.getTextOfLatestToast()));
        // Charts had no successful download in this test, so its label stays at "Never".
        assertEquals("Charts Database: Never", s.chartsDBUpdateButton.getText());

        // A failed station list download shows the kept date again, and can be tried again.
        for (int attempt = 0; attempt < 2; attempt++) {
            s.stationDBUpdateButton.performClick();
            waitFor("station database", () -> s.stationDBUpdateButton.getText().equals("Station Database: " + today));
        }
    }

    @Test
    public void unitsAndMinima() throws Exception {
        SettingsController.getInstance(RuntimeEnvironment.getApplication());
        // The first getInstance stores the first-run values, and the fresh instance below reads
        // them back.
        resetSingletons(); // the first start's minima are kept
        SettingsController sc = SettingsController.getInstance(RuntimeEnvironment.getApplication());
        // With the defaults, inches of mercury, feet and statute miles come back unchanged, while
        // 20 °C comes back as 68, so temperature defaults to Fahrenheit.
        assertEquals(29.92, sc.pressureInCurrentPressureUnit(29.92), 0);
        assertEquals(1000, sc.altitudeInCurrentAltitudeUnit(1000), 0);
        assertEquals(10, sc.visibilityInCurrentVisibilityUnit(10), 0);
        assertEquals(68, sc.temperatureInCurrentTemperatureUnit(20), 1e-9);
        sc.writePressureUnit(SCPressureUnit.SC_PRESSURE_UNIT_MILLIBAR);
        sc.writeAltitudeUnit(SCAltitudeUnit.SC_ALTITUDE_UNIT_METERS);
        sc.writeTemperatureUnit(SCTemperatureUnit.SC_TEMPERATURE_UNIT_CELSIUS);
        // 29.92 inHg is about 1013.2 hPa, and 1000 ft × 0.3048 = 304.8 m.
        assertEquals(1013.2, sc.pressureInCurrentPressureUnit(29.92), 0.05);
        assertEquals(304.8, sc.altitudeInCurrentAltitudeUnit(1000), 1e-9);
        assertEquals(20, sc.temperatureInCurrentTemperatureUnit(20), 0);

        // First-run minima are in feet; they follow the visibility unit, converted once a change.
        assertEquals(2500, sc.minima_NPA, 0);
        sc.writeVisibilityUnit(SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS);
        // Written twice because minima convert only on a change: the second call must leave 762 as
        // it is rather than scale it again.
        sc.writeVisibilityUnit(SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS);
        // 10 statute miles × 1.60934 = 16.0934 km.
        assertEquals(16.0934, sc.visibilityInCurrentVisibilityUnit(10), 1e-9);
        assertEquals(762, sc.minima_NPA, 1e-9);
        assertEquals(548.64, sc.minima_CAT_I, 1e-9);
        assertEquals(350.52, sc.minima_CAT_II, 1e-9);
        assertEquals(0, sc.minima_CAT_III, 0);
        sc.writeVisibilityUnit(SCVisibilityUnit.SC_VISIBILITY_UNIT_STATUTE_MILES);
        // Switching back to statute miles restores exactly 1800.
        assertEquals(1800, sc.minima_CAT_I, 1e-9);
        sc.writeVisibilityUnit(SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS);
        sc.setMinima_CAT_I(500);
        sc.setTimeZoneUTC(true);

        // Kept for the next start.
        resetSingletons();
        // The fresh instance has only stored values to read.
        sc = SettingsController.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(SCPressureUnit.SC_PRESSURE_UNIT_MILLIBAR, sc.pressureUnit);
        assertEquals(SCAltitudeUnit.SC_ALTITUDE_UNIT_METERS, sc.altitudeUnit);
        assertEquals(SCTemperatureUnit.SC_TEMPERATURE_UNIT_CELSIUS, sc.temperatureUnit);
        assertEquals(SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS, sc.visibilityUnit);
        assertEquals(762, sc.minima_NPA, 0);
        assertEquals(500, sc.minima_CAT_I, 0);
        assertTrue(sc.isTimeZoneUTC());
    }
}
