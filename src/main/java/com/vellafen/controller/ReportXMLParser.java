/*
 * Parses aviation weather XML holding METAR or TAF reports with XOM into Station/METAR and
 * TAF/TAFForecast objects, hands them to a delegate, and then saves the raw XML to metars.xml or
 * tafs.xml in app-private storage. runWithXMLString reads the data_source element to decide the
 * kind and reset the public lists, then walks the data element's children, sending METAR elements
 * to parseStation and TAF elements to parseTAF. When the XML gives no sky conditions, parseStation
 * reads them from the raw report text. When no flight category is given, it derives one from
 * ceiling and visibility. All timestamps are read in UTC with a single date format.
 */
package com.vellafen.controller;

import android.content.Context;
import android.util.Log;

import com.vellafen.model.METAR;
import com.vellafen.model.SkyCondition;
import com.vellafen.model.Station;
import com.vellafen.model.TAF;
import com.vellafen.model.TAFForecast;
import com.vellafen.model.TAFForecast.TAFForecastType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

public class ReportXMLParser {

    /**
     * Replaced with new lists whenever a data_source element is seen; without one, the lists keep
     * the previous run's contents.
     */
    public List<Station> stations = new ArrayList<Station>();
    public List<TAF> tafs = new ArrayList<TAF>();
    /**
     * Optional; when it is null, parsing still runs and the file is still saved.
     */
    public ReportXmlParserDelegate delegate;

    /**
     * Filter for METAR stations by ICAO; null means every parsed station is kept.
     */
    private List<Station> stationList;
    private Context context;
    private SimpleDateFormat dateFormat;

    public ReportXMLParser(Context context) {
        this.context = context;
        // The 'Z' is a quoted literal, not a zone pattern, so the UTC setting on the next line is
        // what makes the times read as UTC.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void runWithXMLString(String xmlString, List<Station> stationList) {

        // A null string returns before the delegate is called or any file is written.
        if (xmlString == null) {
            return;
        }

        this.stationList = stationList;

        boolean metars = false;

        try {
            Builder parser = new Builder();
            Document doc = parser.build(xmlString, null);
            Element rootElement = doc.getRootElement();
            Element el;

            Element data = null;

            Elements els = rootElement.getChildElements();
            for (int i = 0; i < els.size(); i++) {
                el = els.get(i);

                if (el.getLocalName().equals("data_source")) {
                    // Reads the first attribute of data_source, whatever its name. Only the value
                    // "metars" selects METAR mode; any other value means TAF mode.
                    String val = el.getAttribute(0).getValue();

                    if (val.equals("metars")) {
                        metars = true;
                        stations = new ArrayList<Station>();
                        tafs = new ArrayList<TAF>();
                    } else {
                        stations = new ArrayList<Station>();
                        tafs = new ArrayList<TAF>();
                    }
                } else if (el.getLocalName().equals("data"))
                    data = el;
            }

            els = data.getChildElements();

            for (int i = 0; i < els.size(); i++) {
                el = els.get(i);

                // A document may contain both kinds of element, but only the list matching the
                // data_source mode is reported.
                if (el.getLocalName().equals("METAR")) {

                    Station station = parseStation(el);

                    if (stationList != null) {
                        for (Station st : stationList) {
                            // For example, with a stationList of ABCD and EFGH, a parsed METAR for
                            // WXYZ is dropped. Station objects in the filter are compared only by
                            // icao.
                            if (st.icao.equals(station.icao)) {
                                stations.add(station);
                                break;
                            }
                        }
                    } else {
                        stations.add(station);
                    }

                } else if (el.getLocalName().equals("TAF")) {

                    // TAFs are added without checking stationList.
                    TAF taf = parseTAF(el);
                    tafs.add(taf);

                }
            }

            // A METAR document reports its stations, even when all were filtered out.
            if (metars && delegate != null) {
                delegate.parserFinishedWithStations(stations);
            } else if (delegate != null) {
                // Also chosen for documents that have no data_source element, since metars stays
                // false for them.
                delegate.parserFinishedWithTAFs(tafs);
            }
        } catch (ParsingException | IOException e) {
            // A document that cannot be parsed is not saved, so the kept reports stay.
            return;
        }

        // The file is written after the delegate returns and replaces the previous file of the
        // same kind.
        if (metars) {
            writeToFile("metars.xml", xmlString);
        } else {
            writeToFile("tafs.xml", xmlString);
        }
    }

