/*
 * Takes the forecast period at the "forecast" extra from the selected station's TAF and turns it
 * into display text: a type title, a validity range in UTC or device time per setting, wind,
 * visibility, cloud layers, decoded weather and flight category. Wind stays in knots, while
 * visibility is converted into the unit chosen in settings. The station comes from
 * StationController's shared selectedStation, so it must be set before this screen opens.
 */
package com.vellafen.stationweatherandroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;
import com.vellafen.model.Station;
import com.vellafen.model.TAFForecast;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows one forecast period of StationController.selectedStation's TAF, chosen by the "forecast"
 * extra (its index in taf.forecasts).
 */
public class ForecastDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forecast_details);

        StationController stationController = StationController.getInstance();
        SettingsController settings = SettingsController.getInstance();
        Station station = stationController.selectedStation;
        // A missing extra gives index 0, the first period; an index past the end of forecasts
        // makes List.get throw.
        TAFForecast forecast = station.taf.forecasts.get(getIntent().getIntExtra("forecast", 0));

        String type = forecast.tafForecastType.toString();
        // For a probability period the number is appended to the type text, e.g. type PROB with
        // probability 30 reads as the type followed by "30".
        if (forecast.tafForecastType == TAFForecast.TAFForecastType.PROB)
            type += forecast.probability;
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(station.icao + " " + type);

        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM HH:mm", Locale.US);
        // The same setting also picks the " UTC" or " local" suffix below, so the times and their
        // label agree.
        formatter.setTimeZone(settings.isTimeZoneUTC() ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        String valid = formatter.format(forecast.timeFrom) + " - " + formatter.format(forecast.timeTo)
                + (settings.isTimeZoneUTC() ? " UTC" : " local");

        // Direction 0 with some wind is shown as "VRB"; calm wind (0 at 0 kt) still reads "000°".
        // A direction of 90 pads to "090°".
        String wind = (forecast.windDirection == 0 && forecast.windSpeed > 0) ? "VRB" : String.format(Locale.US, "%03d\u00B0", forecast.windDirection);
        // A gust of 0 means none, e.g. "270° 15 kt G 25 kt" with a gust of 25 but "270° 15 kt"
        // without one.
        wind += " " + forecast.windSpeed + " kt" + (forecast.windGust == 0 ? "" : " G " + forecast.windGust + " kt");

        // -1 marks a missing visibility and shows "-". %.2g keeps two significant digits (9.656
        // becomes "9.7") and uses the device locale's decimal sign.
        String visibility = forecast.visibility == -1 ? "-" : String.format("%.2g", settings.visibilityInCurrentVisibilityUnit(forecast.visibility)) + " " + settings.visibilityUnitAsString();

        StringBuilder clouds = new StringBuilder();
        // Layers whose text is empty are skipped; the others are joined by newlines with none
        // before the first, all in one label.
        for (int i = 0; i < forecast.skyConditions.length; i++) {
            String layer = stationController.stringFromSkyCondition(forecast.skyConditions[i]);
            if (layer.length() > 0)
                clouds.append(clouds.length() > 0 ? "\n" : "").append(layer);
        }

        ((TextView) findViewById(R.id.forecastTypeTextView)).setText(type);
        ((TextView) findViewById(R.id.forecastValidTextView)).setText(valid);
        ((TextView) findViewById(R.id.windSpeedLabel)).setText(wind);
        ((TextView) findViewById(R.id.visibilityLabel)).setText(visibility);
        ((TextView) findViewById(R.id.weatherStringLabel)).setText(stationController.decodedVellaFenString(forecast.weatherString));
        ((TextView) findViewById(R.id.skyCover1Label)).setText(clouds.toString());
        ((TextView) findViewById(R.id.flightCategoryLabel)).setText(forecast.getFlightCategory());
    }
}
