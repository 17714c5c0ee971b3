/*
 * Checks the rules the weather list rests on, using the parser and the model directly. The first
 * test feeds eight METARs to ReportXMLParser and checks the flight category. Where a report gives
 * none, the category is derived from visibility and the lowest broken or overcast layer; a given
 * category is kept. It also checks that the raw XML is saved to metars.xml. The second test sets
 * winds on known stations and checks which runway getWeatherSummary prefers, then rewrites
 * runways.csv for one field and reloads it. The third reads a station line with empty fields.
 */
package com.vellafen.stationweatherandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.helper.FileHelper;
import com.vellafen.controller.ReportXMLParser;
import com.vellafen.controller.RunwayController;
import com.vellafen.controller.StationController;
import com.vellafen.model.METAR;
import com.vellafen.model.Station;
import com.vellafen.model.TAF;
import com.vellafen.model.WeatherSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules that the weather list rests on: flight category and preferred runway. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest extends AppTest {

    /**
     * Wraps the METAR fragments in the response and data elements that the parser reads them from.
     */
    private static String metarXml(String... metars) {
        StringBuilder x = new StringBuilder("<response><data_source name=\"metars\"/><data>");
        for (String m : metars)
            x.append("<METAR>").append(m).append("</METAR>");
        return x.append("</data></response>").toString();
    }

    private static String sky(String cover, int base) {
        return "<sky_condition sky_cover=\"" + cover + "\" cloud_base_ft_agl=\"" + base + "\"/>";
    }

    @Test
    public void parserDerivesFlightCategoryWhenTheReportGivesNone() {
        Context context = RuntimeEnvironment.getApplication();
        StationController.getInstance(context);
        List<Station> parsed = new ArrayList<>();
        ReportXMLParser parser = new ReportXMLParser(context);
        parser.delegate = new ReportXMLParser.ReportXmlParserDelegate() {
            public void parserFinishedWithStations(List<Station> stations) { parsed.addAll(stations); }
            public void parserFinishedWithTAFs(List<TAF> tafs) { }
        };
        // Worked cases: KSFO's FEW 800 is ignored and BKN 4000 gives VFR; KOAK's BKN 2500 gives
        // MVFR; KSJC's 2.9 mi gives IFR; KLAX's OVC 400 and KBOS's 0.5 mi give LIFR; KDEN's 5 mi
        // gives MVFR. KJFK has no sky elements, so its ceiling of 700 comes from "BKN007" in the
        // raw text and gives IFR. EGLL's reported LIFR is kept despite 10 mi visibility.
        String[] metars = {
            "<raw_text>KSFO 1</raw_text><station_id>KSFO</station_id><visibility_statute_mi>10</visibility_statute_mi>" + sky("FEW", 800) + sky("BKN", 4000),
            "<raw_text>KOAK 2</raw_text><station_id>KOAK</station_id><visibility_statute_mi>10</visibility_statute_mi>" + sky("SCT", 1000) + sky("BKN", 2500),
            "<raw_text>KSJC 3</raw_text><station_id>KSJC</station_id><visibility_statute_mi>2.9</visibility_statute_mi>" + sky("CLR", 0),
            "<raw_text>KLAX 4</raw_text><station_id>KLAX</station_id><visibility_statute_mi>10</visibility_statute_mi>" + sky("OVC", 400),
            "<raw_text>KBOS 5</raw_text><station_id>KBOS</station_id><visibility_statute_mi>0.5</visibility_statute_mi>",
            "<raw_text>KDEN 6</raw_text><station_id>KDEN</station_id><visibility_statute_mi>5</visibility_statute_mi>" + sky("SKC", 0),
            "<raw_text>KJFK 7 BKN007/// 10/05</raw_text><station_id>KJFK</station_id><visibility_statute_mi>10</visibility_statute_mi>",
            "<raw_text>EGLL 8</raw_text><station_id>EGLL</station_id><visibility_statute_mi>10</visibility_statute_mi><flight_category>LIFR</flight_category>",
        };
        parser.runWithXMLString(metarXml(metars), null);
        StringBuilder categories = new StringBuilder();
        for (Station s : parsed)
            categories.append(s.icao).append('=').append(s.metar.flightCategory).append(' ');
        assertEquals("KSFO=VFR KOAK=MVFR KSJC=IFR KLAX=LIFR KBOS=LIFR KDEN=MVFR KJFK=IFR EGLL=LIFR ", categories.toString());
        // Index 6 is KJFK; BKN007 means 7 hundred feet, so the ceiling is 700.
        assertEquals(700.0, parsed.get(6).metar.ceiling(), 0);
        assertTrue(FileHelper.readFromFile("metars.xml", context).contains("KJFK 7 BKN007///"));
    }

    /**
     * Replaces the station's METAR with one that holds only wind and returns the summary computed
     * from it.
     */
    private static WeatherSummary windAt(String icao, int direction, double speed, double gust) {
        Station station = StationController.getInstance().stationWithICAO(icao);
        station.metar = new METAR();
        station.metar.setWindDirection(direction);
        station.metar.windSpeed = speed;
        station.metar.windGust = gust;
        return station.getWeatherSummary();
    }

    private static String runway(WeatherSummary s) {
        // The casts truncate the headwind and crosswind toward zero, so a crosswind of -1.8 prints
        // as -1.
        return s.preferredRunway.designator + " " + (int) s.headwind_kts + "/" + (int) s.crosswind_kts;
    }

    @Test
    public void preferredRunwayHasMostHeadwindThenLeastCrosswindThenLength() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StationController.getInstance(context);
        RunwayController.getInstance(context);
        // With a gust of 24, the 24 kt headwind shows that the gust and not the 16 kt mean wind is
        // used.
        assertEquals("28R 24/-1", runway(windAt("KSFO", 290, 16, 24)));
        assertEquals("01R 10/-2", runway(windAt("KSFO", 10, 10, 0)));
        // Variable wind counts fully as tailwind and crosswind on every runway: the first is kept.
        assertEquals("10L -5/5", runway(windAt("KSFO", 0, 5, 0)));
        // The closed runway 11/29 of KSJC is left out.
        assertEquals("12R 14/-6", runway(windAt("KSJC", 110, 15, 0)));
        // Equal winds: the longer runway, whichever end comes first in the list.
        assertEquals("13R 10/0", runway(windAt("KJFK", 121, 10, 0)));
        assertEquals("31L 10/0", runway(windAt("KJFK", 301, 10, 0)));
        // An unknown station has no runways, so no runway is preferred.
        assertNull(windAt("ZZZZ", 110, 15, 0).preferredRunway);

        // A runway without designators is skipped, and the next one starts the choice afresh.
        FileHelper.writeToFile("runways.csv", "KPAO,100,50,ASP,1,0,,37.46,-122.12,5,0,0,,37.46,-122.11,5,0,0\n"
                + "KPAO,2443,70,ASP,1,0,13,37.46366,-122.11880,5,148.6,0,31,37.45794,-122.11441,5,328.6,0", context);
        // The singletons are reset so that the rewritten runways.csv is read again.
        resetSingletons();
        StationController.getInstance(context);
        RunwayController.getInstance(context);
        Station paloAlto = StationController.getInstance().stationWithICAO("KPAO");
        paloAlto.metar = new METAR();
        paloAlto.metar.setWindDirection(330);
        paloAlto.metar.windSpeed = 20;
        // The file's first KPAO line has empty designators and is skipped. A 330° wind lies 1.4°
        // off runway 31 (328.6°) and a 150° wind lies 1.4° off runway 13 (148.6°), so each picks
        // that end.
        assertEquals("31", paloAlto.getWeatherSummary().preferredRunway.designator);
        paloAlto.metar.setWindDirection(150);
        paloAlto.metar.windSpeed = 10;
        assertEquals("13", paloAlto.getWeatherSummary().preferredRunway.designator);
    }

    @Test
    public void stationLineWithEmptyElevationAndVariationIsRead() {
        // The line gives 10-30N, which reads as 10 + 30/60 = 10.5, and 020-15E, which reads as 20
        // + 15/60 = 20.25. The empty elevation and variation fields become 0.0.
        Station station = StationController.getInstance(RuntimeEnvironment.getApplication())
                .stationWithICAO("ZZZZ", new String[] {"ZZZZ,,10-30N,020-15E,Test Field,,,UTC"});
        assertEquals("Test Field 10.5 20.25 0.0 0.0 UTC", station.name + " " + station.latitude + " " + station.longitude + " "
                + station.elevation + " " + station.magnetic_variation + " " + station.timeZone.getID());
    }
}