    /**
     * Relies on element order. raw_text must come before station_id, because station_id attaches
     * the METAR built so far. station_id must come before sky_condition, because that branch
     * counts through curr.metar. A NumberFormatException from a malformed number is not caught
     * here or in runWithXMLString.
     */
    private Station parseStation(Element metarElement) {
        Station curr = new Station();
        METAR metar = null;
        curr.metar = null;

        Element el;
        Elements els = metarElement.getChildElements();

        int skyConditionIterator = 0;
        for (int i = 0; i < els.size(); i++) {
            el = els.get(i);
            String localName = el.getLocalName();
            String value = el.getValue();

            if (localName.equals("raw_text")) {
                metar = new METAR();
                metar.skyConditionsCount = 0;
                metar.rawMetar = value;
            } else if (localName.equals("station_id")) {
                curr.icao = value;
                // From here curr is whatever StationController returns for this ICAO, and later
                // fields are stored on that object.
                curr = StationController.getInstance().stationWithICAO(curr.icao);
                curr.metar = metar;
            } else if (localName.equals("observation_time")) {
                try {
                    // An unparseable time leaves metar.time as it was.
                    metar.time = dateFormat.parse(value);
                } catch (ParseException ignored) {
                }
            } else if (localName.equals("temp_c")) {
                metar.temperature = Double.parseDouble(value);
            } else if (localName.equals("dewpoint_c")) {
                metar.dewpoint = Double.parseDouble(value);
            } else if (localName.equals("wind_dir_degrees")) {
                metar.setWindDirection(Integer.parseInt(value));
            } else if (localName.equals("wind_speed_kt")) {
                metar.windSpeed = Double.parseDouble(value);
            } else if (localName.equals("wind_gust_kt")) {
                metar.windGust = Double.parseDouble(value);
            } else if (localName.equals("visibility_statute_mi")) {
                metar.visibility = Double.parseDouble(value);
            } else if (localName.equals("altim_in_hg")) {
                metar.altimeter = Double.parseDouble(value);
            } else if (localName.equals("wx_string")) {
                metar.weatherString = value;
            } else if (localName.equals("sky_condition")) {
                String skyCover = el.getAttributeValue("sky_cover");
                String cloudBase = el.getAttributeValue("cloud_base_ft_agl");

                // A layer without a base, such as a clear-sky entry, is stored with base 0.
                if (cloudBase == null) {
                    cloudBase = "0";
                }

                // Layers beyond the length of either array are dropped and are not counted.
                if (skyConditionIterator < metar.skyCover.length
                        && skyConditionIterator < metar.cloudBase.length) {
                    metar.skyCover[skyConditionIterator] = skyCover;
                    metar.cloudBase[skyConditionIterator] = Double.parseDouble(cloudBase);
                    skyConditionIterator++;

                    // Count the parsed sky condition on the METAR.
                    curr.metar.skyConditionsCount++;
                }
            } else if (localName.equals("flight_category")) {
                metar.flightCategory = value;
            } else if (localName.equals("vert_vis_ft")) {
                metar.verticalVisibility = Double.parseDouble(value);
            }
        }

        // When the XML gave no layers, they are taken from raw-text groups of 9 characters with
        // "///" at index 6. The first three characters are the cover, and the next three are
        // hundreds of feet. For example, "BKN012///" gives cover BKN at 1200 ft. Up to four groups
        // are used, and later ones are ignored.
        if (curr.metar.skyConditionsCount == 0) {
            String[] units = curr.metar.rawMetar.split(" ");

            for (String word : units) {

                if (word.length() == 9 && word.indexOf("///") == 6) {

                    if (curr.metar.skyConditionsCount == 0) {
                        curr.metar.skyCover[0] = word.substring(0, 3);
                        curr.metar.cloudBase[0] = Double.parseDouble(word.substring(3, 6)) * 100;
                        curr.metar.skyConditionsCount++;
                    } else if (curr.metar.skyConditionsCount == 1) {
                        curr.metar.skyCover[1] = word.substring(0, 3);
                        curr.metar.cloudBase[1] = Double.parseDouble(word.substring(3, 6)) * 100;
                        curr.metar.skyConditionsCount++;
                    } else if (curr.metar.skyConditionsCount == 2) {
                        curr.metar.skyCover[2] = word.substring(0, 3);
                        curr.metar.cloudBase[2] = Double.parseDouble(word.substring(3, 6)) * 100;
                        curr.metar.skyConditionsCount++;
                    } else if (curr.metar.skyConditionsCount == 3) {
                        curr.metar.skyCover[3] = word.substring(0, 3);
                        curr.metar.cloudBase[3] = Double.parseDouble(word.substring(3, 6)) * 100;
                        curr.metar.skyConditionsCount++;
                    }
                }
            }
        }

        // The ceiling is the base of the first BKN or OVC layer in slots 0 to 3 that is below
        // 19999 ft, or 19999 if there is none. Visibility is truncated, so 5.9 counts as 5.
        if (curr.metar.flightCategory == null) {
            int ceiling = 19999;
            int visibility = (int) (curr.metar.visibility);

            if (curr.metar.skyCover[0] != null && curr.metar.cloudBase[0] < 19999 &&
                    (curr.metar.skyCover[0].equals("BKN") || curr.metar.skyCover[0].equals("OVC"))) {
                ceiling = (int) (curr.metar.cloudBase[0]);
            } else if (curr.metar.skyCover[1] != null && curr.metar.cloudBase[1] < 19999 &&
                    (curr.metar.skyCover[1].equals("BKN") || curr.metar.skyCover[1].equals("OVC"))) {
                ceiling = (int) (curr.metar.cloudBase[1]);
            } else if (curr.metar.skyCover[2] != null && curr.metar.cloudBase[2] < 19999 &&
                    (curr.metar.skyCover[2].equals("BKN") || curr.metar.skyCover[2].equals("OVC"))) {
                ceiling = (int) (curr.metar.cloudBase[2]);
            } else if (curr.metar.skyCover[3] != null && curr.metar.cloudBase[3] < 19999 &&
                    (curr.metar.skyCover[3].equals("BKN") || curr.metar.skyCover[3].equals("OVC"))) {
                ceiling = (int) (curr.metar.cloudBase[3]);
            }

            int i;
            // Starts from VFR (3) or MVFR (2); the following checks can only lower the level, so
            // the worst condition wins. For example, with OVC at 800 ft and visibility 10, the
            // start is MVFR, and the ceiling below 1000 gives IFR.
            if (ceiling > 3000 && visibility > 5) {
                // VFR needs both values strictly above the limits: BKN at exactly 3000 ft, or a
                // visibility of 5, gives MVFR.
                i = 3;
            } else {
                i = 2;
            }

            if (ceiling < 1000 || visibility < 3) {
                i = 1;
            }

            // For example, a visibility of 0.5 truncates to 0, which gives LIFR whatever the
            // ceiling is.
            if (ceiling < 500 || visibility < 1) {
                i = 0;
            }

            switch (i) {
                case 0: {
                    curr.metar.flightCategory = "LIFR";
                    break;
                }
                case 1: {
                    curr.metar.flightCategory = "IFR";
                    break;
                }
                case 2: {
                    curr.metar.flightCategory = "MVFR";
                    break;
                }
                case 3: {
                    curr.metar.flightCategory = "VFR";
                    break;
                }
            }
        }

        return curr;
    }

