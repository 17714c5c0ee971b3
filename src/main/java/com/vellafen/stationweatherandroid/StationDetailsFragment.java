/*
 * Shows one weather station, chosen by its index into the shared StationController station list.
 * It draws the METAR values into labels and images and supplies a timeline view with the station's
 * TAF forecasts. onCreateView reads the arguments, inflates the layout, gathers its views and
 * creates a ReportXMLParser that reports back to this fragment. onResume draws the cached data and
 * asks the controller to refresh through that parser. The parser callbacks merge the results into
 * the shared list and redraw. While the fragment is resumed, a Timer refreshes the METAR age label
 * every minute, and onPause or onDestroyView cancels it.
 */
package com.vellafen.stationweatherandroid;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrolix.SWValroLix;
import com.vellafen.controller.ReportXMLParser;
import com.vellafen.controller.RunwayController;
import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;
import com.vellafen.model.METAR;
import com.vellafen.model.Station;
import com.vellafen.model.TAF;
import com.vellafen.model.TAFForecast;
import com.velritra.TLEvent;
import com.velritra.TimelineView;
import com.solsator.UserTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class StationDetailsFragment extends Fragment implements TimelineView.TimelineViewDataSource, TimelineView.TimelineViewDelegate, SwipeRefreshLayout.OnRefreshListener, ReportXMLParser.ReportXmlParserDelegate {
    /**
     * Created lazily by updateMETARAge(), and set back to null whenever it is cancelled, so the
     * next call schedules a fresh one.
     */
    Timer updateMETARAgeTimer;
    /**
     * Index into StationController.getInstance().stations, not a station id; presentDetails()
     * draws nothing when it is past the end of that list.
     */
    int position = 0;

    /**
     * In two-pane mode the scroll offset comes from the "scroll" argument and the action bar title
     * is left alone.
     */
    boolean twoPane = false;
    /**
     * Scroll offset restored after each redraw in two-pane mode, taken from the arguments on the
     * first draw and from the live scroll view afterwards.
     */
    int scroll = 0;
    private Station station;

    AppCompatActivity activity;

    ReportXMLParser reportXMLParser;

    LinearLayout contentLayout;
    ScrollView scrollView;

    ImageView skyBG;

    TextView stationNameLabel;
    TextView metarAgeLabel;

    ImageView timeImageView;
    TextView metarTimeLabel;

    ImageView flightCategoryImageView;
    TextView flightCategoryLabel;
    TextView pressureLabel;
    TextView pressureUnitLabel;
    TextView temperatureLabel;
    TextView dewpointLabel;
    TextView windDirectionLabel;
    TextView windSpeedLabel;

    ImageView windBGImageView;
    ImageView windArrowImageView;

    SWValroLix valroLix;

    ImageView skyCover1ImageView;
    ImageView skyCover2ImageView;
    ImageView skyCover3ImageView;
    ImageView skyCover4ImageView;
    TextView skyCover1Label;
    TextView skyCover2Label;
    TextView skyCover3Label;
    TextView skyCover4Label;

    ImageView skyCover1ImageView2;
    ImageView skyCover2ImageView2;
    ImageView skyCover3ImageView2;
    ImageView skyCover4ImageView2;

    TextView visibilityLabel;
    TextView weatherStringLabel;

    /**
     * Bound to the looper of the thread that constructs the fragment; the age timer posts its work
     * through it so the labels are not touched from the Timer thread.
     */
    Handler handler = new Handler();

    /**
     * Unlike update(), this only stores the index and does not redraw.
     */
    public void setListViewPosition(int position) {
        this.position = position;
    }
    /**
     * Lets the first two-pane presentDetails() keep the scroll offset passed in the arguments
     * instead of reading the live scroll view.
     */
    boolean firstLaunch = true;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The "Station" argument carries an int list index, not a Station object.
        if (getArguments() != null) {
            if (getArguments().containsKey("Station")) {
                this.position = getArguments().getInt("Station");
            }
        }
        if (getArguments() != null) {
            if (getArguments().containsKey("twoPane")) {
                twoPane = getArguments().getBoolean("twoPane");
            }
        }
        if (getArguments() != null) {
            if (getArguments().containsKey("scroll")) {
                scroll = getArguments().getInt("scroll");
            }
        }

        // Every findViewById in gatherViews() searches this inflated root, so the root must stay a
        // ScrollView.
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_station_details, container, false);
        // activity must be set before gatherViews(), which passes it to SettingsController, and
        // before the parser is built from it.
        activity = (AppCompatActivity) getActivity();

        gatherViews();

        reportXMLParser = new ReportXMLParser(activity);
        // With this delegate set, parserFinishedWithStations() and parserFinishedWithTAFs()
        // receive the results of every refreshData() call made with this parser.
        reportXMLParser.delegate = this;

        return scrollView;
    }

    /**
     * Switches to another station in the shared list and redraws at once.
     */
    public void update(int pos) {
        this.position = pos;

        presentDetails();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the field as well as cancelling it matters: a run already posted to the handler
        // checks for null, and updateMETARAge() only schedules a new timer when the field is null.
        if (updateMETARAgeTimer != null) {
            updateMETARAgeTimer.cancel();
            updateMETARAgeTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (updateMETARAgeTimer != null) {
            updateMETARAgeTimer.cancel();
            updateMETARAgeTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws whatever data is cached first, so the screen is filled before the refresh finishes
        // and the parser callbacks redraw.
        presentDetails();

        StationController.getInstance().refreshData(this.reportXMLParser);
        UserTracker.getInstance().logEvent(UserTracker.UTEventType.UT_EVENT_TYPE_REFRESH);
    }

    private void gatherViews() {
        // Called only for its side effect, since the returned instance is discarded; every later
        // use calls the no-argument getInstance().
        SettingsController.getInstance(activity);

        skyBG = (ImageView) scrollView.findViewById(R.id.skyBg);

        contentLayout = (LinearLayout) scrollView.findViewById(R.id.contentLayout);

        // Keeps the sky background as tall as the content; the height check avoids setting new
        // params, and so starting another layout pass, on every change.
        contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, contentLayout.getHeight());
                if (skyBG.getHeight() != contentLayout.getHeight())
                skyBG.setLayoutParams(params);
            }
        });

        stationNameLabel = (TextView) scrollView.findViewById(R.id.stationNameLabel);

        metarAgeLabel = (TextView) scrollView.findViewById(R.id.metarAgeLabel);

        flightCategoryImageView = (ImageView) scrollView.findViewById(R.id.flightCategoryImageView);
        flightCategoryLabel = (TextView) scrollView.findViewById(R.id.flightCategoryLabel);

        metarTimeLabel = (TextView) scrollView.findViewById(R.id.metarTimeLabel);
        timeImageView = (ImageView) scrollView.findViewById(R.id.metarTimeImageView);

        pressureLabel = (TextView) scrollView.findViewById(R.id.pressureLabel);
        pressureUnitLabel = (TextView) scrollView.findViewById(R.id.pressureUnitLabel);

        temperatureLabel = (TextView) scrollView.findViewById(R.id.tempLabel);
        dewpointLabel = (TextView) scrollView.findViewById(R.id.dewpointLabel);

        windDirectionLabel = (TextView) scrollView.findViewById(R.id.windDirLabel);
        windSpeedLabel = (TextView) scrollView.findViewById(R.id.windSpeedLabel);
        windArrowImageView = (ImageView) scrollView.findViewById(R.id.windArrowImageView);
        windBGImageView = (ImageView) scrollView.findViewById(R.id.windBGImageView);

        valroLix = (SWValroLix) scrollView.findViewById(R.id.valroLix);

        skyCover1Label = (TextView) scrollView.findViewById(R.id.skyCover1Label);
        skyCover2Label = (TextView) scrollView.findViewById(R.id.skyCover2Label);
        skyCover3Label = (TextView) scrollView.findViewById(R.id.skyCover3Label);
        skyCover4Label = (TextView) scrollView.findViewById(R.id.skyCover4Label);

        skyCover1ImageView = (ImageView) scrollView.findViewById(R.id.skyCover1ImageView);
        skyCover2ImageView = (ImageView) scrollView.findViewById(R.id.skyCover2ImageView);
        skyCover3ImageView = (ImageView) scrollView.findViewById(R.id.skyCover3ImageView);
        skyCover4ImageView = (ImageView) scrollView.findViewById(R.id.skyCover4ImageView);

        skyCover1ImageView2 = (ImageView) scrollView.findViewById(R.id.skyCover1ImageView2);
        skyCover2ImageView2 = (ImageView) scrollView.findViewById(R.id.skyCover2ImageView2);
        skyCover3ImageView2 = (ImageView) scrollView.findViewById(R.id.skyCover3ImageView2);
        skyCover4ImageView2 = (ImageView) scrollView.findViewById(R.id.skyCover4ImageView2);

        visibilityLabel = (TextView) scrollView.findViewById(R.id.visibilityLabel);
        weatherStringLabel = (TextView) scrollView.findViewById(R.id.weatherStringLabel);

        // Stretches the content to the viewport height minus one pixel when it is shorter. When it
        // is taller, it wraps. Setting params here requests another layout pass, so they are set
        // only when they change.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scrollView.measure(LinearLayout.MeasureSpec.UNSPECIFIED, LinearLayout.MeasureSpec.UNSPECIFIED);
                if (scrollView.getHeight() > contentLayout.getHeight()) {
                    if (contentLayout.getHeight() != scrollView.getHeight() - 1)
                    contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scrollView.getHeight() - 1));
                } else if (contentLayout.getLayoutParams().height != RelativeLayout.LayoutParams.WRAP_CONTENT) {
                    contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        });

        // In two-pane mode the second column of sky cover images is collapsed to 0 by 0 when the
        // scroll view is narrower than two first-column images. After that the content is
        // stretched to the full scroll view height when it is shorter, or set to wrap.
        if (twoPane) {
            scrollView.measure(LinearLayout.MeasureSpec.UNSPECIFIED, LinearLayout.MeasureSpec.UNSPECIFIED);
            skyCover1ImageView.measure(LinearLayout.MeasureSpec.UNSPECIFIED, LinearLayout.MeasureSpec.UNSPECIFIED);
            if (scrollView.getWidth() < skyCover1ImageView.getWidth() * 2) {
                skyCover1ImageView2.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                skyCover2ImageView2.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                skyCover3ImageView2.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                skyCover4ImageView2.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            }
            scrollView.measure(LinearLayout.MeasureSpec.UNSPECIFIED, LinearLayout.MeasureSpec.UNSPECIFIED);
            if (scrollView.getHeight() > contentLayout.getHeight()) {
                contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scrollView.getHeight()));
            } else {
                contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Reads everything from the station at position and from the current settings each time, so
     * calling it again after any data or settings change redraws the whole screen.
     */
    public void presentDetails() {
        if (position > StationController.getInstance().stations.size()-1) {
            return;
        }

        if (StationController.getInstance().stations.size() == 0) {
            this.position = 0;
            return;
        }

        // Held in the field so the timeline callbacks and the forecast tap handler use the same
        // station that was last drawn.
        station = StationController.getInstance().stations.get(this.position);


        // Saves the live offset before the labels change, so a two-pane redraw returns to where
        // the user was; the first call keeps the offset from the arguments.
        if (twoPane && ! firstLaunch) {
            scroll = scrollView.getScrollY();
        }
        else {
            firstLaunch = false;
        }

        int scrollY = 0;
        if (twoPane) {
            scrollY = scroll;
        }
        else {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Uses the IATA code only when that setting is on and the station has one,
                // otherwise the ICAO code.
                actionBar.setTitle(SettingsController.getInstance().isPreferIATACode() && station.iata != null ? station.iata : station.icao);
            }
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
            }
        }

        // Without a METAR nothing below runs, so every view keeps the values from the previous
        // draw.
        if (station != null) {
            if (station.metar != null) {
                stationNameLabel.setText(station.name.trim());

                updateMETARAge();

                // In standard mode the four category strings map to four drawables. An unknown
                // string keeps the previous image but still sets the label, and a null category
                // leaves both unchanged.
                if (SettingsController.getInstance().flightConditionsType == SettingsController.SCFlightConditionsType.SC_FLIGHT_CONDITIONS_TYPE_STANDARD) {
                    if (station.metar.flightCategory != null) {
                        if (station.metar.flightCategory.equals("VFR")) {
                            flightCategoryImageView.setImageResource(R.drawable.flight_cat_vfr);
                        } else if (station.metar.flightCategory.equals("MVFR")) {
                            flightCategoryImageView.setImageResource(R.drawable.flight_cat_mvfr);
                        } else if (station.metar.flightCategory.equals("IFR")) {
                            flightCategoryImageView.setImageResource(R.drawable.flight_cat_ifr);
                        } else if (station.metar.flightCategory.equals("LIFR")) {
                            flightCategoryImageView.setImageResource(R.drawable.flight_cat_lifr);
                        }
                        flightCategoryLabel.setText(station.metar.flightCategory);
                        flightCategoryLabel.setTextAppearance(activity, R.style.VellaFen_Text_METAR_FlightCategory);
                    }
                } else {
                    // In the other mode the four ifrCategory() values NPA, CAT I, CAT II and CAT
                    // III reuse the same four drawables in that order.
                    flightCategoryLabel.setText(station.metar.ifrCategory());
                    flightCategoryLabel.setTextAppearance(activity, R.style.VellaFen_Text_METAR_FlightCategory);

                    String ifrCategory = station.metar.ifrCategory();

                    if (ifrCategory.equals("NPA")) {
                        flightCategoryImageView.setImageResource(R.drawable.flight_cat_vfr);
                    } else if (ifrCategory.equals("CAT I")) {
                        flightCategoryImageView.setImageResource(R.drawable.flight_cat_mvfr);
                    } else if (ifrCategory.equals("CAT II")) {
                        flightCategoryImageView.setImageResource(R.drawable.flight_cat_ifr);
                    } else if (ifrCategory.equals("CAT III")) {
                        flightCategoryImageView.setImageResource(R.drawable.flight_cat_lifr);
                    }
                }

                TimeZone timeZone;
                // The same setting decides the time zone that timeZoneForDateFormatter() hands to
                // the timeline, so the METAR time and the forecast times agree.
                if (SettingsController.getInstance().isTimeZoneUTC()) {
                    timeZone = TimeZone.getTimeZone("UTC");
                    timeImageView.setImageResource(R.drawable.time_zone_utc);
                } else {
                    timeZone = TimeZone.getDefault();
                    timeImageView.setImageResource(R.drawable.time_zone_lcl);
                }

                SimpleDateFormat timeDateFormatter = new SimpleDateFormat("HH:mm", Locale.US);
                timeDateFormatter.setTimeZone(timeZone);

                SimpleDateFormat dayDateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                dayDateFormatter.setTimeZone(timeZone);

                metarTimeLabel.setText(timeDateFormatter.format(station.metar.time));

                // Inches of mercury keep two decimals, as in 29.92; every other unit is rounded to
                // a whole number, as in 1013.
                if (SettingsController.getInstance().pressureUnit == SettingsController.SCPressureUnit.SC_PRESSURE_UNIT_INCHES_MERCURY) {
                    pressureLabel.setText(String.format("%.2f", SettingsController.getInstance().pressureInCurrentPressureUnit(station.metar.altimeter)));
                } else {
                    pressureLabel.setText(String.format("%.0f", SettingsController.getInstance().pressureInCurrentPressureUnit(station.metar.altimeter)));
                }
                pressureUnitLabel.setText(SettingsController.getInstance().pressureUnitAsString());

                // Temperature and dewpoint are rounded to whole units by %.0f, which rounds half
                // up, so 21.5 shows as "22" followed by the unit.
                temperatureLabel.setText(String.format("%.0f", SettingsController.getInstance().temperatureInCurrentTemperatureUnit(station.metar.temperature)) + " " + SettingsController.getInstance().temperatureUnitAsString());
                dewpointLabel.setText(String.format("%.0f", SettingsController.getInstance().temperatureInCurrentTemperatureUnit(station.metar.dewpoint)) + " " + SettingsController.getInstance().temperatureUnitAsString());

                // The runway list is looked up by ICAO code. The alpha setting only hides or shows
                // the view; it stays in the layout either way.
                valroLix.setRunways(RunwayController.getInstance().runwayArrayForAirport(station.icao));
                if (SettingsController.getInstance().isValroLixInCompass()) {
                    valroLix.setAlpha(1);
                }
                else {
                    valroLix.setAlpha(0);
                }

                // %03d pads to three digits, so 90 becomes "090°". A direction of 0 with wind
                // speed above 0 is shown as "VRB", while 0 with no wind keeps "000°".
                windDirectionLabel.setText(String.format("%03d", station.metar.windDirection) + "\u00B0");
                if (station.metar.windDirection == 0 && station.metar.windSpeed > 0) {
                    windDirectionLabel.setText("VRB");
                }

                // A gust of 0 means no gust line; speed 12 with gust 25 gives "12 kt", a newline,
                // then "G 25 kt".
                if (station.metar.windGust == 0) {
                    windSpeedLabel.setText(String.format("%.0f", station.metar.windSpeed) + " kt");
                } else {
                    windSpeedLabel.setText(String.format("%.0f", station.metar.windSpeed) + " kt" + "\nG " + String.format("%.0f", station.metar.windGust) + " kt");
                }

                // The compass background turns by the station's magnetic variation and the arrow
                // by the wind direction. The arrow is hidden whenever the direction is 0, covering
                // both calm and "VRB".
                windBGImageView.setRotation((float)station.magnetic_variation);
                windArrowImageView.setRotation(station.metar.windDirection);
                if (station.metar.windDirection == 0) {
                    windArrowImageView.setAlpha(0.0f);
                }
                else {
                    windArrowImageView.setAlpha(1.0f);
                }

                String layerLabel;

                // currentCloudImageResource is read right after each stringFromCloudLayer() call,
                // so each layer shows whatever value the controller holds after building that
                // layer's string; keep each read after its matching call. An empty layer string
                // gives the label a fixed height of 10 instead of wrapping.
                layerLabel = StationController.getInstance().stringFromCloudLayer(0, station);
                skyCover1Label.setText(layerLabel);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layerLabel.length() > 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : 10);
                skyCover1Label.setLayoutParams(params);

                // A value of -1 clears the images for this layer. The second-column image is
                // null-checked because findViewById returns null when the layout has no such view.
                if (StationController.getInstance().currentCloudImageResource == -1) {
                    skyCover1ImageView.setImageDrawable(null);
                    if (skyCover1ImageView2 != null) {
                        skyCover1ImageView2.setImageDrawable(null);
                    }
                } else {
                    skyCover1ImageView.setImageResource(StationController.getInstance().currentCloudImageResource);
                    if (skyCover1ImageView2 != null) {
                        skyCover1ImageView2.setImageResource(StationController.getInstance().currentCloudImageResource);
                    }
                }

                layerLabel = StationController.getInstance().stringFromCloudLayer(1, station);
                skyCover2Label.setText(layerLabel);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layerLabel.length() > 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : 10);
                skyCover2Label.setLayoutParams(params);

                if (StationController.getInstance().currentCloudImageResource == -1) {
                    skyCover2ImageView.setImageDrawable(null);
                    if (skyCover2ImageView2 != null) {
                        skyCover2ImageView2.setImageDrawable(null);
                    }
                } else {
                    skyCover2ImageView.setImageResource(StationController.getInstance().currentCloudImageResource);
                    if (skyCover2ImageView2 != null) {
                        skyCover2ImageView2.setImageResource(StationController.getInstance().currentCloudImageResource);
                    }
                }

                layerLabel = StationController.getInstance().stringFromCloudLayer(2, station);
                skyCover3Label.setText(layerLabel);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layerLabel.length() > 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : 10);
                skyCover3Label.setLayoutParams(params);

                if (StationController.getInstance().currentCloudImageResource == -1) {
                    skyCover3ImageView.setImageDrawable(null);
                    if (skyCover3ImageView2 != null) {
                        skyCover3ImageView2.setImageDrawable(null);
                    }
                } else {
                    skyCover3ImageView.setImageResource(StationController.getInstance().currentCloudImageResource);
                    if (skyCover3ImageView2 != null) {
                        skyCover3ImageView2.setImageResource(StationController.getInstance().currentCloudImageResource);
                    }
                }

                layerLabel = StationController.getInstance().stringFromCloudLayer(3, station);
                skyCover4Label.setText(layerLabel);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layerLabel.length() > 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : 10);
                skyCover4Label.setLayoutParams(params);

                if (StationController.getInstance().currentCloudImageResource == -1) {
                    skyCover4ImageView.setImageDrawable(null);
                    if (skyCover4ImageView2 != null) {
                        skyCover4ImageView2.setImageDrawable(null);
                    }

                } else {
                    skyCover4ImageView.setImageResource(StationController.getInstance().currentCloudImageResource);
                    if (skyCover4ImageView2 != null) {
                        skyCover4ImageView2.setImageResource(StationController.getInstance().currentCloudImageResource);
                    }
                }

                // Only these two exact values get the "more than" wording. %.2g keeps two
                // significant digits, so 3.456 in the current unit shows as "3.5".
                if (station.metar.visibility == 6.21 || station.metar.visibility == 10.0) {
                    visibilityLabel.setText("Visibility more than " + String.format("%.2g", SettingsController.getInstance().visibilityInCurrentVisibilityUnit(station.metar.visibility)) + " " + SettingsController.getInstance().visibilityUnitAsString());
                } else {
                    visibilityLabel.setText("Visibility " + String.format("%.2g", SettingsController.getInstance().visibilityInCurrentVisibilityUnit(station.metar.visibility)) + " " + SettingsController.getInstance().visibilityUnitAsString());
                }

                weatherStringLabel.setText(StationController.getInstance().decodedVellaFenString(station.metar.weatherString));

                // Posted so the scroll runs after the new text has been laid out; scrolling at
                // once could be clamped to the old content height.
                final int finalScrollY = scrollY;
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, finalScrollY);
                    }
                });
            }
        }
    }

    /**
     * The first call only starts the timer and does not touch the label. The label updates when
     * the timer first fires, after 100 ms, and then every 60 000 ms. The TimerTask runs on the
     * Timer's own thread, so the handler moves the work back to the thread that created `handler`.
     * A timer cleared by onPause() or onDestroyView() in the meantime is not replaced.
     */
    private void updateMETARAge() {
        if (updateMETARAgeTimer == null) {
            updateMETARAgeTimer = new Timer();

            updateMETARAgeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() { public void run() {
                        if (updateMETARAgeTimer != null)
                            updateMETARAge();
                    }});
                }

            }, 100, 60000);
        }
        else {
            // The difference is in minutes with a fraction, so an age of 45 minutes 30 seconds
            // gives 45.5.
            Date now = new Date();
            Date updateTime = station.metar.time;

            double timeDifference = now.getTime() - updateTime.getTime();

            timeDifference = ((timeDifference / 1000) / 60);

            // The fraction is truncated, so 59.9 shows "59 minutes ago". From an hour up, 135.9
            // minutes gives floor(135.9 / 60) = 2 and floor(135.9 - 120) = 15, shown as "02:15
            // hours ago".
            if (timeDifference < 60) {
                metarAgeLabel.setText((int) timeDifference + " minutes ago");
            } else {
                metarAgeLabel.setText(String.format("%02.0f:%02.0f hours ago", Math.floor(timeDifference / 60.0), Math.floor(timeDifference - (Math.floor(timeDifference / 60.0) * 60.0))));
            }
            // The style thresholds compare the fractional value, so 29.9 minutes still gets the
            // under-30 style.
            if (timeDifference < 30) {
                metarAgeLabel.setTextAppearance(activity, R.style.VellaFen_Text_METAR_Age_LessThan30);
            } else if (timeDifference < 60) {
                metarAgeLabel.setTextAppearance(activity, R.style.VellaFen_Text_METAR_Age_LessThan60);
            } else {
                metarAgeLabel.setTextAppearance(activity, R.style.VellaFen_Text_METAR_Age_MoreThan60);
            }
        }
    }

    @Override
    public Date startDateForTimeline(com.velritra.TimelineView timelineView) {
        // Without a station or TAF the start and end are both the current time, and
        // numberOfEventsForTimeline() returns 0, so the timeline shows an empty range.
        if (station == null) {
            return new Date();
        }
        if (station.taf == null) {
            return new Date();
        }

        return station.taf.timeValidFrom;
    }

    @Override
    public Date endDateForTimeline(com.velritra.TimelineView timelineView) {
        if (station == null) {
            return new Date();
        }
        if (station.taf == null) {
            return new Date();
        }

        return station.taf.timeValidTo;
    }

    @Override
    public int numberOfEventsForTimeline(com.velritra.TimelineView timelineView) {
        if (station != null) {
            if (station.taf != null) {
                return station.taf.forecasts.size();
            }
        }
        
        return 0;
    }

    @Override
    public TLEvent timelineEventForIndex(com.velritra.TimelineView timelineView, int index) {
        // The title is the forecast type's toString() except in two cases: TEMPO reads "TEMPO 30%"
        // at probability 30 and "TEMPO" otherwise, and INIT shows the station's ICAO code. Every
        // event gets an empty subtitle and is placed above the timeline.
        TAFForecast forecast = station.taf.forecasts.get(index);

        String title = forecast.tafForecastType.toString();
        if (forecast.tafForecastType == TAFForecast.TAFForecastType.TEMPO) {
            if (forecast.probability == 30) {
                title = "TEMPO 30%";
            }
            else {
                title = "TEMPO";
            }
        }
        else if (forecast.tafForecastType == TAFForecast.TAFForecastType.INIT) {
            title = station.icao;
        }

        return new TLEvent(title, "", forecast.timeFrom, forecast.timeTo, TLEvent.TLEventPosition.TL_EVENT_POSITION_ABOVE_TIMELNE);
    }

    @Override
    public SimpleDateFormat subMarkerFormatterForTimeline(TimelineView timelineView) {
        return null;
    }

    @Override
    public int priorityForEventWithIndex(TimelineView timelineView, int index) {
        TAFForecast forecast = station.taf.forecasts.get(index);
        // INIT gets 0 and FM and BECMG get 1. TEMPO and PROB get 2 at probability 0, 3 at 40, and
        // 4 at any other value such as 30. Every other type gets 4.
        switch (forecast.tafForecastType) {
            case FM:
                return 1;

            case BECMG:
                return 1;

            case TEMPO:
                if (forecast.probability == 0) {
                    return 2;
                }
                else if (forecast.probability == 40) {
                    return 3;
                }
                return 4;

            case PROB:
                if (forecast.probability == 0) {
                    return 2;
                }
                else if (forecast.probability == 40) {
                    return 3;
                }
                return 4;

            case INIT:
                return 0;

            default:
                return 4;
        }
    }

    @Override
    public int timelineColorForEventWithIndex(TimelineView timelineView, int index) {
        // FM and BECMG are yellow. TEMPO and PROB are a paler blue at probability 30 and a deeper
        // blue otherwise. Every other type, INIT included, is green.
        switch (station.taf.forecasts.get(index).tafForecastType) {

            case FM: {
                return Color.rgb(255,255,0);
            }

            case TEMPO: {
                if (station.taf.forecasts.get(index).probability == 30) {
                    return Color.rgb(220,230,255);
                }
                return Color.rgb(190,230,255);
            }

            case PROB: {
                if (station.taf.forecasts.get(index).probability == 30) {
                    return Color.rgb(220,230,255);
                }
                return Color.rgb(190,230,255);
            }

            case BECMG: {
                return Color.rgb(255,255,0);
            }

            default:
                return Color.rgb(115,255,135);
        }
    }

    @Override
    public String timeZoneForDateFormatter(TimelineView timelineView) {
        // Returns a time zone id string for the timeline's date formatting, following the same UTC
        // setting used for the METAR time label.
        if (SettingsController.getInstance().isTimeZoneUTC()) {
            return "UTC";
        }
        return TimeZone.getDefault().getID();
    }

    @Override
    public void timelineDidSelectTime(TimelineView timelineView, Date time) {

    }

    @Override
    public void timelineDidTouchEvent(TimelineView timelineView, TLEvent event, int index) {
        // The station goes through the shared controller field and the tapped index goes as the
        // "forecast" extra; that index is the forecast's position in station.taf.forecasts.
        StationController.getInstance().selectedStation = this.station;

        Intent intent = new Intent(activity, ForecastDetailsActivity.class);
        intent.putExtra("forecast", index);
        startActivity(intent);
    }

    /**
     * Pull-to-refresh follows the same path as onResume(): the parser callbacks merge the data and
     * redraw.
     */
    public void onRefresh() {
        StationController.getInstance().refreshData(this.reportXMLParser);
        UserTracker.getInstance().logEvent(UserTracker.UTEventType.UT_EVENT_TYPE_REFRESH);
    }

    @Override
    public void parserFinishedWithStations(List<Station> newStations) {
        // Fills name, IATA code and elevation from the first database row whose first four
        // characters equal the ICAO code. Rows of four characters or fewer are skipped. The
        // comma-separated fields are read as index 1 for IATA and index 4 for name, and index 5
        // for elevation only when the row has exactly six fields.
        for (Station newStation : newStations) {
            for(String row : StationController.getInstance().stationDatabase) {
                if(row.length()>4 && row.substring(0,4).equals(newStation.icao)) {
                    String[] values = row.split(",");
                    newStation.name = values[4];
                    newStation.iata = values[1];
                    if (values.length == 6)
                        newStation.elevation = Double.parseDouble(values[5]);
                    break;
                }
            }
        }
        // copy the new stations into stations
        for (Station station: StationController.getInstance().stations) {
            boolean didFindMetar = false;
            for (Station newStation : newStations) {
                if (station.icao.equals(newStation.icao)) {
                    station.overwriteWithStation(newStation);
                    // A match counts as found only when its raw METAR text is non-empty after the
                    // overwrite.
                    didFindMetar = !station.metar.rawMetar.equals("");
                    break;
                }
            }

            // A station with no match, or with an empty METAR, gets a fresh METAR whose raw text
            // says none is available, replacing any older report.
            if (! didFindMetar) {
                station.metar = new METAR();
                station.metar.rawMetar = "No METAR available";
            }
        }
        presentDetails();
    }

    @Override
    public void parserFinishedWithTAFs(List<TAF> newTAFs) {
        // Each TAF is handed to the controller, which attaches it to its station, before a single
        // redraw at the end.
        for (TAF taf : newTAFs) {
            StationController.getInstance().setTAFForStation(taf);
        }
        presentDetails();
    }

}
