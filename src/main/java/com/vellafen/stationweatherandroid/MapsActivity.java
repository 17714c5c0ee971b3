/*
 * Plots every station of StationController's database on a terrain map, with each marker's icon
 * chosen by the station's flight condition code and by whether the station is in
 * StationController's own list. onCreate converts the database rows to decimal coordinates and
 * registers this activity as FlightConditionsController's delegate. onMapReady then starts the
 * fetch, and on success plotStations runs PlotInBG, which builds markers off the main thread and
 * posts every map and view change through a Handler. Markers are matched to rows of
 * convertedStationList by index for the info window, the click to DatabaseDetailActivity and
 * applyFilter. The progress field is shared by the background loops and their posted runnables to
 * drive the progress bar.
 */
package com.vellafen.stationweatherandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vellafen.controller.FlightConditionsController;
import com.vellafen.controller.StationController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, FlightConditionsController.FlightConditionsLoaderDelegate {

    private GoogleMap mMap;
    FlightConditionsController flightConditionsController;
    private ProgressBar progressBar;
    private EditText mapFilterText;
    private LinearLayout filterLayout;
    private TextView clipTextView;
    LocationManager locationManager;
    /**
     * Null until plotStations runs; markers are appended on the main thread in the order PlotInBG
     * posts them.
     */
    List<Marker> markers;
    /**
     * Counter written by the background loops; posted runnables read it when they run, so the bar
     * shows however far the loop has got by then.
     */
    private double progress;
    /**
     * Rows of "id,second field,decimal latitude,decimal longitude,name", built by
     * convertStationList.
     */
    public String[] convertedStationList;

    /**
     * Field 2 holds latitude as two degree digits, a skipped character, two minute digits and a
     * hemisphere letter; field 3 is the same with three degree digits. For example "47 30N" gives
     * 47 + 30/60 = 47.5, and "008 15W" gives 8 + 15/60 = 8.25, negated to -8.25.
     */
    public void convertStationList(){
        System.out.println("Converting station list...");
        // The array is sized to the whole database, but index advances only for rows that are
        // kept. Kept rows are packed at the front, and the array is cut to them at the end.
        convertedStationList = new String[StationController.getInstance().stationDatabase.length];

        int index = 0;
        for (String row : StationController.getInstance().stationDatabase){
            String[] data = row.split(",");
            // Rows with fewer than five comma-separated fields are skipped and leave no slot in
            // the result.
            if (data.length < 5) {
                continue;
            }
            String latitude = data[2];
            String longitude = data[3];

            double latitude_degree = Double.parseDouble(latitude.substring(0,2));
            double latitude_minutes = Double.parseDouble(latitude.substring(3,5));
            double latitude_decimal = latitude_degree + latitude_minutes / 60;
            if (latitude.substring(5).equals("S")) {
                latitude_decimal *= -1;
            }

            double longitude_degree = Double.parseDouble(longitude.substring(0,3));
            double longitude_minutes = Double.parseDouble(longitude.substring(4,6));
            double longitude_decimal = longitude_degree + longitude_minutes / 60;
            if (longitude.substring(6).equals("W")) {
                longitude_decimal *= -1;
            }

            convertedStationList[index] = (data[0] + "," + data[1] + "," + latitude_decimal + "," + longitude_decimal + "," + data[4]);
            index++;
        }
        convertedStationList = Arrays.copyOf(convertedStationList, index);
        System.out.println("station list converted.");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, so all work that needs mMap starts from there.
        mapFragment.getMapAsync(this);
        filterLayout = findViewById(R.id.filterLayout);
        clipTextView = findViewById(R.id.mapClipTextView);
        progressBar = findViewById(R.id.mapProgress);
        progressBar.setProgress(0);

        mapFilterText = filterLayout.findViewById(R.id.mapFilterText);
        mapFilterText.setSelected(false);
        // change layout based on device orientation
        if (getResources().getBoolean(R.bool.portrait)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Runs synchronously before the map is ready, so convertedStationList exists before
        // PlotInBG or the info window read it.
        convertStationList();
        // download flight conditions
        flightConditionsController = FlightConditionsController.getInstance(this);
        // The controller reports back through flightConditionsLoaderDidFinish or
        // flightConditionsLoaderDidFail.
        flightConditionsController.delegate = this;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so that the title follows the active clip.
        clipTextView.setText(StationController.getInstance().getActiveClip().title);
    }

    /**
     * The filter is uppercased and matched as a substring of each whole converted row, so it can
     * hit the id, the second field, the coordinates or the name; an empty filter shows every
     * marker.
     */
    public void applyFilter(View v){
        // Without flight conditions no markers were plotted, so there is nothing to filter.
        if (markers == null) return;
        final String[] stations = convertedStationList;
        final String filter = mapFilterText.getText().toString().toUpperCase();
        final Handler handler = new Handler();
        progressBar.setProgress(0);
        // The progress bar is shown by giving it wrap-content height and hidden again by setting
        // its height to 0.
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        class AsyncFilter extends AsyncTask<Void, Void, Void>
        {
            @Override
            protected Void doInBackground(Void... params) {
                // total is the marker count, the denominator of the percentage; for example, 50 of
                // 200 gives 25.
                final int total = markers.size();
                progress = 0;
                if (filter.length() == 0) {
                    for (final Marker m: markers){
                        handler.post((new Runnable() {
                            @Override
                            public void run() {
                                m.setVisible(true);
                                progressBar.setProgress((int) ((progress / total) * 100));
                            }
                        }));
                        progress++;
                    }
                } else {
                    // progress doubles as the index into markers, so each station row is paired
                    // with the marker at the same position. Visibility changes are posted because
                    // markers may be changed only on the main thread.
                    for (String s: stations){
                        final Marker m = markers.get((int)progress);
                        if(s.toUpperCase().contains(filter)){
                            handler.post((new Runnable() {
                                @Override
                                public void run() {
                                    m.setVisible(true);
                                }
                            }));
                        } else {
                            handler.post((new Runnable() {
                                @Override
                                public void run() {
                                    m.setVisible(false);
                                }
                            }));
                        }
                        handler.post((new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress((int) ((progress / total) * 100));
                            }
                        }));
                        progress++;
                    }
                }
                handler.post((new Runnable() {
                    @Override
                    public void run() {
                        // Posted after all visibility changes, so the bar is hidden once they have
                        // run.
                        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                    }
                }));
                return null;
            }
        }
        new AsyncFilter().execute();
    }

    /**
     * Retries every second for as long as getMyLocation returns null and the screen is not
     * destroyed, then centres at zoom level 6.
     */
    public void zoomOnLocation(){
        Location location = mMap.getMyLocation();
        if (location != null) {
            double myLatitude = location.getLatitude();
            double myLongitude = location.getLongitude();
            LatLng myDevice = new LatLng(myLatitude, myLongitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myDevice, 6));
        } else {
            // try 1 second later
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed())
                        zoomOnLocation();
                }
            }, 1000);
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored here for zoomOnLocation, plotStations and the posted marker additions.
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);

        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        zoomOnLocation();

        // Indeterminate while the download runs; plotStations switches the bar to a determinate
        // percentage.
        progressBar.setIndeterminate(true);
        // start downloading flight conditions
        flightConditionsController.performFetch();

        // hide filter bar until the stations are plotted
        filterLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

        // getInfoWindow returns a full view, so the map uses it as the whole window and
        // getInfoContents is not needed.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                Context context = getApplicationContext();
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View infoWindowView = layoutInflater.inflate(R.layout.view_map_info_window, null);

                // Finds the tapped marker's index in markers; the row of convertedStationList at
                // that same index supplies the text.
                int position = 0;
                for (Marker m: markers){
                    if (m.equals(marker)){
                        break;
                    }
                    position++;
                }

                String station = convertedStationList[position];
                if (infoWindowView != null) {
                    TextView stationNameTextView = infoWindowView.findViewById(R.id.map_info_station_name);
                    TextView stationIdTextView = infoWindowView.findViewById(R.id.map_info_station_id);
                    String[] data = station.split(",");
                    stationNameTextView.setText(data[4]);
                    // Shows the id, plus " / " and the second field only when that field is
                    // non-empty, e.g. "ABCD" or "ABCD / XYZ".
                    stationIdTextView.setText(data[0] + ((data[1].length() > 0 ? " / " + data[1] : "")));
                    return infoWindowView;
                } else {
                    return null;
                }
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Same index lookup as the info window; the index is passed on as the station
                // position.
                int position = 0;
                for (Marker m: markers){
                    if (m.equals(marker)){
                        break;
                    }
                    position++;
                }
                showDetails(position);

            }
        });
    }

    /**
     * Sends the index as the "Station" extra to DatabaseDetailActivity.
     */
    public void showDetails(int position){
        Intent intent = new Intent(this, DatabaseDetailActivity.class);
        intent.putExtra("Station", position);
        startActivity(intent);
    }

    /**
     * Builds one MarkerOptions per converted row in the background; adding markers and updating
     * views are posted to the Handler it is given.
     */
    class PlotInBG extends AsyncTask<Handler, Void, Void>
    {
        @Override
        protected Void doInBackground(Handler... handlerParam) {
            // Maps station id to an integer condition code.
            JSONObject flightConditions = flightConditionsController.getFlightConditions();
            final String[] stationList = convertedStationList;
            final double total = stationList.length;
            progress = 0;
            final Handler handler = handlerParam[0];

            for(String row : stationList){
                // Incremented before the skip check, so skipped rows still count toward the total.
                progress++;
                String[] data = row.split(",");
                if (data.length < 5) {
                    continue;
                }
                String stationId = data[0];
                String latitude = data[2];
                String longitude = data[3];

                // Coordinates here are already decimal degrees from convertStationList.
                double latitude_decimal = Double.parseDouble(latitude);
                double longitude_decimal = Double.parseDouble(longitude);

                final LatLng coordinates = new LatLng(latitude_decimal, longitude_decimal);
                MarkerOptions pin = new MarkerOptions();
                pin.position(coordinates);
                pin.title(stationId);

                // Stays 0 when the station is absent from the JSON or its value is not an int,
                // which selects the unknown icon.
                int flightCondition = 0;
                try {
                    flightCondition = flightConditions.getInt(stationId);
                } catch (Exception ex){
                    // no flight condition for this station
                }
                // set the pin
                if (StationController.getInstance().includesStation(stationId)){
                    // check for flightConditions
                    switch (flightCondition){
                        case 1:
                            pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightcondition_included_vfr));
                            break;
                        case 2:
                            pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightcondition_included_mvfr));
                            break;
                        case 3:
                            pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightcondition_included_ifr));
                            break;
                        case 4:
                            pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightcondition_included_lifr));
                            break;
                        default:
                            pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightcondition_included_unknown));
                    }
                } else {
                    // check for flightConditions
                    switch (flightCondition){
                        case 1:
                            pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightcondition_vfr));
                            break;
                        case 2:
                            pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightcondition_mvfr));
                            break;
                        case 3:
                            pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightcondition_ifr));
                            break;
                        case 4:
                            pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightcondition_lifr));
                            break;
                        default:
                            pin.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightcondition_unknown));
                    }
                }

                // A final copy so that the anonymous Runnable can capture it.
                final MarkerOptions fPin = pin;

                handler.post((new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the Handler's thread in post order, so markers follows the order
                        // of the kept rows.
                        Marker marker = mMap.addMarker(fPin);
                        markers.add(marker);
                        progressBar.setProgress((int) ((progress / total) * 100));
                    }
                }));
            }

            // Posted after every marker post, so it runs after them: it hides the bar and reveals
            // the filter bar.
            handler.post((new Runnable() {
                @Override
                public void run() {
                    progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                    filterLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }));
            return null;
        }
    }

    /**
     * Clears earlier markers and starts a new list before PlotInBG fills it. The Handler binds to
     * the calling thread's looper, and all of PlotInBG's map work runs there.
     */
    void plotStations(){
        mMap.clear();
        markers = new ArrayList<>();
        final Handler handler = new Handler();


        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new PlotInBG().execute(handler);
    }


    @Override
    public void flightConditionsLoaderDidFinish(JSONObject response) {
        // The response is not used; PlotInBG reads the conditions back from the controller.
        plotStations();
    }

    @Override
    public void flightConditionsLoaderDidFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Info");
        builder.setMessage("Failed to load flight conditions.");
        builder.show();
        // The filter bar is still revealed; with markers null, applyFilter returns at once.
        filterLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    }
}
