/*
 * Builds the rows of an Android list of weather stations, choosing one of three row layouts per
 * station: a summary row with runway, wind, ceiling, visibility and report age, a plain row
 * showing the raw METAR text, or a reorder row with move-up and move-down arrows. Each getView
 * call reads the singleton SettingsController and StationController to decide layout, labels,
 * units and colours. The reorder arrows edit StationController's station list directly, persist
 * it, and ask the list to redraw. Callers switch modes with setReordering or swap data with
 * setContent.
 */
package com.vellafen.stationweatherandroid.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolix.SWValroLix;
import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;
import com.vellafen.model.Station;
import com.vellafen.model.WeatherSummary;
import com.vellafen.stationweatherandroid.R;

import java.util.Date;
import java.util.List;

/**
 * Backs a ListView; the view is rebuilt from the current settings every time a row is drawn.
 */
public class StationListAdapter extends BaseAdapter {
    /**
     * When true, every row uses the reorder layout regardless of METAR state; callers must trigger
     * a redraw after changing it.
     */
    public boolean reordering = false;
    LayoutInflater inflater;
    /**
     * Held by reference, not copied, so changes to the caller's list show up on the next redraw.
     */
    public List<Station> content;
    /**
     * Enables highlighting of the last clicked row, for layouts where list and detail are shown
     * side by side.
     */
    public boolean twoPane;
    /**
     * Recomputed from settings on every getView call, so any value set from outside is
     * overwritten.
     */
    public boolean summary;

