/*
 * Fetches the NOTAMs for a station over HTTP with Volley, parses the XML reply with XOM into NOTAM
 * objects stored on the station, and keeps a per-ICAO copy in a JSON file for offline use. The
 * constructor loads that file into the in-memory cache map before any fetch can run. Each parsed
 * response replaces that station's cached entries and rewrites the file. A failed request instead
 * returns the cached entries, with a notice item placed at the front. Results less than five
 * minutes old are returned straight from the station, and every result reaches the caller through
 * NOTAMCompletionHandler.
 */
package com.vellafen.controller;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.helper.FileHelper;
import com.vellafen.model.NOTAM;
import com.vellafen.model.Station;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NOTAMController {
    Context context;
    RequestQueue requestQueue;
    /**
     * Maps an ICAO code to one string map per NOTAM, keyed "icao", "notam_report" and
     * "notam_text"; it mirrors notam_cache.json and is written back after each change.
     */
    private Map<String, List<Map<String, String>>> cache;

    public NOTAMController(Context context) {
        this.context = context;
        // Must run before any fetch, because cacheNOTAMs and the error path dereference cache.
        readCache();

        // Uses the application context, so the queue is bound to the application rather than to
        // the context passed in.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        requestQueue.start();
    }

    /**
     * Holds the list built from the latest response; it is the same object assigned to that
     * station's notams.
     */
    public List<NOTAM> temporaryNotams;

    public void fetchNOTAMs(final Station station, final NOTAMCompletionHandler completionHandler) {
        // The limit of 300000 ms is five minutes: a request stamped 299 s ago returns
        // station.notams without a request, while one stamped exactly 300 s ago sends a new
        // request.
        if (station.notams != null && station.notamRequestTime != null
                && new Date().getTime() - station.notamRequestTime.getTime() < 300000) {
            completionHandler.run(station.notams);
            return;
        }

        // The stamp is set before the request, so a failed request also counts. Because the error
        // path then fills station.notams, calls within five minutes get the cached list with its
        // notice.
        station.notamRequestTime = new Date();

        String url = "https://notams.example/notam.php?location_id=" + station.icao;
        StringRequest stringRequest;
        stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Returns without calling the completion handler, so the caller gets no result for
                // this request.
                if (response == null) {
                    System.out.println("NOTAMController: Error converting data to string.");
                    return;
                }

                try {
                    Builder builder = new Builder();
                    Document doc;
                    // Builds a document from the string content itself; the null argument is the
                    // base URI.
                    doc = builder.build(response, null);
                    Element rootElement = doc.getRootElement();

                    temporaryNotams = new ArrayList<NOTAM>();

                    // Set before parsing the children, so the station already holds the list that
                    // is being filled.
                    station.notams = temporaryNotams;

                    Elements els = rootElement.getChildElements();
                    for (int i = 0; i < els.size(); i++) {
                        Element el = els.get(i);

                        // Only children named "notam" become NOTAMs; other children are skipped.
                        if (el.getLocalName().equals("notam")) {
                            NOTAM notam = parseNOTAM(el);
                            notam.station = station;
                            temporaryNotams.add(notam);
                        }

                    }

                    // Clearing first makes the cache hold only this response; cacheNOTAMs alone
                    // would append to the old entries. An empty response still clears the
                    // station's entry.
                    clearCacheForStationID(station.icao);
                    cacheNOTAMs(station.notams);
                    completionHandler.run(station.notams);

                } catch (ParsingException | IOException e) {
                    // A parse failure happens before station.notams is replaced, so the old list
                    // stays on the station and the completion handler is not called.
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Error fetching NOTAMs");
                // cachedNOTAMsForStationID always returns a new list, empty when nothing is
                // cached, so the notice can always be inserted at index 0.
                station.notams = cachedNOTAMsForStationID(station.icao);

                NOTAM notam = new NOTAM();
                notam.icao = station.icao;
                notam.notamText = "Info: No internet connection. Showing cached Notams. Data might be outdated.".toUpperCase();
                notam.notamReport = notam.notamText;
                station.notams.add(0, notam);
                completionHandler.run(station.notams);
            }
        });
        // Clears Volley's HTTP cache for the whole queue, so the GET is answered from the network
        // rather than from a stored response.
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    /**
     * Copies the icao_id, notam_text and notam_report children into a new NOTAM and ignores any
     * other children. A field with no matching child keeps the value NOTAM() gives it, and a
     * repeated child overwrites the earlier value.
     */
    public NOTAM parseNOTAM(Element notamElement) {
        NOTAM curr = new NOTAM();

        Elements els = notamElement.getChildElements();

        for (int i = 0; i < els.size(); i++) {
            Element el = els.get(i);

            if (el.getLocalName().equals("icao_id"))
                curr.icao = el.getValue();

            else if (el.getLocalName().equals("notam_text"))
                curr.notamText = el.getValue();

            else if (el.getLocalName().equals("notam_report"))
                curr.notamReport = el.getValue();

        }
        return curr;
    }

    /**
     * Appends each NOTAM under its own icao value, which comes from its icao_id and can differ
     * from the station's code. For example, two NOTAMs for ABCD added to one cached entry give
     * three entries for ABCD. The file is written once, after the loop.
     */
    private void cacheNOTAMs(List<NOTAM> notams) {
        for (NOTAM notam : notams) {
            List<Map<String, String>> list;
            if (cache.get(notam.icao) == null) {
                list = new ArrayList<>();
            } else {
                list = new ArrayList<>();
                for (Map<String, String> notamMap : cache.get(notam.icao)) {
                    list.add(notamMap);
                }
            }

            Map<String, String> notamMap = new HashMap<>();
            notamMap.put("icao", notam.icao);
            notamMap.put("notam_report", notam.notamReport);
            notamMap.put("notam_text", notam.notamText);

            list.add(notamMap);

            cache.remove(notam.icao);
            cache.put(notam.icao, list);
        }

        writeCache();
    }

    /**
     * Rebuilds NOTAMs from the cached maps, taking icao from the argument rather than from the
     * stored "icao" value.
     */
    private List<NOTAM> cachedNOTAMsForStationID(final String id) {
        List<Map<String, String>> list = cache.get(id);
        if (list == null) {
            return new ArrayList<>();
        }

        List<NOTAM> notams = new ArrayList<>();
        for (Map<String, String> notamMap : list) {
            NOTAM notam = new NOTAM();
            notam.icao = id;
            notam.notamReport = notamMap.get("notam_report");
            notam.notamText = notamMap.get("notam_text");
            notams.add(notam);
        }

        return notams;
    }

    /**
     * Serializes the whole map into one JSON object, with one array of objects per ICAO, and
     * overwrites the file. Any failure is only printed, and the in-memory cache is kept.
     */
    private void writeCache() {
        try {
            JSONObject cacheJSON = new JSONObject();

            for (String key : cache.keySet()) {
                List<Map<String, String>> notamMaps = cache.get(key);
                JSONArray array = new JSONArray();

                for (Map<String, String> map : notamMaps) {
                    JSONObject o = new JSONObject();
                    for (String k : map.keySet()) {
                        o.put(k, map.get(k));
                    }
                    array.put(o);
                }

                cacheJSON.put(key, array);

            }

            FileHelper.writeToFile("notam_cache.json", cacheJSON.toString(), context);

        } catch (JSONException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * A missing or empty file gives an empty cache. If a JSONException occurs partway through, the
     * stations read before it are kept and the rest are dropped.
     */
    private void readCache() {
        String json = FileHelper.readFromFile("notam_cache.json", context);

        cache = new HashMap<>();

        if (json == null || json.length() == 0)
            return;

        try {
            JSONObject jsonObject = new JSONObject(json);

            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray arr = jsonObject.getJSONArray(key);

                List<Map<String, String>> list = new ArrayList<>();

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject notamObject = (JSONObject) arr.get(i);
                    Map<String, String> notam = new HashMap<>();
                    // getString throws when a key is absent, which ends the read at that entry.
                    notam.put("icao", notamObject.getString("icao"));
                    notam.put("notam_report", notamObject.getString("notam_report"));
                    notam.put("notam_text", notamObject.getString("notam_text"));
                    list.add(notam);
                }

                cache.put(key, list);
            }
        } catch (JSONException e) {
            System.out.println("JSONException: " + e.getMessage());
        }
    }

    /**
     * Writes the file only when an entry was actually removed.
     */
    private void clearCacheForStationID(final String id) {
        if (cache.get(id) != null) {
            cache.remove(id);
            writeCache();
        }
    }

    /**
     * Volley delivers its listeners on the main thread, so run is called there. It is not called
     * when the response is null or cannot be parsed.
     */
    public interface NOTAMCompletionHandler {
        void run(List<NOTAM> notams);
    }
}