    /**
     * Copies the TAF header fields and appends one TAFForecast per forecast child, in document
     * order. Unparseable times leave their fields unset, and non-numeric numbers throw
     * NumberFormatException.
     */
    private TAF parseTAF(Element tafElement) {
        TAF curr = new TAF();

        Element el;
        Elements els = tafElement.getChildElements();

        for (int i = 0; i < els.size(); i++) {
            el = els.get(i);
            String localName = el.getLocalName();
            String value = el.getValue();

            if (localName.equals("raw_text"))
                curr.rawTAF = value;
            else if (localName.equals("station_id"))
                curr.icao = value;
            else if (localName.equals("issue_time")) {
                try {
                    curr.issueTime = dateFormat.parse(value);
                } catch (ParseException ignored) {
                }
            } else if (localName.equals("valid_time_from")) {
                try {
                    curr.timeValidFrom = dateFormat.parse(value);
                } catch (ParseException ignored) {
                }

            } else if (localName.equals("valid_time_to")) {
                try {
                    curr.timeValidTo = dateFormat.parse(value);
                } catch (ParseException ignored) {
                }

            } else if (localName.equals("forecast")) {

                TAFForecast forecast = new TAFForecast();
                Element fcastEl;
                Elements fcastEls = el.getChildElements();

                int skyConditionIterator = 0;
                for (int j = 0; j < fcastEls.size(); j++) {
                    fcastEl = fcastEls.get(j);
                    String fcastLocalName = fcastEl.getLocalName();
                    String fcastValue = fcastEl.getValue();

                    if (fcastLocalName.equals("fcst_time_from")) {
                        try {
                            forecast.timeFrom = dateFormat.parse(fcastValue);
                        } catch (ParseException ignored) {
                        }
                    } else if (fcastLocalName.equals("fcst_time_to")) {
                        try {
                            forecast.timeTo = dateFormat.parse(fcastValue);
                        } catch (ParseException ignored) {
                        }
                    } else if (fcastLocalName.equals("change_indicator")) {
                        // Any other change indicator leaves tafForecastType as TAFForecast() sets
                        // it.
                        if (fcastValue.equals("TEMPO")) {
                            forecast.tafForecastType = TAFForecastType.TEMPO;
                        } else if (fcastValue.equals("BECMG")) {
                            forecast.tafForecastType = TAFForecastType.BECMG;
                        } else if (fcastValue.equals("FM")) {
                            forecast.tafForecastType = TAFForecastType.FM;
                        } else if (fcastValue.equals("PROB")) {
                            forecast.tafForecastType = TAFForecastType.PROB;
                        }
                    } else if (fcastLocalName.equals("time_becoming")) {
                        try {
                            forecast.timeBCMG = dateFormat.parse(fcastValue);
                        } catch (ParseException ignored) {
                        }
                    } else if (fcastLocalName.equals("probability")) {
                        forecast.probability = Integer.parseInt(fcastValue);
                    } else if (fcastLocalName.equals("wind_dir_degrees")) {
                        forecast.windDirection = Integer.parseInt(fcastValue);
                    } else if (fcastLocalName.equals("wind_speed_kt")) {
                        forecast.windSpeed = Integer.parseInt(fcastValue);
                    } else if (fcastLocalName.equals("wind_gust_kt")) {
                        forecast.windGust = Integer.parseInt(fcastValue);
                    } else if (fcastLocalName.equals("wind_shear_hgt_ft_agl")) {
                        forecast.windShearHeight = Integer.parseInt(fcastValue);
                    } else if (fcastLocalName.equals("wind_shear_dir_degrees")) {
                        forecast.windShearDirection = Integer.parseInt(fcastValue);
                    } else if (fcastLocalName.equals("wind_shear_speed_kt")) {
                        forecast.windShearSpeed = Integer.parseInt(fcastValue);
                    } else if (fcastLocalName.equals("visibility_statute_mi")) {
                        forecast.visibility = Double.parseDouble(fcastValue);
                    } else if (fcastLocalName.equals("altim_in_hg")) {
                        forecast.altimeter = Double.parseDouble(fcastValue);
                    } else if (fcastLocalName.equals("vert_vis_ft")) {
                        forecast.verticalVisibility = Double.parseDouble(fcastValue);
                    } else if (fcastLocalName.equals("wx_string")) {
                        forecast.weatherString = fcastValue;
                    } else if (fcastLocalName.equals("sky_condition")) {
                        // Sky conditions beyond the fourth are ignored.
                        if (skyConditionIterator != 4) {
                            String skyCover = fcastEl.getAttributeValue("sky_cover");
                            String cloudBase = fcastEl.getAttributeValue("cloud_base_ft_agl");

                            if (cloudBase == null) {
                                cloudBase = "0";
                            }

                            String cloudType = fcastEl.getAttributeValue("cloud_type");

                            SkyCondition skyCondition = new SkyCondition();
                            skyCondition.skyCover = skyCover;
                            // Unlike the METAR path, the base is read as an integer, so a value
                            // with a fraction throws.
                            skyCondition.cloudBase = Integer.parseInt(cloudBase);
                            skyCondition.cloudType = cloudType;

                            // The counter stops at 4, so at most the slots 0 to 3 are written.
                            forecast.skyConditions[skyConditionIterator] = skyCondition;

                            skyConditionIterator++;
                        }
                    } else if (fcastLocalName.equals("turbulence_condition")) {
                    } else if (fcastLocalName.equals("icing_condition")) {
                    } else if (fcastLocalName.equals("temperature")) {
                    }
                }
                curr.forecasts.add(forecast);
            }
        }

        return curr;
    }

    private void writeToFile(String filename, String data) {
        try {
            // MODE_PRIVATE replaces any existing file of that name. The bytes come from the
            // platform default charset.
            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file's lines, each followed by "\n", or "" when the file is missing or cannot be
     * read.
     */
    private String readFromFile(String filename) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(filename);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString + "\n");
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * After a successful parse, exactly one of these methods is called, chosen by the data_source
     * mode.
     */
    public interface ReportXmlParserDelegate {
        void parserFinishedWithStations(List<Station> stations);

        void parserFinishedWithTAFs(List<TAF> tafs);
    }
}
