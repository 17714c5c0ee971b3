/*
 * Shows the details of one station, chosen by its index in StationController's shared station list
 * and passed as the int extra "Station". onCreate fills the text views with the raw METAR and TAF,
 * the station's names, its formatted coordinates and its altitudes in the user's unit. It also
 * loads the airport's runways into the SWValroLix view. Tapping a runway row highlights a runway
 * in that view, and showNOTAMs passes the same list index on to NotamsActivity.
 */
package com.vellafen.stationweatherandroid;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrolix.SWValroLix;
import com.vellafen.Version;
import com.vellafen.controller.RunwayController;
import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;
import com.vellafen.model.Runway;
import com.vellafen.model.Station;
import com.vellafen.stationweatherandroid.adapters.RunwayListAdapter;

import java.text.DecimalFormat;

public class StationInfoActivity extends AppCompatActivity
{

    ListView runwaysListView;
    RunwayListAdapter adapter;

    TextView rawMetar;
    TextView rawTaf;

    Station station;

    TextView stationName;
    TextView stationIATA;
    TextView stationICAO;
    TextView latitude;
    TextView longitude;
    TextView elevation;
    TextView pressureAlt;
    TextView densityAlt;

    SWValroLix valroLix;
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_info);

        if (getResources().getBoolean(R.bool.portrait))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Receive Station
        Intent intent = getIntent();
        if (intent != null)
        {
            // With no extra the default 0 selects the first station in the list.
            position = intent.getIntExtra("Station", 0);
            station = StationController.getInstance().stations.get(position);

            // Copy elevation and coordinates from the station database entry
            Station newStation = StationController.getInstance().stationWithICAO(station.icao);
            // The Station comes straight from the controller's list, so these assignments update
            // the shared object that other screens read, not a private copy.
            station.elevation = newStation.elevation;
            station.latitude = newStation.latitude;
            station.longitude = newStation.longitude;
        }

        runwaysListView = (ListView) findViewById(R.id.runwaysListView);
        adapter = new RunwayListAdapter(station, this);
        runwaysListView.setAdapter(adapter);
        // This must run after the adapter field is set, because the sizing method returns early
        // while it is null; it fixes the list height to the full height of all runway rows.
        this.setListViewHeightBasedOnChildren(runwaysListView);


        rawMetar = (TextView) findViewById(R.id.metarTextView);
        rawTaf = (TextView) findViewById(R.id.tafTextView);
        stationName = (TextView) findViewById(R.id.nameTextView);
        stationIATA = (TextView) findViewById(R.id.iataTextView);
        stationICAO = (TextView) findViewById(R.id.icaoTextView);
        longitude = (TextView) findViewById(R.id.longitudeTextView);
        latitude = (TextView) findViewById(R.id.latitudeTextView);
        elevation = (TextView) findViewById(R.id.elevationTextView);
        pressureAlt = (TextView) findViewById(R.id.pressAltTextView);
        densityAlt = (TextView) findViewById(R.id.densityAltTextView);

        valroLix = (SWValroLix) findViewById(R.id.valroLix);

        // LITE builds drop the NOTAM section from the layout, and showNOTAMs also returns early
        // for them.
        if (Version.LITE)
        {
            LinearLayout infoContentLayout = (LinearLayout) findViewById(R.id.infoContentLayout);
            LinearLayout notamsLayout = (LinearLayout) infoContentLayout.findViewById(R.id.notamLayout);
            infoContentLayout.removeView(notamsLayout);
        }

        rawMetar.setText((station.metar != null) ? station.metar.rawMetar : "No METAR available");
        rawTaf.setText((station.taf != null) ? station.taf.rawTAF : "No TAF available");
        stationName.setText(station.name);
        stationICAO.setText(station.icao);
        stationIATA.setText(station.iata);
        // Pads to two integer digits with up to three decimals, so 5.12345 gives "05.123".
        // The sign is shown by the letter alone, and 0 gets "S" because the test is strictly
        // greater than zero.
        DecimalFormat latLongFormatter = new DecimalFormat("00.###");
        latitude.setText((station.latitude > 0) ? latLongFormatter.format(station.latitude) + " N" : latLongFormatter.format(Math.abs(station.latitude)) + " S");
        // Longitude needs up to three integer digits, so 151.2 gives "151.2 E" and -0.5 gives
        // "000.5 W".
        latLongFormatter = new DecimalFormat("000.###");
        longitude.setText((station.longitude > 0) ? latLongFormatter.format(station.longitude) + " E" : latLongFormatter.format(Math.abs(station.longitude)) + " W");

        // The elevation is converted to the chosen altitude unit and rounded to a whole number
        // before the unit label is appended; pressure and density altitude below follow the same
        // steps.
        long elev = Math.round(SettingsController.getInstance(this).altitudeInCurrentAltitudeUnit(station.elevation));
        String elevation_string = "" + elev + " " + SettingsController.getInstance().altitudeUnitAsString();
        elevation.setText(elevation_string);

        long press = Math.round(SettingsController.getInstance(this).altitudeInCurrentAltitudeUnit(station.getPressureAltitude()));
        String pressure_string = "" + press + " " + SettingsController.getInstance().altitudeUnitAsString();
        pressureAlt.setText(pressure_string);

        long dense = Math.round(SettingsController.getInstance(this).altitudeInCurrentAltitudeUnit(station.getDensityAltitude()));
        String dense_string = "" + dense + " " + SettingsController.getInstance().altitudeUnitAsString();
        densityAlt.setText(dense_string);

        valroLix.setRunways(RunwayController.getInstance().runwayArrayForAirport(station.icao));
        valroLix.setRunwayColor(Color.argb(255, 51, 51, 51));
        valroLix.setGridColor(Color.argb(100, 0, 0, 0));
        valroLix.setShowGrid(true);

        runwaysListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {

                // Earlier highlights are cleared first so that only the tapped runway stays
                // colored; the row index picks from the view's own runway array.
                valroLix.removeAllRunwayColors();
                Runway runway = valroLix.getRunways()[i];
                valroLix.addRunwayColor(runway, Color.argb(255, 0, 150, 240));
            }
        });

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(station.icao + " Info");
    }

    // Sizes the list view so that all of its rows are shown
    public void setListViewHeightBasedOnChildren(ListView listView)
    {
        if (adapter == null)
        {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Each row is built fresh with no recycled view and measured with unspecified size (0,
            // 0), so the result is its natural height.
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so there is one fewer than the row count; for example 3
        // rows of 40 px with a 2 px divider give 124 px.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    public void showNOTAMs(View view)
    {
        if (Version.LITE)
            return;
        Intent intent = new Intent(this, NotamsActivity.class);
        // The list index is forwarded, not the ICAO, so the next screen must read the same
        // StationController list.
        intent.putExtra("Station", position);
        startActivity(intent);
    }
}
