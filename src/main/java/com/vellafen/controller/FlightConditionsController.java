/*
 * Downloads a CSV of current station weather reports and reduces each row to a station id and a
 * numeric flight category. The pairs are saved as text lines in a local file. performFetch limits
 * downloads with a last-fetch time kept in shared preferences and reports back through delegate,
 * which callers set directly on the instance. getFlightConditions turns the saved file into a JSON
 * object mapping station id to category. getInstance(Context) builds the shared instance, and the
 * no-argument form returns null until then.
 */
package com.vellafen.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.helper.FileHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightConditionsController {
    
    /**
     * Success carries the station-to-category map, also when a fetch was skipped by the
     * five-minute limit; failure is reported with no details.
     */
    public interface FlightConditionsLoaderDelegate {
        void flightConditionsLoaderDidFinish(JSONObject data);
        void flightConditionsLoaderDidFail();
    }
    
    private static FlightConditionsController instance = null;

    
    private static final String kFlightConditionControllerFetchURL = "https://www.aviationweather.gov/adds/dataserver_current/current/metars.cache.csv";
    
    
    Context context;
    public FlightConditionsLoaderDelegate delegate;
    /**
     * Holds the parsed file; set to null after a download so the newly written file gets read.
     */
    JSONObject _flightConditions;
    RequestQueue queue;
    
    public static FlightConditionsController getInstance(Context context) {
        if (instance == null) {
            instance = new FlightConditionsController(context);
        }
        
        return instance;
    }
    
    public static FlightConditionsController getInstance() {
        return instance;
    }
    
    public FlightConditionsController(Context context) {
        this.context = context.getApplicationContext();
        
        queue = Volley.newRequestQueue(context.getApplicationContext());
        queue.start();
    }
    
    /**
     * The fetch time is saved only after a successful response, so a failed request doesn't start
     * the five-minute wait and the next call tries again.
     */
    public void performFetch() {
        System.out.println("FlightConditionsController: Fetching data...");
        
        final Date lastFetch = getLastFetch();
        
        // A stored time of 0 means the data was never fetched. 300000 ms is 5 × 60 × 1000, so a
        // refetch happens at most every five minutes. Inside that window the delegate receives
        // the stored conditions.
        if(lastFetch.getTime() != 0 && !((new Date().getTime() - lastFetch.getTime()) > 300000.0)) {
            System.out.println("FlightConditionsLoader: Last flight conditions fetch less than 5 minutes ago, skipping request.");
            if(delegate != null) {
                delegate.flightConditionsLoaderDidFinish(getFlightConditions());
            }
        } else {
        
            // Build a request and add it to the queue.
            StringRequest strRequest = new StringRequest(Request.Method.GET, kFlightConditionControllerFetchURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            System.out.println("FlightConditionsController: Finished loading weather data, analyzing...");
        
                            List<String> analyzed = analyzeNetworkData(response);
                            writeStationsToFile(analyzed);
        
                            // Clearing the stored object makes getFlightConditions read the file
                            // just written instead of returning the old data.
                            _flightConditions = null;
                            _flightConditions = getFlightConditions();
        
                            if (delegate != null) {
                                delegate.flightConditionsLoaderDidFinish(_flightConditions);
                            }
        
                            // Stored after the delegate has run, so the five-minute window starts
                            // from when the data was delivered.
                            setLastFetch();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (delegate != null) {
                        delegate.flightConditionsLoaderDidFail();
                    }
            
                    System.out.println("FlightConditionsController: Failed to load weather.");
                }
            }) {
                // Sends a browser-style User-Agent header with this request.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("User-Agent", "Mozilla/5.0");
                    return headers;
                }
            };
            // Clearing Volley's cache before each request stops an earlier stored response from
            // being delivered in place of fresh data.
            queue.getCache().clear();
            queue.add(strRequest); // Add the request to the RequestQueue.
        }
    }
    
    private Date getLastFetch() {
        SharedPreferences prefs = context.getSharedPreferences("com.vellafen.settings", Context.MODE_PRIVATE);
        // A missing key reads as 0, the "never fetched" value performFetch checks for.
        return new Date(prefs.getLong("flightConditions_lastFetch", 0));
    }
    
    private void setLastFetch() {
        SharedPreferences prefs = context.getSharedPreferences("com.vellafen.settings", Context.MODE_PRIVATE);
        prefs.edit().putLong("flightConditions_lastFetch", (new Date()).getTime()).apply();
    }
    
    /**
     * The first line with more than one comma-separated field is taken as the header, so lines
     * before it without commas are skipped. The station_id and flight_category positions are found
     * by name and stay 0 if missing. A data row is used only if it has exactly the header's field
     * count, and split drops trailing empty fields, so a row whose last fields are empty is
     * dropped too.
     */
    private List<String> analyzeNetworkData(String response) {
        String[] lines = response.split("\n");
        
        int station_id_idx = 0;
        int flight_category_idx = 0;
        int column_count = 0;
        
        boolean didParseColumns = false;
        
        List<String> station_list = new ArrayList<>();
    
        for (String line : lines) {
            String[] columns = line.split(",");
        
            if (didParseColumns == false && columns.length > 1) {
                didParseColumns = true;
                column_count = columns.length;
            
                // Parse columns.
                int idx = 0;
                for (String column : columns) {
                    if (column.equals("station_id")) {
                        station_id_idx = idx;
                    } else if (column.equals("flight_category")) {
                        flight_category_idx = idx;
                    }
                
                    idx++;
                }
            } else if (didParseColumns == true && column_count == columns.length) {
                String id = columns[station_id_idx];
                String category = columns[flight_category_idx];
            
                int _Category;
            
                // VFR maps to 1, MVFR to 2, IFR to 3 and LIFR to 4; anything else, blank included,
                // maps to 0. For example, a row for station "ABCD" with category IFR becomes
                // "ABCD,3".
                if (category.equals("VFR")) {
                    _Category = 1;
                } else if (category.equals("MVFR")) {
                    _Category = 2;
                } else if (category.equals("IFR")) {
                    _Category = 3;
                } else if (category.equals("LIFR")) {
                    _Category = 4;
                } else {
                    _Category = 0;
                }
            
                station_list.add(id + "," + _Category);
            }
        }
    
        System.out.println("FlightConditionsController: Parsed " + station_list.size() + " stations.");
        
        return station_list;
    }
    
    /**
     * Writes one "id,category" pair per line with no trailing newline; an empty list writes an
     * empty file.
     */
    private void writeStationsToFile(List<String> stations) {
        StringBuilder sb = new StringBuilder();
        
        for (String station : stations) {
            sb.append(station).append("\n");
        }
    
        // Remove last newline.
        if(sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        FileHelper.writeToFile("flightconditions.txt", sb.toString(), context);
    }
    
    /**
     * A missing file gives an empty object, which is kept for later calls. Lines with fewer than
     * two fields are skipped, and a repeated station id overwrites the earlier value. A category
     * that isn't an integer throws NumberFormatException.
     */
    public JSONObject getFlightConditions() {
        if (_flightConditions == null) {
            String dataStr = FileHelper.readFromFile("flightconditions.txt", context);
            
            if (dataStr == null) {
                _flightConditions = new JSONObject();
                return _flightConditions;
            }
            
            String[] lines = dataStr.split("\n");
            JSONObject dataJSON = new JSONObject();
            for (String line : lines) {
                String[] columns = line.split(",");
                if (columns.length > 1) {
                    int conditionVal = Integer.parseInt(columns[1]);
                    
                    try {
                        dataJSON.put(columns[0], conditionVal);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            return dataJSON;
        }
        
        return _flightConditions;
    }
}
