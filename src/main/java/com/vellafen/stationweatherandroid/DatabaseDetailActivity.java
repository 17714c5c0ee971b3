package com.vellafen.stationweatherandroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;
import com.vellafen.model.Station;

import java.text.DecimalFormat;

/**
 * Shows one station of the database. DatabaseActivity hands over the database row as "ICAO";
 * MapsActivity hands over the index of the row among the rows that it could convert, as "Station".
 */
public class DatabaseDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_detail);

        String row = getIntent().getStringExtra("ICAO");
        if (row == null) {
            // The map skips rows with fewer than five fields, so its index counts only the others.
            int index = getIntent().getIntExtra("Station", 0);
            for (String line : StationController.getInstance().stationDatabase) {
                if (line.split(",").length < 5)
                    continue;
                if (index-- == 0) {
                    row = line;
                    break;
                }
            }
        }
        Station station = StationController.getInstance().stationWithICAO(row.substring(0, 4));

        ((TextView) findViewById(R.id.nameTextView)).setText(station.name);
        ((TextView) findViewById(R.id.icaoTextView)).setText(station.icao);
        ((TextView) findViewById(R.id.iataTextView)).setText(station.iata);
        DecimalFormat latLongFormatter = new DecimalFormat("00.###");
        ((TextView) findViewById(R.id.latitudeTextView)).setText(latLongFormatter.format(Math.abs(station.latitude)) + (station.latitude > 0 ? " N" : " S"));
        latLongFormatter = new DecimalFormat("000.###");
        ((TextView) findViewById(R.id.longitudeTextView)).setText(latLongFormatter.format(Math.abs(station.longitude)) + (station.longitude > 0 ? " E" : " W"));
        SettingsController settings = SettingsController.getInstance(this);
        ((TextView) findViewById(R.id.elevationTextView)).setText(Math.round(settings.altitudeInCurrentAltitudeUnit(station.elevation)) + " " + settings.altitudeUnitAsString());
    }
}
