/*
 * Keeps the user's weather stations in named clips, saves them to a text file, and fetches METAR
 * and TAF reports for them with Volley. A single instance is built by getInstance(Context), which
 * loads the station database and then the clip file. After that, `stations` is the same list
 * object as the active clip's stations, so edits to it change that clip. Refreshes send one METAR
 * and one TAF GET request. Each response is parsed by a ReportXMLParser on the thread that started
 * the refresh, and the delegate is told once both have finished. The remaining helpers turn
 * weather and sky-cover codes into text and pick and merge TAF forecasts for a given time.
 */
package com.vellafen.controller;

import android.content.Context;
import android.os.Handler;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.helper.FileHelper;
import com.vellafen.Version;
import com.vellafen.model.SkyCondition;
import com.vellafen.model.Station;
import com.vellafen.model.StationClip;
import com.vellafen.model.TAF;
import com.vellafen.model.TAFForecast;
import com.vellafen.model.TAFForecast.TAFForecastType;
import com.vellafen.stationweatherandroid.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Holds all shared state for the station screens: clips, the active clip, the station database,
 * TAFs and the request-in-flight flags.
 */
public class StationController {

    /**
     * Receives the callbacks: DidUpdate after a response has been parsed, DidFailToUpdate on the
     * first request error of a refresh, DidAddStation from addStation and DidSetClip from
     * setActiveClip.
     */
    public interface StationControllerDelegate {
        public void stationControllerDidUpdate();
        public void stationControllerDidFailToUpdate();
        public void stationControllerDidFetchStationCorrections();
        public void stationControllerDidAddStation();
        public void stationControllerDidSetClip();
    }

    /**
     * Keeps the application context, not the caller's context, because the singleton outlives any
     * single screen. The database is read here, and the clip list is read by getInstance right
     * after construction.
     */
    private StationController(Context parentContext)
    {
        this.context = parentContext.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(parentContext.getApplicationContext());
        this.requestQueue.start();
        readStationDatabase();
        this.updateFailed = false;
        this.updatingMETAR = false;
        this.updatingTAF = false;
        if(Version.LITE)
            System.out.println("+++++ Lite Version +++++");
        else
            System.out.println("+++++ Full Version +++++");
    }

    /**
     * Creates the instance only on the first call; on later calls the context argument is ignored.
     */
    public static StationController getInstance(Context parentContext)
    {
        if(instance == null) {
            instance = new StationController(parentContext);
            instance.readStationList();
        }
        return instance;
    }
    /**
     * Returns null until the Context overload has run once.
     */
    public static StationController getInstance() {
        return  instance;
    }

    /**
     * Writes one line per clip as "title:CODE,CODE". The active clip gets ":1" appended, so an
     * active clip with no stations becomes "Title::1", which readStationList splits back into
     * three fields and marks active again.
     */
    public void writeStationList() {
        String fileText = "";
        for(StationClip clip : clips) {
            StringBuilder clipText = new StringBuilder(clip.title + ":");
            for (Station station : clip.stations) {
                clipText.append(station.icao).append(",");
            }
            // Removes the trailing comma only when something was appended, so an empty clip keeps
            // "Title:".
            if(clip.stations.size()>0)
                clipText.deleteCharAt(clipText.length()-1);
            // Compares by reference, so only the exact active clip object is marked.
            if(activeClip == clip) {
                clipText.append(":1");
            }
            fileText += clipText.toString() + "\n";
        }

        FileHelper.writeToFile(CLIPS_FILE_NAME,fileText, this.context);
    }

    /**
     * Rebuilds clips, stations and activeClip from the clip file, creating the file first when it
     * is missing or empty.
     */
    public void readStationList() {
        /* Compatibility check */
        String fileData = FileHelper.readFromFile(CLIPS_FILE_NAME, this.context);
        // With no clip file, an older single-list file is wrapped as the "Flight Clip" line and
        // saved.
        if(fileData == null || fileData.length() == 0) {
            /* Compatibility with older versions */
            String oldUserStations = FileHelper.readFromFile("userstations.txt", this.context);
            if(oldUserStations != null) {
                // There is an old file with stations list
                fileData = "Flight Clip:" + oldUserStations;
                FileHelper.writeToFile(CLIPS_FILE_NAME,fileData, this.context);
                // The recursive call parses the migrated text. This call then continues with the
                // same text and rebuilds the lists from scratch, ending in the same state.
                readStationList();
            }
        }
        // With still no data, writes a default clip; the Version.LITE variant holds two codes and
        // the full variant three.
        if(fileData == null || fileData.length() == 0) {
            if(Version.LITE)
                fileData = "Flight Clip:KSFO,KJFK";
            else
                fileData = "Flight Clip:KSFO,KJFK,EGLL";
            FileHelper.writeToFile(CLIPS_FILE_NAME,fileData, this.context);
        }

        // Resets state first, so repeated calls replace the lists instead of appending to them.
        clips = new ArrayList<>();
        stations = new ArrayList<>();
        activeClip = null;

        String[] clipsLines = fileData.split("\n");
        for(String cl : clipsLines) {
            // Skips blank lines, such as the one after the final newline.
            if(cl.length() == 0)
                continue;
            // ':' separates title, station list and active marker, which is why addClip rejects
            // titles containing ':'.
            String[] clipData = cl.split(":");
            // A line holding only a title gets an empty station string.
            StationClip c = new StationClip(clipData[0], clipData.length > 1 ? clipData[1] : "");
            clips.add(c);
            // Any third field marks the clip active; if several lines have one, the last one wins.
            if(clipData.length == 3) {
                activeClip = c;
                stations = c.stations;
            }
        }

        /* Make sure we always have an active clip */
        if(activeClip == null) {
            // Falls back to the first clip, which relies on the file holding at least one
            // non-blank line.
            activeClip = clips.get(0);
            stations = activeClip.stations;
        }
    }

