/*
 * Loads the list of weather charts from a CSV file and keeps it sorted by time, then altitude. The
 * file is a downloaded copy in app storage if present, otherwise a raw resource bundled with the
 * app. Query methods filter that list by type, region, ident and time. One shared instance is
 * built by getInstance(Context); until then the no-argument getInstance returns null. One Volley
 * queue serves two jobs: refreshing the chart list from a server, after which readCharts rebuilds
 * the array, and fetching each chart's image. Fetched images go into an in-memory map keyed by
 * ident, which a failed fetch falls back to; openCache loads that map from a JSON file of Base64
 * PNG strings and writeCache saves it back.
 */
package com.vellafen.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.helper.FileHelper;
import com.vellafen.Version;
import com.vellafen.model.WXChart;
import com.vellafen.model.WXChart.WXChartType;
import com.vellafen.stationweatherandroid.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartController {
    
    /**
     * Called with true only after a new list was saved and charts was rebuilt from it, and with
     * false on a network error or a too-short response.
     */
    public interface ChartDatabaseUpdateListener {
        void onChartDatabaseUpdate(boolean success);
    }
    
    /**
     * Receives the same chart object passed to fetchChart; success is false when the image request
     * failed, and the chart may then carry an image taken from the cache.
     */
    public interface ChartUpdateListener {
        void onChartUpdate(WXChart chart, boolean success);
    }
    
    private static ChartController instance = null;
    
    RequestQueue requestQueue;
    /**
     * Sorted by time, then altitude; each readCharts call replaces the whole array, so references
     * to an older array go stale after a list refresh.
     */
    public WXChart[] charts;
    public WXChart chartToDisplay;
    private Context context;
    /**
     * Set to true by a failed image fetch and back to false by the next successful one.
     */
    boolean offline = false;
    
    // Cached chart images keyed by chart ident, used when offline.
    Map<String, Bitmap> cache;
    
    public ChartController (Context ctx) {
        context = ctx.getApplicationContext();
        // The chart list is read before the queue exists, so charts is already filled when the
        // constructor returns, even if no network call ever succeeds.
        readCharts();
        requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        requestQueue.start();

        // Clear the request queue's response cache.
        requestQueue.getCache().clear();
    }
    
    /**
     * Only the first caller's application context is kept. Later contexts are ignored once the
     * instance exists.
     */
    public static ChartController getInstance(Context context) {
        if (instance == null) {
            instance = new ChartController(context);
        }
        return instance;
    }
    
    public static ChartController getInstance() {
        return instance;
    }
    
    /**
     * The LITE flag picks both the stored file name and the bundled fallback, so the two editions
     * never read each other's list. If neither source can be read, charts becomes a zero-length
     * array. A non-numeric ident, time or rotation field throws NumberFormatException out of this
     * method.
     */
    protected void readCharts()
    {
        String file;
        if (com.vellafen.Version.LITE) {
            file = "sw_wxcharts_lite.csv";
        } else {
            file = "sw_wxcharts.csv";
        }
        
        String csv = FileHelper.readFromFile(file, context);
        
        if(csv == null) {
            // File does not exist, read the bundled raw data.
    
            if (!com.vellafen.Version.LITE) {
                csv = FileHelper.readFromFile(R.raw.sw_wxcharts, context);
            } else {
                csv = FileHelper.readFromFile(R.raw.sw_wxcharts_lite, context);
            }
    
            if (csv == null){
                System.out.println("Error reading in charts database (File does not exist).");
            }
        }
        
        List<WXChart> unsorted = new ArrayList<>();
        if (csv != null) {
            String[] lines = csv.split("\n");
            boolean first = true;
            for (String line : lines) {
                // The first line is always skipped as a header, even when it holds data.
                if (first) { // Header
                    first = false;
                    continue;
                }
                String[] parts = line.split(",");
                // Rows with fewer than nine fields, such as a trailing blank line, are dropped
                // without notice.
                if (parts.length < 9)
                    continue;
                WXChart chart = new WXChart();
                chart.ident = Integer.parseInt(parts[0]);
                chart.file = parts[1];
                chart.chartTime = Integer.parseInt(parts[2]);
                // A type string other than the three recognised ones leaves chartType as this
                // method found it on the new WXChart.
                if (parts[3].equals("windtemp"))
                    chart.chartType = WXChartType.WX_CHART_TYPE_WINDTEMP;
                else if (parts[3].equals("sigwx"))
                    chart.chartType = WXChartType.WX_CHART_TYPE_SIGWX;
                else if	(parts[3].equals("synoptic"))
                    chart.chartType = WXChartType.WX_CHART_TYPE_SYNOPTIC;
                chart.region = parts[4];
                chart.altitude = parts[5];
                chart.name = parts[6];
                // Only the value 1 turns rotation on; any other integer means off.
                chart.rotateImage = Integer.parseInt(parts[7]) == 1;
                chart.displayRotation = Integer.parseInt(parts[8]);
                
                unsorted.add(chart);
            }
    
            /* Sort the charts by time, ascending, then altitude, ascending.
             */
    
            Collections.sort(unsorted, new Comparator<WXChart>() {
                @Override
                public int compare(WXChart lhs, WXChart rhs) {
                    if (lhs.chartTime < rhs.chartTime) {
                        return -1;
                    } else if (lhs.chartTime > rhs.chartTime) {
                        return 1;
                    } else {
                        // For equal times, altitudes are compared as numbers: "FL" is removed and
                        // only the first three characters are parsed, so "FL340" gives 340. Any
                        // altitude that doesn't parse counts as 0 and sorts before all flight
                        // levels. Collections.sort is stable, so charts with equal keys keep their
                        // file order.
                        int lhsAlt = 0;
                        int rhsAlt = 0;
            
                        String lhsTempAlt = lhs.altitude.replace("FL", "");
                        if (lhsTempAlt.length() > 3) {
                            lhsTempAlt = lhsTempAlt.substring(0, 3);
                        }
        
                        String rhsTempAlt = rhs.altitude.replace("FL", "");
                        if (rhsTempAlt.length() > 3) {
                            rhsTempAlt = rhsTempAlt.substring(0, 3);
                        }
                        
                        try {
                            lhsAlt = Integer.parseInt(lhsTempAlt);
                        } catch (NumberFormatException e) {
            
                        }
                        try {
                            rhsAlt = Integer.parseInt(rhsTempAlt);
                        } catch (NumberFormatException e) {
            
                        }
                        
                        if (lhsAlt < rhsAlt) {
                            return -1;
                        } else if (lhsAlt > rhsAlt) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                }
            });
        }
        
        // An empty list gives a zero-length array, not null, so the queries below just find
        // nothing.
        charts = new WXChart[unsorted.toArray().length];
        
        int i = 0;
        for (WXChart chart : unsorted) {
            charts[i++] = chart;
        }
    }
    
    public int numberOfChartTypes() {
        // Fixed at three, the number of type strings readCharts recognises.
        return 3;
    }
    
    // Returns a sorted array of distinct regions 
    public String[] regionsForChartType(WXChartType chartType) {
        // Each region is checked against those gathered so far by a linear scan. The result is
        // then sorted ignoring case, so "north" and "North" stay two entries but sort next to each
        // other.
        List<String> tempRegions = new ArrayList<>();

        for (WXChart chart : charts) {
            // Check if the type matches
            if (chart.chartType == chartType) {
                boolean add = true;
                
                // Only add unique regions
                for (String reg : tempRegions) {
                    if (chart.region.equals(reg)) {
                        add = false;
                        break;
                    }
                }
                
                if (add) {
                    tempRegions.add(chart.region);
                }
            }
        }
        
        Collections.sort(tempRegions, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        
        String[] regions = new String[tempRegions.size()];
        int i = 0;
        for (String reg : tempRegions) {
            regions[i++] = reg;
        }
        
        return regions;
    }

    /**
     * Matches on each type's id field, not its ordinal; an index with no matching id returns an
     * empty string.
     */
    public String chartTypeAtIndex(int idx) {
        for (WXChartType type : WXChartType.values()) {
            if (idx == type.id) {
                return type.name;
            }
        }
        
        return "";
    }
    
    /**
     * Linear search; returns null when no chart has this ident, so callers must check before use.
     */
    public WXChart chartWithIdent(int ident) {
        for (WXChart chart : charts) {
            if (chart.ident == ident) {
                return chart;
            }
        }
        
        return null;
    }
    
    public WXChart[] chartsForRegion(String region, WXChartType type) {
        List<WXChart> regionCharts = new ArrayList<>();
        for (WXChart chart : charts) {
            // The region must match exactly, case included, unlike the case-insensitive sort in
            // regionsForChartType. The result keeps the time-then-altitude order of charts.
            if (chart.chartType == type && chart.region.equals(region)) {
                regionCharts.add(chart);
            }
        }
        
        WXChart[] ret = new WXChart[regionCharts.size()];
        int i = 0;
        for (WXChart chart : regionCharts) {
            ret[i++] = chart;
        }
        
        return ret;
    }
    
    /* Returns an array of Integer objects, representing a list of all
       times a set of charts is available.
     */
    public Integer[] availableTimesForCharts(WXChart[] charts)
    {
        // Times are kept in first-seen order, so input taken from the sorted charts array gives
        // ascending times.
        List<Integer> availableTimes = new ArrayList<>();
        
        for (WXChart chart : charts) {
            boolean add = true;
            
            for (Integer time : availableTimes) {
                if (time == chart.chartTime) {
                    add = false;
                    break;
                }
            }
            
            if (add) {
                availableTimes.add(chart.chartTime);
            }
        }
        
        Integer[] ret = new Integer[availableTimes.size()];
        int i = 0;
        for (Integer time : availableTimes) {
            ret[i++] = time;
        }
        
        return ret;
    }
    
    /* Returns an array of WXCharts, from a given array of charts,
       that is at a given chart time.
     */
    public WXChart[] chartsAtTime(WXChart[] charts, Integer time)
    {
        // Keeps the input order; a time that no chart has gives a zero-length array.
        List<WXChart> chartsAtTime = new ArrayList<>();
        for (WXChart chart : charts)
        {
            if (chart.chartTime == time) {
                chartsAtTime.add(chart);
            }
        }
        
        WXChart[] ret = new WXChart[chartsAtTime.size()];
        int i = 0;
        for (WXChart chart : chartsAtTime) {
            ret[i++] = chart;
        }
        
        return ret;
    }

    /* Fetches and writes the latest chart list from the server.
     */
    public void updateChartsDatabaseWithCompletionHandler(final ChartDatabaseUpdateListener listener) {
        // Each edition fetches its own server list, matching the file names readCharts reads.
        String url;
        if(!com.vellafen.Version.LITE)
            url = "https://charts-data.example/stationcorrections/sw_wxcharts_v6.csv";
        else
            url = "https://charts-data.example/stationcorrections/sw_wxcharts_lite_android.csv";

        StringRequest strRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A response of 2000 characters or fewer counts as failure and leaves the
                    // stored file alone. A longer one overwrites the edition's file, and charts is
                    // rebuilt before the listener hears success.
                    if (response.length() > 2000) {
                        if (!com.vellafen.Version.LITE) {
                            FileHelper.writeToFile("sw_wxcharts.csv", response, context);
                        }
                        else {
                            FileHelper.writeToFile("sw_wxcharts_lite.csv", response, context);
                        }
                        readCharts();
                        listener.onChartDatabaseUpdate(true);
                    } else {
                        listener.onChartDatabaseUpdate(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onChartDatabaseUpdate(false);
                }
            });
        // Add the request to the RequestQueue.
        requestQueue.add(strRequest);
    }
    
    /* Fetches and invokes a listener with the chart image. */
    public void fetchChart(final WXChart chart, final ChartUpdateListener listener) {
        // The reuse path needs both an image and a fetch time; there the listener is called before
        // fetchChart returns, unlike the network path.
        if(chart.chartImage != null && chart.lastFetch != null) {
            Date currDate = new Date();
            if(currDate.getTime() - chart.lastFetch.getTime() < 120) {
                // Chart was fetched less than 120 ms ago, don't fetch it again.
                listener.onChartUpdate(chart, true);
                return;
            }
        }
        
        String url = "";
        /* Check whether the chart's file is a full URL,
           or a file on the NWS FTP server. */
        if(chart.file.subSequence(0, 4).equals("http")) {
            url = chart.file.replace("http://", "https://");
        } else {
            String base = "http://tgftp.nws.noaa.gov/fax/";
            url = base + chart.file;
        }
        
        // Maximum width and height of 0 make Volley decode the image at its full size.
        ImageRequest request = new ImageRequest(url,
        new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // The image and fetch time are stored on the chart itself and in the in-memory
                // cache; the cache file is not written here.
                offline = false;
                chart.chartImage = response;
                chart.lastFetch = new Date();

                cacheChart(chart);
                
                listener.onChartUpdate(chart, true);
            }
        }, 0, 0, null,
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The chart keeps whatever image it had unless the cache holds one for its ident;
                // the listener gets false either way.
                offline = true;
                retrieveCacheForChart(chart);
                listener.onChartUpdate(chart, false);
            }
        });
        
        requestQueue.add(request);
    }
    
    /**
     * Opening the cache first loads the file on the first use. The key is the ident as decimal
     * digits formatted with Locale.US, so it is the same on every device locale. A null image is
     * stored as-is and later written as an empty string.
     */
    public void cacheChart(WXChart chart) {
        openCache();
        
        String chartID = String.format(Locale.US, "%d", chart.ident);

        // Check whether the cache already has an image cached of this chart
        if (cache.containsKey(chartID)) {
            cache.remove(chartID);
        }
        
        // Store the cached chart
        cache.put(chartID, chart.chartImage);
    }
    
    /**
     * Copies the cached bitmap onto the chart through setChartImage; when the ident has no entry
     * the chart is left unchanged.
     */
    public boolean retrieveCacheForChart(WXChart chart) {
        openCache();
        
        String chartID = String.format(Locale.US, "%d", chart.ident);

        // Check to see if we have a cached chart
        if (cache.containsKey(chartID)) {
            // We have a cached chart! Set the chart's image to this
            chart.setChartImage(cache.get(chartID), true);
        }
        
        return false;
    }
    
    /**
     * Loads the map from the file only once; later calls return the same map. Each value is a
     * Base64 PNG string decoded by stringToBitmap, so an entry that fails to decode is stored as
     * null. A missing or empty file gives an empty map.
     */
    public Map<String, Bitmap> openCache() {
        if (cache == null) {
            String json = FileHelper.readFromFile("chart_cache.json", context);
            try {
                if (json != null && json.length() > 0) {
                    cache = new HashMap<>();
                    if(json == null || json.length() == 0)
                        return cache;
                    
                    JSONObject jsonObj = new JSONObject(json);

                    Iterator<String> iter = jsonObj.keys();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        String bitmapStr = (String) jsonObj.get(key);
                        Bitmap bitmap = ChartController.stringToBitmap(bitmapStr);
                        cache.put(key, bitmap);
                    }
                } else {
                    cache = new HashMap<>();
                }
            } catch (JSONException e) {
                // File is not JSON.
                System.out.println("JSONException: " + e.getMessage());
            }
        }
        
        return cache;
    }

    /**
     * Encodes every bitmap again as Base64 PNG and rewrites the whole file, so the file grows with
     * each cached chart. An exception thrown during encoding is printed and the file is not
     * written.
     */
    public void writeCache() {
        try {
            JSONObject jsonObj = new JSONObject();
            for (String key : cache.keySet()) {
                Bitmap bitmap = cache.get(key);
                String bitmapStr = ChartController.bitmapToString(bitmap);
                jsonObj.put(key, bitmapStr);
            }
            FileHelper.writeToFile("chart_cache.json", jsonObj.toString(), context);
            
        } catch (JSONException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
    
    /**
     * Replaces the map with an empty one and saves it, so the file then holds an empty JSON
     * object.
     */
    public void clearCache() {
        cache = new HashMap<>();
        writeCache();
    }

    /**
     * Measures chart_cache.json in the app files directory rather than the in-memory map, so
     * entries not yet written are not counted; returns 0 when the file doesn't exist.
     */
    public long cacheSize() {
        File tempFile = new File(context.getFilesDir(), "chart_cache.json");
        if (tempFile.exists()) {
            return tempFile.length();
        }

        return 0;
    }
    
    /**
     * A null bitmap becomes an empty string. PNG is lossless, so Android ignores the quality value
     * of 100.
     */
    public static String bitmapToString(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }
    
    /**
     * Any failure, such as bad Base64, returns null; BitmapFactory also returns null for bytes
     * that aren't an image, including the empty array an empty string decodes to.
     */
    public static Bitmap stringToBitmap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch(Exception e) {
            e.getMessage();
            return null;
        }
      
    }
}
