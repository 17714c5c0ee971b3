/*
 * Loads a CSV runway table into memory as one string per line, taken from a downloaded file in app
 * storage or else from a bundled raw resource, and turns the rows of one airport into linked pairs
 * of Runway objects. One shared instance is created by getInstance(Context); the no-argument
 * getInstance only returns it and is null before that. updateRunwayDatabase downloads a fresh
 * table through a Volley queue, saves it as runways.csv, reloads the lines and records the time in
 * SettingsController, which must already exist when a download succeeds.
 */
package com.vellafen.controller;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.helper.FileHelper;
import com.vellafen.model.Runway;
import com.vellafen.stationweatherandroid.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RunwayController {

    private static RunwayController instance;

    /**
     * One CSV row per element, split on newlines; stays null when neither the saved file nor the
     * bundled resource could be read.
     */
    public String[] runwayDatabase;
    Context context;

    private RequestQueue requestQueue;
    /**
     * Set while a download is pending so a second call returns early; cleared in both the success
     * and the error listener.
     */
    private boolean updatingRunwayDB = false;

    public RunwayController(Context context) {

        // The application context is kept so the long-lived instance does not hold on to the
        // caller's context.
        this.context = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        requestQueue.start();
        readDBFromFile();
    }

    public static RunwayController getInstance(Context context) {

        if (instance == null) {
            instance = new RunwayController(context);
        }
        return instance;
    }

    public static RunwayController getInstance() {

        return instance;
    }

    private void readDBFromFile() {
        //read from file
        String dbRead = FileHelper.readFromFile("runways.csv", context);
        // The saved download takes priority; the bundled copy is read only when the file read
        // returns null.
        if(dbRead != null) {
            runwayDatabase = dbRead.split("\n");
            return;
        }
        //read default
        dbRead = FileHelper.readFromFile(R.raw.runways, context);
        if(dbRead != null) {
            runwayDatabase = dbRead.split("\n");
            return;
        }
        System.out.println("Runway database not found.");
    }

    public void updateRunwayDatabase(final RunwayCompletionHandler completionHandler) {

        System.out.println("RunwayContoller: updating runway database...");

        try {
            // A call made while a download is pending returns here without invoking its completion
            // handler.
            if(updatingRunwayDB) return;
            updatingRunwayDB = true;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://runway-data.example/stationcorrections/sw_runways.csv",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            FileHelper.writeToFile("runways.csv", response, context);
                            // Reloading after the write is what makes the new rows visible to
                            // runwaysForAirport.
                            readDBFromFile();
                            SettingsController.getInstance().setLastRunwayDatabaseUpdate(new Date());
                            System.out.println("RunwayContoller: runway database updated.");
                            updatingRunwayDB = false;
                            completionHandler.run(true);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    completionHandler.run(false);
                    updatingRunwayDB = false;
                }
            });
            // Clearing Volley's cache keeps the GET from being answered with a cached copy of the
            // file.
            requestQueue.getCache().clear();
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            System.out.println("RunwayContoller: failed to update.");
            completionHandler.run(false);
        }


    }

    /**
     * Copies the list from runwaysForAirport into an array of the same size and order.
     */
    public Runway[] runwayArrayForAirport(String icao) {

        List<Runway> runwayList = runwaysForAirport(icao);
        Runway[] runwayArray = new Runway[runwayList.size()];
        int i = 0;
        for(Runway runway : runwayList) {
            runwayArray[i] = runway;
            i++;
        }
        return runwayArray;
    }

    /**
     * Compares the upper-cased code with the first four characters of each row, so "abcd" matches
     * rows starting with "ABCD"; runwayDatabase must be non-null here.
     */
    public List<Runway> runwaysForAirport(String icao) {

        String icao_mod = icao.toUpperCase();
        List<Runway> results = new ArrayList<Runway>();

        for (String s : runwayDatabase) {
            if (s.length() >= 4 && s.substring(0,4).equals(icao_mod)) {
                String[] ops = s.split(",");

                String[] att = new String[18];
                for (int j = 0; j<18; j++) {
                    // Missing or empty fields become "0" so the parses below succeed: a row with
                    // 10 fields gets "0" for fields 10 to 17. Fields 6 and 12 keep an empty value
                    // as "", but a missing one is still "0". A non-numeric field throws
                    // NumberFormatException.
                    String field = (ops.length > j ? ops[j] : "0");
                    att[j] = (field == null || field.length() <= 0) ? "0" : field;
                    // runway identifiers keep empty values
                    if (j == 6 || j == 12) att[j] = (field == null ? "" : field);
                }

                // Rows whose field 5 is 1 are skipped.
                if (Integer.parseInt(att[5]) != 1) {

                    Runway aRunway = new Runway(att[6], att[0], Double.parseDouble(att[11]), Double.parseDouble(att[1]), Double.parseDouble(att[2]), Double.parseDouble(att[7]), Double.parseDouble(att[8]));
                    Runway oppositeRunway = new Runway(att[12], att[0], Double.parseDouble(att[17]), Double.parseDouble(att[1]), Double.parseDouble(att[2]), Double.parseDouble(att[13]), Double.parseDouble(att[14]));

                    // Each row yields two Runway objects pointing at each other; only the first is
                    // added to the results, and the second is reached through oppositeRunway.
                    oppositeRunway.oppositeRunway = aRunway;
                    aRunway.oppositeRunway = oppositeRunway;

                    results.add(aRunway);
                }
            }
        }

        return results;
    }

    public interface RunwayCompletionHandler {
        void run(boolean result);
    }


}