    /**
     * Saves at once so the ":1" marker moves to the new clip, then notifies the delegate after the
     * write.
     */
    public void setActiveClip(StationClip clip)
    {
        this.activeClip = clip;
        this.stations = clip.stations;
        writeStationList();

        if(this.delegate != null)
            this.delegate.stationControllerDidSetClip();
    }

    public StationClip getActiveClip() {
        return this.activeClip;
    }

    /**
     * Matches codes exactly and case-sensitively, and looks only at the active clip.
     */
    public boolean includesStation(String icaoCode) {
        for(Station s : this.stations) {
            if(s.icao.equals(icaoCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the list downloaded by updateStationList and falls back to the bundled raw resource
     * when that file can't be read.
     */
    public void readStationDatabase()
    {
        String[] stationLines = FileHelper.readArrayFromFile(STATION_DATABASE_FILE_NAME, this.context);
        if(stationLines == null)
            stationLines = FileHelper.readArrayFromFile(R.raw.stationlist, this.context);

        this.setStationDatabase(stationLines);
    }

    public void setStationDatabase(String[] array)
    {
        this.stationDatabase = array;
    }

    /**
     * Returns false for a title containing ':' or one that matches an existing title ignoring
     * case; for example "home" is refused when "Home" exists. New clips go to the end with no
     * stations and are not made active.
     */
    public boolean addClip(String clipName) {

        if(clipName.contains(":")) {
            /* Invalid name */
            return false;
        }

        String nameLowercased = clipName.toLowerCase();

        for(StationClip c : clips) {
            if(c.title.toLowerCase().equals(nameLowercased)) {
                /* Clip name already exists */
                return false;
            }
        }

        StationClip clip = new StationClip(clipName, null);
        clips.add(clip);
        writeStationList();
        return true;
    }

    /**
     * Only a clip titled exactly "Flight Clip" is protected. If the active clip is removed, the
     * first remaining clip becomes active and `stations` is re-pointed to it before saving.
     */
    public boolean removeClip(StationClip clip) {

        /* The 'Flight Clip' can't be removed */
        if(clip.title.equals("Flight Clip"))
            return false;

        clips.remove(clip);
        if(activeClip == clip) {
            activeClip = clips.get(0);
            stations = activeClip.stations;
        }
        writeStationList();
        return true;
    }

    /**
     * Adds to the active clip only. With Version.LITE, three stations is the limit: size 3 > 2
     * refuses the fourth. Codes already present are refused. The new Station has only its code
     * set, and it goes to the front of the list.
     */
    public boolean addStation(String ICAO)
    {
        if(Version.LITE && stations.size() > 2)
            return false;

        for(Station s : stations)
        {
            if(s.icao.equals(ICAO))
                return false;
        }

        Station st = new Station();
        st.icao = ICAO;
        // Index 0 puts the newest station at the top and first in the saved line.
        stations.add(0, st);
        writeStationList();
        if(delegate != null)
            delegate.stationControllerDidAddStation();
        return true;
    }

    /**
     * Removes only the first station with a matching code, and saves only when something was
     * removed.
     */
    public void removeStation(String ICAO)
    {
        Station toRemove = null;

        for(Station s : stations)
        {
            if(s.icao.equals(ICAO))
            {
                toRemove = s;
                break;
            }
        }

        if(toRemove != null)
        {
            stations.remove(toRemove);
            writeStationList();
        }
    }

    public Station stationWithICAO(String ICAO) {
        return stationWithICAO(ICAO, null);
    }

    /**
     * Always returns a Station carrying the given code. Other fields are filled only from the
     * first database line whose first four characters equal the code, so only four-character codes
     * can match. Uses this.stationDatabase when no array is given.
     */
    public Station stationWithICAO(String ICAO, String[] stationNameDatabase)
    {
        Station station = new Station();
        station.icao = ICAO;

        if(stationNameDatabase == null)
            stationNameDatabase = stationDatabase;

        if(stationNameDatabase != null) {
            for (String stationLine : stationNameDatabase) {
                if ((stationLine.length() >= 4) && (stationLine.substring(0, 4).equals(ICAO))) {
                    // Split the line (comma separated values)
                    String[] values = stationLine.split(",");
                    // col 0 - ICAO
                    // col 1 - IATA
                    // col 2 - latitude
                    // col 3 - longitude
                    // col 4 - airport name
                    // col 5 - elevation (optional)
                    // col 6 - magnetic variation (optional)
                    // col 7 - time zone (optional)
                    station.iata = values[1];
                    // An empty column 1 becomes null rather than an empty string.
                    if (station.iata.length() == 0)
                        station.iata = null;

                    station.name = values[4];

                    // Degrees come from characters 0–1 and minutes from 3–4; character 2 is
                    // skipped. A trailing S makes the value negative: degrees 37 and minutes 30
                    // with S give −(37 + 30/60) = −37.5.
                    station.latitude = (Double.parseDouble(values[2].substring(0, 2)) + Double.parseDouble(values[2].substring(3, 5)) / 60.0) * (values[2].substring(values[2].length() - 1).equals("S") ? -1.0 : 1.0);
                    // Longitude uses three degree digits, characters 0–2, and minutes at 4–5.
                    // Degrees 122 and minutes 24 with W give −(122 + 24/60) = −122.4.
                    station.longitude = (Double.parseDouble(values[3].substring(0, 3)) + Double.parseDouble(values[3].substring(4, 6)) / 60.0) * (values[3].substring(values[3].length() - 1).equals("W") ? -1.0 : 1.0);
                    // Elevation and magnetic variation default to 0 when their columns are absent
                    // or empty.
                    station.elevation = values.length >= 6 && values[5].length() > 0 ? Double.parseDouble(values[5]) : 0.0;
                    station.magnetic_variation = values.length >= 7 && values[6].length() > 0 ? Double.parseDouble(values[6]) : 0.0;
                    // TimeZone.getTimeZone returns GMT for an unknown ID. Without column 7 the
                    // zone stays null.
                    station.timeZone = values.length >= 8 ? TimeZone.getTimeZone(values[7]) : null;
                    return station;
                }
            }
        }
        return station;
    }


    /**
     * Returns false without requesting anything when the active clip is empty; otherwise it starts
     * a refresh that may cover every clip, depending on settings.
     */
    public boolean refreshData(ReportXMLParser xmlParser)
    {
        if(stations.size() == 0)
            return false;

        String icaos = "";
        for(Station station : stations) {
            icaos += station.icao + ",";
        }
        icaos.substring(0, icaos.length()-1);
        updateWeatherWithReportXmlParser(xmlParser);
        return true;
    }

    /**
     * Joins the collected codes as "A,B,C" and sends both requests. The two-argument request
     * methods parse into this.stations, the active clip's list, even when codes from other clips
     * are included.
     */
    public void updateWeatherWithReportXmlParser(ReportXMLParser reportXmlParser)
    {
        List<Station> stationsToUpdate = collectStationsToRefresh();
        this.stationListParsingFilter = stationsToUpdate;

        StringBuilder icaos = new StringBuilder();
        for(Station station : stationsToUpdate) {
            icaos.append(station.icao).append(",");
        }

        if(icaos.length() > 0) {
            icaos.deleteCharAt(icaos.length()-1);
        }

        this.updateMetarsWithStations(icaos.toString(), reportXmlParser);
        this.updateTafsWithStations(icaos.toString(), reportXmlParser);
    }

    /**
     * Removes duplicates by code and keeps the first Station object met in clip order. With
     * refresh-all set, clips [A,B] and [B,C] give [A, B from the first clip, C]; without it, only
     * the active clip's stations are used.
     */
    private List<Station> collectStationsToRefresh() {
        /* Collect all the stations from all the clips
         * or from active clip only (depending on the preferences) */
        List<Station> stationsToUpdate = new ArrayList<>();
        boolean refreshAllClips = SettingsController.getInstance().refreshAllClips;
        for (StationClip clip: clips) {
            if(refreshAllClips || clip == activeClip) {
                for (Station stationToAdd : clip.stations) {
                    boolean alreadyInList = false;
                    for (Station alreadyAddedStation : stationsToUpdate) {
                        if (stationToAdd.icao.equals(alreadyAddedStation.icao)) {
                            alreadyInList = true;
                            break;
                        }
                    }
                    if (!alreadyInList) {
                        stationsToUpdate.add(stationToAdd);
                    }
                }
            }
        }
        return stationsToUpdate;
    }


    public void updateMetarsWithStations(String icaos, ReportXMLParser reportXMLParser) {
        this.updateMetarsWithStations(icaos, reportXMLParser, this.stations);
    }

    public void updateTafsWithStations(String icaos, ReportXMLParser reportXMLParser) {
        this.updateTafsWithStations(icaos, reportXMLParser, this.stations);
    }

    /**
     * Does nothing while a METAR request is in flight or when no codes remain after spaces are
     * removed. updateFailed is reset so a new failure can be reported again.
     */
    public void updateMetarsWithStations(String icaos, final ReportXMLParser reportXMLParser, final List<Station> stations)
    {
        if(this.updatingMETAR)
            return;
        icaos = icaos.trim().replace(" ", "");
        if(icaos.equals(""))
            return;

        this.updatingMETAR = true;
        this.updateFailed = false;
        RequestQueue queue = this.requestQueue;
        // Clears the Volley cache so a refresh can't be answered with a stored response.
        queue.getCache().clear();
        // A Handler built with no arguments is bound to the calling thread's Looper, so parsing
        // and delegate calls run on that thread; the caller must have a Looper.
        final Handler handler = new Handler();

        // The report window is 168 hours when expired METARs are wanted and 1.25 hours otherwise.
        final String url = SERVER_METAR_URL + "&hoursBeforeNow=" + (SettingsController.getInstance().loadExpiredMetars ? "168" : "1.25") + "&mostRecentForEachStation=constraint&stationString=" + icaos;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // The flag is cleared before the TAF flag is read. If the METAR arrives while the
                // TAF is pending, lastToFinish is false; when the TAF then arrives, it sees
                // updatingMETAR false and notifies.
                updatingMETAR = false;
                // The delegate is told about the update after the parse, and only when the TAF
                // request is no longer in flight, so a paired refresh reports once.
                final boolean lastToFinish = !updatingTAF;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportXMLParser.runWithXMLString(response, stations);
                        if(lastToFinish && delegate != null)
                            delegate.stationControllerDidUpdate();
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both request types share updateFailed, so when both fail in one refresh the
                // delegate hears about it only once.
                if(!updateFailed && delegate != null)
                    delegate.stationControllerDidFailToUpdate();

                updateFailed = true;
                updatingMETAR = false;
            }
        }) {
            // Sends a fixed User-agent header with this request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("User-agent", "Mozilla/5.0");
                return parameters;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Same flow as the METAR request, using the TAF flag and a fixed window of the last three
     * hours with the most recent TAF per station.
     */
    public void updateTafsWithStations(String icaos, final ReportXMLParser reportXMLParser, final List<Station> stations)
    {
        if(this.updatingTAF)
            return;
        icaos = icaos.trim().replace(" ", "");
        if(icaos.equals(""))
            return;

        this.updatingTAF = true;
        this.updateFailed = false;
        RequestQueue queue = this.requestQueue;
        queue.getCache().clear();
        final Handler handler = new Handler();

        final String url = SERVER_TAF_URL + "&stationString=" + icaos +"&hoursBeforeNow=3&mostRecentForEachStation=true";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                updatingTAF = false;
                final boolean lastToFinish = !updatingMETAR;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportXMLParser.runWithXMLString(response, stations);
                        if(lastToFinish && delegate != null)
                            delegate.stationControllerDidUpdate();
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!updateFailed && delegate != null)
                    delegate.stationControllerDidFailToUpdate();

                updateFailed = true;
                updatingTAF = false;
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("User-agent", "Mozilla/5.0");
                return parameters;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Copies each METAR onto the active clip's station with the same code. Stations missing from
     * the active list are ignored, and the first match wins.
     */
    public void assignStationsWithWeather(List<Station> stationsWithWeather)
    {
        for(Station station : stations) {
            for (Station stationWithWeather : stationsWithWeather) {
                if (stationWithWeather.icao.equals(station.icao)) {
                    station.metar = stationWithWeather.metar;
                    break;
                }
            }
        }
    }

    /**
     * Runs only when both lists are non-empty. Each TAF goes to the first active station with its
     * code, so a later TAF with the same code replaces an earlier one.
     */
    public void assignTAFstoStations() {
        if(tafs != null && tafs.size() != 0 && stations != null && stations.size() != 0) {
            for(TAF taf : tafs) {
                for (Station station : stations) {
                    if (taf.icao.equals(station.icao)) {
                        station.taf = taf;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the TAF on the first active station with a matching code and does nothing when none
     * matches.
     */
    public void setTAFForStation(TAF taf) {
        for(Station station : stations) {
            if(station.icao.equals(taf.icao)) {
                station.taf = taf;
                break;
            }
        }
    }

    /**
     * A request that always decodes the body as UTF-8, whatever charset the response headers
     * declare.
     */
    public class StringUTF8Request extends StringRequest
    {

        public StringUTF8Request(int requestType, final String url,
                                 Response.Listener<String> myStringListener,
                                 Response.ErrorListener errorListener) {

            super(requestType, url, myStringListener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                return Response.success(new String(response.data, "UTF-8"),
                        HttpHeaderParser.parseCacheHeaders(response));
            }catch (UnsupportedEncodingException e){
                // Falls back to Volley's own header-based decoding.
                return super.parseNetworkResponse(response);
            }
        }

    }

    /**
     * Downloads the station list and replaces the local database file. At most one download runs
     * at a time: extra calls while one is pending return without running completionHandler.
     */
    public void updateStationList(final Runnable completionHandler) {
        if(updatingStationDB) {
            return;
        }
        updatingStationDB = true;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, SERVER_STATIONLIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Saves the raw body, stamps the update date and reloads, so later stationWithICAO
                // calls use the new list.
                FileHelper.writeToFile(STATION_DATABASE_FILE_NAME, response, StationController.this.context);
                SettingsController.getInstance().setLastStationDatabaseUpdate(new Date());
                StationController.this.readStationDatabase();
                // The flag is cleared before completionHandler runs, so the handler may start
                // another download.
                updatingStationDB = false;
                completionHandler.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the old database stays in use, and completionHandler still runs.
                updatingStationDB = false;
                completionHandler.run();
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Any decoding problem becomes a VolleyError, which sends control to the error
                // listener instead of the success path.
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                    parsed = new String(parsed);
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new VolleyError("Unsupported Encoding."));
                } catch (Exception e) {
                    return Response.error(new VolleyError(e.getMessage()));
                }
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Turns space-separated weather groups into text joined by " / ". A leading '+' or '-' adds
     * "Heavy" or "Light", then the rest is read two letters at a time. For example "-SHRA BR"
     * becomes "Light Showers Of Rain / Mist". Null or empty input gives "".
     */
    public String decodedVellaFenString(String vellaFenString)
    {
        if(vellaFenString == null || vellaFenString.length() == 0)
            return "";

        if(vellaFenString.equals("NSW"))
            return "No significant weather";
        /*
         -     Light
         +     Heavy
         VC    In Vicinity

         Obscurations
         BR Mist
         DU Dust
         FG Fog
         FU Smoke
         HZ Haze
         PY Spray
         SA Sand
         VA Volcanic Ash

         Precipitations
         DZ Drizzle
         GR Hail
         GS Snow pellets
         IC Ice crystal
         PE Ice pellets
         PL Ice pellets
         RA Rain
         SG Snow grains
         SH Showers
         SN Snow
         TS Thunderstorm
         UP Unknown precipitation

         Descriptors
         BL Blowing
         DR Drifting
         FZ Freezing
         MI Shallow
         PR Partial
         SH Shower(s)
         TS Thunderstorm
         BC Patches
         GR Hail
         GS Snow Pellets
         SQ Squall Line
         */
        String decoded = "";
        String[] strings = vellaFenString.split(" ");
        for(String s : strings) {
            String str = "" + s;
            // Only the first character can carry intensity; later '+' or '-' characters are read
            // as part of a code pair.
            String prefix = str.substring(0,1);
            if(prefix.equals("+")) {
                decoded += "Heavy ";
                str = str.substring(1);
            } else if(prefix.equals("-")) {
                decoded += "Light ";
                str = str.substring(1);
            }
            int i = 0;
            while (i < str.length()) {
                int strIndex = i + 2;
                /* Weather codes are 2 letter long */
                if(strIndex > str.length())
                    break;
                String substr = str.substring(i, strIndex);
                if(substr.equals("MI")) {
                    decoded += "Shallow ";
                } else if(substr.equals("BC")) {
                    decoded += "Patches Of ";
                } else if(substr.equals("SH")) {
                    // "SH" at the end of a group reads as "Showers", and "SHRA" as "Showers Of
                    // Rain".
                    if(strIndex == str.length()) {
                        decoded += "Showers ";
                    } else {
                        decoded += "Showers Of ";
                    }
                } else if(substr.equals("PR")) {
                    decoded += "Partial ";
                } else if(substr.equals("DR")) {
                    decoded += "Drifting ";
                } else if(substr.equals("FZ")) {
                    decoded += "Freezing ";
                } else if(substr.equals("BL")) {
                    decoded += "Blowing ";
                } else if(substr.equals("VC")) {
                    decoded += "In Vicinity: ";
                } else if(substr.equals("FU")) {
                    decoded += "Smoke ";
                } else if(substr.equals("HZ")) {
                    decoded += "Haze ";
                } else if(substr.equals("DU")) {
                    decoded += "Dust ";
                } else if(substr.equals("SA")) {
                    decoded += "Sand ";
                } else if(substr.equals("FG")) {
                    decoded += "Fog ";
                } else if(substr.equals("BR")) {
                    decoded += "Mist ";
                } else if(substr.equals("VA")) {
                    decoded += "Volcanic Ash ";
                } else if(substr.equals("PY")) {
                    decoded += "Spray ";
                } else if(substr.equals("TS")) {
                    decoded += "Thunderstorms ";
                    // "TS" followed by another pair adds "With", so "TSRA" reads as "Thunderstorms
                    // With Rain".
                    if((strIndex + 2) <= str.length()) {
                        decoded += "With ";
                    }
                } else if(substr.equals("DZ")) {
                    decoded += "Drizzle ";
                } else if(substr.equals("IC")) {
                    decoded += "Ice ";
                } else if(substr.equals("RA")) {
                    decoded += "Rain ";
                } else if(substr.equals("PL")) {
                    decoded += "Ice Pellets ";
                } else if(substr.equals("SN")) {
                    decoded += "Snow ";
                } else if(substr.equals("GR")) {
                    decoded += "Hail ";
                } else if(substr.equals("SG")) {
                    decoded += "Snow Grains ";
                } else if(substr.equals("GS")) {
                    decoded += "Snow Pellets ";
                } else if(substr.equals("SQ")) {
                    decoded += "Squall Line ";
                } else if(substr.equals("DS")) {
                    decoded += "Dust Storm ";
                } else if(substr.equals("FC")) {
                    decoded += "Funnel Cloud ";
                } else if(substr.equals("SS")) {
                    decoded += "Sand Storm ";
                } else if(substr.equals("PO")) {
                    decoded += "Dust/Sand Whirl ";
                }
                i = i + 2;
            }
            // Every group, even one that decodes to nothing, adds a separator.
            decoded += "/ ";
        }
        // Drops the final " / ".
        if(decoded.length() >= 3)
            decoded = decoded.substring(0,decoded.length()-3);
        return decoded;
    }

    /**
     * Describes layer `index` of the station's METAR, reading skyCover and cloudBase at the same
     * index. As a side effect it sets currentCloudImageResource: an icon only for FEW, SCT, BKN or
     * OVC, and −1 otherwise, so the caller must read it before the next call. Unknown codes give
     * "".
     */
    public String stringFromCloudLayer(int index, Station station)
    {
        this.currentCloudImageResource = -1;
        String s = station.metar.skyCover[index];
        if(s != null) {
            if(s.equals("SKC")) s = "Sky Clear";
            else if(s.equals("CLR")) s = "Sky Clear At Or Below " + SettingsController.getInstance().altitudeInCurrentAltitudeUnit(12000.0) + SettingsController.getInstance().altitudeUnitAsString();
            else if(s.equals("CAVOK")) s = "Ceiling And Visibility OK";
            else if(s.equals("FEW")) {
                this.currentCloudImageResource = R.drawable.sky_cover_few;
                // The base is converted to the user's altitude unit and rounded to a whole number
                // before the unit text is added.
                s = "Few " + String.format("%.0f",SettingsController.getInstance().altitudeInCurrentAltitudeUnit(station.metar.cloudBase[index])) + SettingsController.getInstance().altitudeUnitAsString();
            } else if(s.equals("SCT")) {
                this.currentCloudImageResource = R.drawable.sky_cover_sct;
                s = "Scattered " + String.format("%.0f",SettingsController.getInstance().altitudeInCurrentAltitudeUnit(station.metar.cloudBase[index])) + SettingsController.getInstance().altitudeUnitAsString();
            } else if (s.equals("BKN")) {
                this.currentCloudImageResource = R.drawable.sky_cover_bkn;
                s = "Broken " + String.format("%.0f",SettingsController.getInstance().altitudeInCurrentAltitudeUnit(station.metar.cloudBase[index])) + SettingsController.getInstance().altitudeUnitAsString();
            } else if (s.equals("OVC")) {
                this.currentCloudImageResource = R.drawable.sky_cover_ovc;
                s = "Overcast " + String.format("%.0f",SettingsController.getInstance().altitudeInCurrentAltitudeUnit(station.metar.cloudBase[index])) + SettingsController.getInstance().altitudeUnitAsString();
            } else if (s.equals("OVX")) s = "Obscured";
            else s = "";
        } else s = "";
        return s;
    }

    /**
     * Same mapping as stringFromCloudLayer for a single SkyCondition; null gives "" with no icon.
     */
    public String stringFromSkyCondition(SkyCondition skyCover)
    {
        this.currentCloudImageResource = -1;
        String s;
        if(skyCover == null) {
            s = "";
            return s;
        }
        s = skyCover.skyCover;
        if(s != null) {
            if(s.equals("SKC")) s = "Sky Clear";
            else if(s.equals("CLR")) s = "Sky Clear At Or Below " + SettingsController.getInstance().altitudeInCurrentAltitudeUnit(12000.0) + SettingsController.getInstance().altitudeUnitAsString();
            else if(s.equals("CAVOK")) s = "Ceiling And Visibility OK";
            else if(s.equals("FEW")) {
                this.currentCloudImageResource = R.drawable.sky_cover_few;
                s = "Few " + String.format("%.0f",SettingsController.getInstance().altitudeInCurrentAltitudeUnit(skyCover.cloudBase)) + SettingsController.getInstance().altitudeUnitAsString();
            } else if(s.equals("SCT")) {
                this.currentCloudImageResource = R.drawable.sky_cover_sct;
                s = "Scattered " + String.format("%.0f",SettingsController.getInstance().altitudeInCurrentAltitudeUnit(skyCover.cloudBase)) + SettingsController.getInstance().altitudeUnitAsString();
            } else if (s.equals("BKN")) {
                this.currentCloudImageResource = R.drawable.sky_cover_bkn;
                s = "Broken " + String.format("%.0f",SettingsController.getInstance().altitudeInCurrentAltitudeUnit(skyCover.cloudBase)) + SettingsController.getInstance().altitudeUnitAsString();
            } else if (s.equals("OVC")) {
                this.currentCloudImageResource = R.drawable.sky_cover_ovc;
                s = "Overcast " + String.format("%.0f",SettingsController.getInstance().altitudeInCurrentAltitudeUnit(skyCover.cloudBase)) + SettingsController.getInstance().altitudeUnitAsString();
            } else if (s.equals("OVX")) s = "Obscured";
            else s = "";
        } else s = "";
        return s;
    }

    /**
     * Copies the list into an array in the same order.
     */
    private TAFForecast[] forecastsListToArray(List<TAFForecast> forecasts) {
        TAFForecast[] array = new TAFForecast[forecasts.size()];
        int i = 0;
        for(TAFForecast forecast : forecasts) {
            array[i] = forecast;
            i++;
        }
        return array;
    }

    /**
     * Uses an exact time with no tolerance.
     */
    public TAFForecast[] tafForecastsForStation(Station station, Date date) {
        return tafForecastsForStation(station, date, 0);
    }

    /**
     * Returns the station's TAF entries whose interval overlaps [date − timeDelta, date +
     * timeDelta], sorted for compiledTafForecastUsingForecasts. The result is empty when there is
     * no TAF or the window lies outside its validity. For example, with a 30-minute delta at
     * 12:00, an entry from 12:20 to 14:00 is included because 12:20 ≤ 12:30.
     */
    public TAFForecast[] tafForecastsForStation(Station station, Date date, long timeDelta) {
        // Check if we have latest TAF for the station
        List<TAFForecast> forecasts = new ArrayList<>();
        if(station == null || station.taf == null)
            return forecastsListToArray(forecasts);

        if(
                (date.getTime() + timeDelta - station.taf.timeValidFrom.getTime()) < 0 || // Date is before TAF validity?? Return empty result
                (date.getTime() - timeDelta - station.taf.timeValidTo.getTime()) > 0 // Date is after TAF validity?? Return empty result
                )
            return  forecastsListToArray(forecasts);

        for (TAFForecast forecast : station.taf.forecasts) {
            if(
                        (forecast.timeFrom.getTime() - (date.getTime() + timeDelta)) <= 0
                            &&
                        (forecast.timeTo.getTime() - (date.getTime() - timeDelta)) >= 0
                    ) {
                forecasts.add(forecast);
            }
        }


        // Sort order is INIT, then BECMG and FM, then TEMPO and PROB. Within TEMPO and PROB,
        // entries without a probability come first and higher probabilities come before lower
        // ones. Collections.sort is stable, so ties keep their order from the TAF.
        Collections.sort(forecasts, new Comparator<TAFForecast>()
        {
            @Override
            public int compare(TAFForecast forecast1, TAFForecast forecast2)
            {
                // INIT are the first and overwrites all previous, even other INITs
                if(forecast1.tafForecastType == TAFForecastType.INIT) return forecast2.tafForecastType == TAFForecastType.INIT ? 0 : -1;
                // BECMG and FM are placed after INIT forecast
                if(forecast1.tafForecastType == TAFForecastType.BECMG || forecast1.tafForecastType == TAFForecastType.FM) {
                    if(forecast2.tafForecastType == TAFForecastType.INIT)
                        return 1;
                    if(forecast2.tafForecastType == TAFForecastType.BECMG || forecast2.tafForecastType == TAFForecastType.FM)
                        return 0;
                    return -1;
                }
                if(forecast1.tafForecastType == TAFForecastType.TEMPO || forecast1.tafForecastType == TAFForecastType.PROB) {
                    if(forecast2.tafForecastType == TAFForecastType.TEMPO || forecast2.tafForecastType == TAFForecastType.PROB) {
                        //both TEMPO or PROB
                        if(forecast1.probability > 0 && forecast2.probability > 0) {
                            // diff < 0 means forecast1 has the higher probability, so it sorts
                            // first: 40 against 30 gives −1.
                            int diff = forecast2.probability - forecast1.probability;
                            if(diff < 0)
                                return -1;
                            else if(diff == 0)
                                return 0;
                            return 1;
                        } else if (forecast1.probability == 0 && forecast2.probability > 0) {
                            return -1;
                        } else if(forecast1.probability > 0 && forecast2.probability == 0) {
                            return 1;
                        }
                        // When neither entry has a probability, TEMPO sorts before PROB.
                        if(forecast1.tafForecastType == TAFForecastType.TEMPO) {
                            if(forecast2.tafForecastType == TAFForecastType.TEMPO)
                                return 0;
                            return -1;
                        } else {
                            if(forecast2.tafForecastType == TAFForecastType.TEMPO)
                                return 1;
                            return 0;
                        }
                    }
                    return 1;
                }
                return 0;
            }
        });

        return forecastsListToArray(forecasts);
    }
    /**
     * Merges the sorted forecasts in order, each entry overriding only the fields it sets. It
     * stops after the entry that is the same object as `forecast`; if none is, all entries are
     * merged. For example, with [INIT wind 10, visibility 10; TEMPO visibility 3], passing the
     * TEMPO gives wind 10 and visibility 3.
     */
    public TAFForecast compiledTafForecastUsingForecasts(TAFForecast[] forecasts, TAFForecast forecast)
    {
        TAFForecast compiledForecast = new TAFForecast();
        for(TAFForecast fct : forecasts) {
            // Times and probability are taken from every entry, so the result keeps those of the
            // last entry merged.
            compiledForecast.timeFrom = fct.timeFrom;
            compiledForecast.timeTo = fct.timeTo;
            compiledForecast.timeBCMG = fct.timeBCMG;
            compiledForecast.probability = fct.probability;

            // A zero wind speed leaves the earlier wind, gust and direction in place.
            if(fct.windSpeed > 0) {
                compiledForecast.windDirection = fct.windDirection;
                compiledForecast.windSpeed = fct.windSpeed;
                compiledForecast.windGust = fct.windGust;
            }

            // −1 means not reported, so those entries leave the earlier value in place.
            if(fct.visibility > -1)
                compiledForecast.visibility = fct.visibility;
            if(fct.verticalVisibility > -1)
                compiledForecast.verticalVisibility  = fct.verticalVisibility;

            if(fct.weatherString != null) {
                // "NSW" clears the earlier weather instead of being copied.
                if(fct.weatherString.equals("NSW")) {
                    compiledForecast.weatherString = "";
                } else {
                    compiledForecast.weatherString = fct.weatherString;
                }
            }

            // The sky-condition array is assigned by reference, and only when its first layer is
            // set.
            if(fct.skyConditions[0] != null)
                compiledForecast.skyConditions = fct.skyConditions;

            if(forecast == fct) {
                break;
            }
        }
        return compiledForecast;
    }

    /**
     * True after a request error, until the next METAR or TAF request starts.
     */
    public boolean isUpdateFailed() {
        return updateFailed;
    }

    /**
     * Local file holding the clip lines written by writeStationList.
     */
    private static final String CLIPS_FILE_NAME = "clips.csv";
    /**
     * Local copy of the downloaded station list, which readStationDatabase prefers over the
     * bundled resource.
     */
    private static final String STATION_DATABASE_FILE_NAME = "stationlist.csv";
    /**
     * Base queries for the aviation weather data service; the request methods append station codes
     * and time limits.
     */
    private static final String SERVER_METAR_URL = "https://aviationweather.gov/adds/dataserver_current/httpparam?datasource=metars&requesttype=retrieve&format=xml";
    private static final String SERVER_TAF_URL = "https://aviationweather.gov/adds/dataserver_current/httpparam?dataSource=tafs&requestType=retrieve&format=xml";
    private static final String SERVER_STATIONLIST = "https://data.example/stationcorrections/stationlist_tz_all.csv";

    private static StationController instance;
    private boolean updateFailed;
    Context context;
    /**
     * One request of each kind may be in flight; each flag is set before queueing and cleared in
     * that request's listeners.
     */
    private boolean updatingMETAR;
    private boolean updatingTAF;
    /**
     * Set while updateStationList's download is pending.
     */
    private boolean updatingStationDB;
    /**
     * Icon chosen by the most recent sky-cover formatting call, or −1 for none.
     */
    public int currentCloudImageResource;
    /**
     * Holds the stations last collected by updateWeatherWithReportXmlParser.
     */
    private List<Station> stationListParsingFilter = new ArrayList<>();
    public Station selectedStation;
    public StationControllerDelegate delegate;
    /**
     * Lines of the station database in the column layout described in stationWithICAO.
     */
    public String stationDatabase[];
    public JSONObject stationCorrections;

    /**
     * Clip marked with ":1" in the clip file; never null after readStationList.
     */
    private StationClip activeClip;

    /**
     * After readStationList, this is the active clip's own list, shared rather than copied.
     */
    public List<Station> stations = new ArrayList<>();
    public int lastClickedItem = 0;

    /**
     * TAFs that assignTAFstoStations copies onto the active stations.
     */
    public List<TAF> tafs = new ArrayList<>();
    public List<StationClip> clips = new ArrayList<>();

    /**
     * Started in the constructor and shared by every request this class sends.
     */
    RequestQueue requestQueue;

}