    /**
     * The context is used only to obtain the layout inflater; onTablet sets twoPane.
     */
    public StationListAdapter(Context context, List<Station> items, boolean onTablet) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.content = items;
        twoPane = onTablet;
    }

    @Override
    public int getCount() {
        return content.size();
    }

    @Override
    public Object getItem(int index) {
        return content.get(index);
    }

    /**
     * The row position doubles as the id, so ids are not stable across reordering.
     */
    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {

        // Reading the preference here means a change to the raw-METAR setting applies as soon as
        // rows are redrawn.
        this.summary = !SettingsController.getInstance().isPreferRawMetars();

        Station station = content.get(index);

        // stations without a usable METAR, and any cell while reordering, get the plain cell
        boolean rawCell = this.reordering;
        // The exact text "No METAR available" is treated like a missing report, so such stations
        // fall back to the plain row instead of a summary they cannot fill.
        if (station.metar == null || (station.metar.rawMetar != null && station.metar.rawMetar.equals("No METAR available"))) {
            rawCell = true;
        }

        // Each call inflates a new row and ignores the passed-in view, so no state from a recycled
        // row needs resetting.
        if (this.summary && !rawCell) {
            view = inflater.inflate(R.layout.stationlist_summary_cell, parent, false);
        } else if (!this.reordering) {
            view = inflater.inflate(R.layout.stationlist_cell, parent, false);
        } else {
            view = inflater.inflate(R.layout.stationlist_cell_reorder, parent, false);
        }

        if (twoPane) {
            // Rows other than the last clicked one are set transparent.
            if (StationController.getInstance().lastClickedItem == index) {
                view.setBackgroundColor(Color.argb(255, 106, 180, 231)); //selected color
            } else {
                view.setBackgroundColor(Color.argb(0, 255, 255, 255));
            }
        }

        if (this.reordering) {
            ImageView moveUpImage = (ImageView) view.findViewById(R.id.moveUp);

            // The first row cannot move up, so its arrow is dimmed to 0.2 alpha and gets no click
            // listener; the last row's down arrow gets the same treatment below.
            if (index == 0) {
                moveUpImage.setAlpha(0.2f);
            } else {
                moveUpImage.setAlpha(1.0f);
                // The listener captures the final index of this row at the time it was drawn.
                moveUpImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        moveUp(index);
                    }
                });
            }

            ImageView moveDownImage = (ImageView) view.findViewById(R.id.moveDown);
            if (index == (content.size() - 1)) {
                moveDownImage.setAlpha(0.2f);
            } else {
                moveDownImage.setAlpha(1.0f);
                moveDownImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        moveDown(index);
                    }
                });
            }
        }

        TextView stationLabel = (TextView) view.findViewById(R.id.stationLabel);
        TextView stationCodeLabel = (TextView) view.findViewById(R.id.icaoLabel);

        TextView IFRLabel = (TextView) view.findViewById(R.id.flightCategoryLabel);
        ImageView IFRImage = (ImageView) view.findViewById(R.id.flightCategoryImageView);

        // These references stay null unless the matching layout is inflated below; only the views
        // of the chosen layout are looked up and later written to.
        TextView metarLabel = null;

        SWValroLix valroLix = null;
        TextView runwayDesignatorLabel = null;

        TextView cwcLabel = null;
        TextView hwcLabel = null;
        TextView ceilingLabel = null;
        TextView visibilityLabel = null;
        ImageView cwcImage = null;
        ImageView hwcImage = null;


        TextView metarAgeLabel = null;


        if (this.summary && !rawCell) {
            valroLix = (SWValroLix) view.findViewById(R.id.valroLix);
            runwayDesignatorLabel = (TextView) view.findViewById(R.id.runwayDesignatorLabel);

            cwcLabel = (TextView) view.findViewById(R.id.cwcLabel);
            hwcLabel = (TextView) view.findViewById(R.id.hwcLabel);

            ceilingLabel = (TextView) view.findViewById(R.id.ceilingLabel);
            visibilityLabel = (TextView) view.findViewById(R.id.visibilityLabel);

            cwcImage = (ImageView) view.findViewById(R.id.cwcImageView);
            hwcImage = (ImageView) view.findViewById(R.id.hwcImageView);

            metarAgeLabel = (TextView) view.findViewById(R.id.metarAgeLabel);

        } else {
            metarLabel = (TextView) view.findViewById(R.id.metarLabel);
        }

        stationLabel.setText(station.name != null ? station.name : "(name unavailable)");
        stationCodeLabel.setText(SettingsController.getInstance().isPreferIATACode() && station.iata != null ? station.iata : station.icao);

        if (station.metar != null) {
            if (this.summary && !rawCell) {

                WeatherSummary mySummary = station.getWeatherSummary();


                // Age is worked out from milliseconds. For example, a report 45 minutes old gives
                // 0.75 hours and shows "45 min" in orange; 20 minutes gives 0.33 and shows
                // nothing; 90 minutes gives 1.5 and shows "Expired" in red.
                double diff = (new Date().getTime() - station.metar.time.getTime());
                double ageHours = (diff / 1000.0) / 3600.0;

                if (ageHours < 0.5) {
                    metarAgeLabel.setText("");
                } else if (ageHours <= 1.25) {
                    metarAgeLabel.setText(String.format("%.0f min", ageHours * 60.0));
                    metarAgeLabel.setTextColor(Color.argb(255, 255, 127, 0));
                } else {
                    metarAgeLabel.setText("Expired");
                    metarAgeLabel.setTextColor(Color.RED);
                }

                valroLix.setRunways(station.runways);
                valroLix.setShowGrid(false);
                valroLix.setRunwayColor(Color.argb(230, 0, 0, 0));

                // Without a preferred runway, none of the wind components are shown and the
                // designator reads "N/A".
                if (mySummary.preferredRunway != null) {
                    valroLix.addRunwayColor(mySummary.preferredRunway, Color.argb(255, 0, 150, 240));
                    runwayDesignatorLabel.setText(mySummary.preferredRunway.designator);

                    // Components under 1 kt are hidden. The sign of the crosswind picks the up or
                    // down arrow image, and the label always shows the magnitude.
                    if (Math.abs(mySummary.crosswind_kts) < 1.0) {
                        cwcLabel.setText("");
                        cwcImage.setImageResource(android.R.color.transparent);
                    } else {
                        cwcLabel.setText(String.format("%.0fkt", Math.abs(mySummary.crosswind_kts)));
                        if (mySummary.crosswind_kts > 0) {
                            cwcImage.setImageResource(R.drawable.runway_wind_cwc_up);
                        } else {
                            cwcImage.setImageResource(R.drawable.runway_wind_cwc_down);
                        }
                    }

                    if (Math.abs(mySummary.headwind_kts) < 1.0) {
                        hwcLabel.setText("");
                        hwcImage.setImageResource(android.R.color.transparent);
                    } else {
                        hwcLabel.setText(String.format("%.0fkt", Math.abs(mySummary.headwind_kts)));
                        if (mySummary.headwind_kts > 0) {
                            hwcImage.setImageResource(R.drawable.runway_wind_hwc);
                        } else {
                            hwcImage.setImageResource(android.R.color.transparent);
                            cwcImage.setImageResource(android.R.color.transparent);
                            cwcLabel.setText("");
                            hwcLabel.setText(String.format("VRB %.0fkt", Math.abs(mySummary.headwind_kts)));
                        }
                    }
                } else {
                    runwayDesignatorLabel.setText("N/A");

                    hwcImage.setImageResource(android.R.color.transparent);
                    cwcImage.setImageResource(android.R.color.transparent);
                    cwcLabel.setText("");
                    hwcLabel.setText("");
                }

                SettingsController c = SettingsController.getInstance();
                // Ceilings below 5000 ft are shown in black in the user's altitude unit; anything
                // higher is shown as a grey "OK".
                if (mySummary.ceiling_ft < 5000.0) {
                    ceilingLabel.setTextColor(Color.BLACK);
                    ceilingLabel.setText(String.format("%.0f%s",
                            c.altitudeInCurrentAltitudeUnit(mySummary.ceiling_ft),
                            c.altitudeUnitAsString()));
                } else {
                    ceilingLabel.setText("OK");
                    ceilingLabel.setTextColor(Color.argb(255, 140, 140, 140));
                }
                // Values at or above 6.21 show a grey "OK"; the %.2g formats keep two significant
                // digits, so 3.456 becomes "3.5".
                if (mySummary.visibility < 6.21) {
                    visibilityLabel.setTextColor(Color.BLACK);
                    // The exact value -0.25 is shown with a "<" prefix and its absolute value.
                    if (mySummary.visibility == -0.25) {
                        //special case
                        visibilityLabel.setText(String.format("<%.2g%s",
                                c.visibilityInCurrentVisibilityUnit(Math.abs(mySummary.visibility)),
                                c.visibilityUnitAsString()));
                    } else {
                        visibilityLabel.setText(String.format("%.2g%s",
                                c.visibilityInCurrentVisibilityUnit(mySummary.visibility),
                                c.visibilityUnitAsString()));

                        // The "%.0f0m" format adds a literal zero after the rounded number. For
                        // example, 4.2 km times 100 gives 420, shown as "4200m". This replaces the
                        // text set just above.
                        if (c.visibilityUnit == SettingsController.SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS && c.visibilityInCurrentVisibilityUnit(mySummary.visibility) < 10.0) {
                            //less than 10 km, show in meters
                            visibilityLabel.setText(String.format("%.0f0m",
                                    c.visibilityInCurrentVisibilityUnit(mySummary.visibility) * 100.0));
                        }

                        // Same trick for miles: 0.5 mi times 528 is 264, shown as "2640'".
                        if (c.visibilityUnit == SettingsController.SCVisibilityUnit.SC_VISIBILITY_UNIT_STATUTE_MILES && c.visibilityInCurrentVisibilityUnit(mySummary.visibility) < 1.0) {
                            //less than 1 mile, show in feet
                            visibilityLabel.setText(String.format("%.0f0'",
                                    c.visibilityInCurrentVisibilityUnit(mySummary.visibility) * 528.0));

                        }
                    }
                } else {
                    visibilityLabel.setText("OK");
                    visibilityLabel.setTextColor(Color.argb(255, 140, 140, 140));
                }
            } else {
                // A null raw METAR shows as empty text.
                metarLabel.setText(station.metar.rawMetar != null ? station.metar.rawMetar : "");
            }

            // The standard mode colours by the METAR's flightCategory string. A category other
            // than the four listed leaves the image background as the layout set it.
            if (SettingsController.getInstance().flightConditionsType == SettingsController.SCFlightConditionsType.SC_FLIGHT_CONDITIONS_TYPE_STANDARD) {
                IFRLabel.setText(station.metar.flightCategory != null ? station.metar.flightCategory : "(n/a)");

                if (station.metar.flightCategory != null) {
                    if (station.metar.flightCategory.equals("VFR")) {
                        IFRImage.setBackgroundColor(Color.rgb(80, 222, 110));
                    } else if (station.metar.flightCategory.equals("MVFR")) {
                        IFRImage.setBackgroundColor(Color.rgb(255, 248, 0));
                    } else if (station.metar.flightCategory.equals("IFR")) {
                        IFRImage.setBackgroundColor(Color.rgb(252, 127, 51));
                    } else if (station.metar.flightCategory.equals("LIFR")) {
                        IFRImage.setBackgroundColor(Color.rgb(215, 32, 32));
                    }
                } else {
                  IFRImage.setBackgroundColor(Color.rgb(150, 150, 150));
                }
            } else {
                // In the other mode, any value other than the four approach categories is shown as
                // "(n/a)" in grey.
                IFRLabel.setText(station.metar.ifrCategory());
                String ifrCat = station.metar.ifrCategory();
                if (ifrCat.equals("NPA")) {
                    IFRImage.setBackgroundColor(Color.rgb(80, 222, 110));                    
                } else if (ifrCat.equals("CAT I")) {
                    IFRImage.setBackgroundColor(Color.rgb(255, 248, 0));                    
                } else if (ifrCat.equals("CAT II")) {
                    IFRImage.setBackgroundColor(Color.rgb(252, 127, 51));                    
                } else if (ifrCat.equals("CAT III")) {
                    IFRImage.setBackgroundColor(Color.rgb(215, 32, 32));                    
                } else {
                  IFRImage.setBackgroundColor(Color.rgb(150, 150, 150));
                  IFRLabel.setText("(n/a)");
                }
                
            }
        } else {
            // This branch runs only with a null METAR, which always forces rawCell, so metarLabel
            // has been looked up from the plain or reorder layout.
            metarLabel.setText("No METAR available");
            IFRLabel.setText("(n/a)");
            IFRImage.setBackgroundColor(Color.rgb(150, 150, 150));
        }

        return view;
    }

    /**
     * Swaps the station with the one above it in StationController's list, saves the list, and
     * redraws the rows. For example, index 2 in [A, B, C] gives [A, C, B]. The bounds are checked
     * against content's size.
     */
    private void moveUp(int index) {
        StationController c = StationController.getInstance();

        if (index > 0) {
            if (content.size() > 1) {
                Station object = c.stations.get(index);
                c.stations.remove(index);
                c.stations.add(index - 1, object);
                c.writeStationList();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirror of moveUp: the station at index is reinserted one place lower, then the list is saved
     * and the rows are redrawn.
     */
    private void moveDown(int index) {
        StationController c = StationController.getInstance();

        if (index < (content.size() - 1)) {
            if (content.size() > 1) {
                Station object = c.stations.get(index);
                c.stations.remove(index);
                c.stations.add(index + 1, object);
                c.writeStationList();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Does not notify the list, so the caller must trigger a redraw for the new mode to show.
     */
    public void setReordering(boolean reordering) {
        this.reordering = reordering;
    }

    /**
     * Replaces the list reference and redraws right away.
     */
    public void setContent(List<Station> newContent) {
        this.content = newContent;
        notifyDataSetChanged();
    }

    public List<Station> getContent() {
        return this.content;
    }

}
