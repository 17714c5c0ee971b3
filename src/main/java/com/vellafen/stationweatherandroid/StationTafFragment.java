/*
 * Shows one station's TAF as a timeline, a row of segment buttons and a panel of decoded
 * conditions. presentDetails picks the station by list position, starts the once-a-minute age
 * refresh and reloads the timeline. It then calls updateLiveTaf, which the timeline and the
 * segment buttons call again whenever the selected time or forecast changes. updateLiveTaf asks
 * StationController for the forecasts active at the selected time, compiles the chosen one into
 * liveTafCurrentForecast and fills every label from it. The fragment is also the timeline's data
 * source, so events, priorities and colours come straight from station.taf.forecasts.
 */
package com.vellafen.stationweatherandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrolix.SWValroLix;
import com.vellafen.controller.RunwayController;
import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;
import com.vellafen.model.Station;
import com.vellafen.model.TAFForecast;
import com.velritra.TLEvent;
import com.velritra.TimelineView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class StationTafFragment extends Fragment implements TimelineView.TimelineViewDataSource, TimelineView.TimelineViewDelegate {

	/**
	 * Set in onCreateView before gatherViews runs, because every view lookup there except the
	 * segment row and timeline goes through it.
	 */
	ScrollView scrollView;
	/**
	 * Non-null only while the minute refresh is scheduled; updateTAFAge uses null to mean
	 * "schedule it" and non-null to mean "update the label", and the pause and destroy callbacks
	 * reset it to null.
	 */
	Timer updateTAFAgeTimer;
	AppCompatActivity activity;
	/**
	 * Built when the fragment object is constructed, so it posts to that thread's looper, which is
	 * where the timer callbacks are sent to touch views.
	 */
	Handler handler = new Handler();
	/**
	 * Index into StationController's station list, taken from the "Station" argument or
	 * setListViewPosition and pulled back by presentDetails when the list has shrunk.
	 */
	int position = 0;
	boolean twoPane = false;
	private Station station;

	LinearLayout liveTafSegmentsLayout;
	Button[] liveTafSegmentButtons;

	/**
	 * Forecasts behind the current segment buttons; null until the first updateLiveTaf, which is
	 * how that method spots its first run.
	 */
	TAFForecast[] liveTafForecasts;
	/**
	 * Element of liveTafForecasts whose button is highlighted; it defaults to the last forecast
	 * active at the selected time.
	 */
	TAFForecast liveTafOriginalSelectedForecast;
	/**
	 * Written by a segment button's click listener just before it calls updateLiveTaf(true).
	 */
	int newlySelectedForecastIndex;
	/**
	 * Result of compiling the selected forecast with the other active ones; every condition label
	 * reads from this object.
	 */
	TAFForecast liveTafCurrentForecast;


	public void setListViewPosition (int pos) {
		position = pos;
	}

	LinearLayout contentLayout;

	TextView tafAgeLabel;
	TextView tafFlightConditionsLabel;
	ImageView tafFlightConditionsImageView;
	TextView tafTimeLabel;
	ImageView tafTimeZoneImageView;
	TextView tafWindSpeedLabel;
	TextView tafWindDirectionLabel;
	ImageView tafWindBGImageView;
	ImageView tafWindArrowImageView;
	TextView tafWeatherStringLabel;
	TextView tafCloudLayer1Label;
	TextView tafCloudLayer2Label;
	TextView tafCloudLayer3Label;
	TextView tafCloudLayer4Label;
	ImageView tafCloudLayer1ImageView;
	ImageView tafCloudLayer2ImageView;
	ImageView tafCloudLayer3ImageView;
	ImageView tafCloudLayer4ImageView;
	TextView tafVisibilityLabel;

	SWValroLix tafValroLix;

	LinearLayout liveTafLayout;
	TAFTimelineView timelineView;




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// A missing argument leaves the field defaults, single pane and position 0.
		if (getArguments() != null && getArguments().containsKey("twoPane"))
			twoPane = getArguments().getBoolean("twoPane");

		if (getArguments() != null && getArguments().containsKey("Station"))
			position = getArguments().getInt("Station");

		RelativeLayout fragmentLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_station_taf, container, false);
		liveTafLayout = (LinearLayout) fragmentLayout.findViewById(R.id.liveTafLL);
		scrollView = (ScrollView) liveTafLayout.findViewById(R.id.tafScrollView);

		// Kept for setTextAppearance, the action bar title and the Intent in
		// timelineDidTouchEvent.
		activity = (AppCompatActivity) getActivity();

		gatherViews();

		return fragmentLayout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fills the screen on every resume, which also reschedules the age timer that onPause
		// cancelled.
		presentDetails();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (updateTAFAgeTimer != null) {
			updateTAFAgeTimer.cancel();
			updateTAFAgeTimer = null;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here stops the ticks while hidden; setting null lets the next presentDetails
		// schedule a new timer.
		if (updateTAFAgeTimer != null) {
			updateTAFAgeTimer.cancel();
			updateTAFAgeTimer = null;
		}

	}



	private void gatherViews() {
		contentLayout = (LinearLayout) scrollView.findViewById(R.id.contentLayout);

		liveTafSegmentsLayout = (LinearLayout) liveTafLayout.findViewById(R.id.liveTafSegmentsLinearLayout);
		// An empty array rather than null until updateLiveTaf builds the real buttons.
		liveTafSegmentButtons = new Button[0];

		tafAgeLabel = (TextView) scrollView.findViewById(R.id.tafAgeLabel);
		tafFlightConditionsLabel = (TextView) scrollView.findViewById(R.id.flightCategoryLabel);
		tafFlightConditionsImageView = (ImageView) scrollView.findViewById(R.id.flightCategoryImageView);
		tafTimeLabel = (TextView) scrollView.findViewById(R.id.tafTimeLabel);
		tafTimeZoneImageView = (ImageView) scrollView.findViewById(R.id.tafTimeImageView);
		tafWindSpeedLabel = (TextView) scrollView.findViewById(R.id.windSpeedLabel);
		tafWindDirectionLabel = (TextView) scrollView.findViewById(R.id.windDirLabel);
		tafWindBGImageView = (ImageView) scrollView.findViewById(R.id.windBGImageView);
		tafWindArrowImageView = (ImageView) scrollView.findViewById(R.id.windArrowImageView);
		tafWeatherStringLabel = (TextView) scrollView.findViewById(R.id.weatherStringLabel);
		tafCloudLayer1Label = (TextView) scrollView.findViewById(R.id.skyCover1Label);
		tafCloudLayer2Label = (TextView) scrollView.findViewById(R.id.skyCover2Label);
		tafCloudLayer3Label = (TextView) scrollView.findViewById(R.id.skyCover3Label);
		tafCloudLayer4Label = (TextView) scrollView.findViewById(R.id.skyCover4Label);
		tafCloudLayer1ImageView = (ImageView) scrollView.findViewById(R.id.skyCover1ImageView);
		tafCloudLayer2ImageView = (ImageView) scrollView.findViewById(R.id.skyCover2ImageView);
		tafCloudLayer3ImageView = (ImageView) scrollView.findViewById(R.id.skyCover3ImageView);
		tafCloudLayer4ImageView = (ImageView) scrollView.findViewById(R.id.skyCover4ImageView);
		tafVisibilityLabel = (TextView) scrollView.findViewById(R.id.visibilityLabel);

		tafValroLix = (SWValroLix) scrollView.findViewById(R.id.valroLix);

		timelineView = (TAFTimelineView) liveTafLayout.findViewById(R.id.timelineView);
		// Both roles point back at this fragment, so the timeline's queries land in the overrides
		// at the end of this class.
		timelineView.dataSource = this;
		timelineView.delegate = this;
		timelineView.setShowingSelectedTime(true);

		// Stretch the content to at least the height of the scroll view.
		scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The content is stretched to the scroll view's height when not taller and wraps its
				// content otherwise. Setting params requests another layout pass, so they are set only
				// when they change.
				scrollView.measure(0,0);
				// Heights from the last layout pass decide the branch, e.g. a 900 px scroll view
				// around 600 px of content gets content params of 900.
				if (scrollView.getHeight() >= contentLayout.getHeight()) {
					if (contentLayout.getHeight() != scrollView.getHeight())
					contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							scrollView.getHeight()));
				} else if (contentLayout.getLayoutParams().height != RelativeLayout.LayoutParams.WRAP_CONTENT)
					contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
			}
		});


	}

	public void presentDetails() {
		// Moves back by only one, which covers the list losing its last entry while this station
		// was shown.
		if (position > StationController.getInstance().stations.size() - 1) position--;
		// With no stations nothing is drawn and the position resets so a later call starts at the
		// first entry.
		if (StationController.getInstance().stations.size() == 0) {
			position = 0;
			return;
		}

		station = StationController.getInstance().stations.get(position);

		if (twoPane == false) {
			// In single pane the fragment owns the action bar title: the IATA code when preferred
			// and present, otherwise the ICAO code.
			activity.getSupportActionBar().setTitle(SettingsController.getInstance().isPreferIATACode() && station.iata != null ? station.iata : station.icao);
		}

		// Timer, timeline and panel are only touched when both a METAR and a TAF exist; otherwise
		// the views keep what they showed before.
		if (station != null && station.metar != null && station.taf != null) {
			updateTAFAge();
			if (station.taf != null) {
				timelineView.reloadData();
				updateLiveTaf(false);
			}

		}

		return;
	}

	private void updateTAFAge () {
		// The first call only schedules the timer and writes no label; the first tick, about 100
		// ms later, calls back into the else branch.
		if (updateTAFAgeTimer == null) {
			updateTAFAgeTimer = new Timer();
			updateTAFAgeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's own thread, so the update is posted through
					// the handler to touch views on the thread that created the fragment. A
					// timer cancelled by onPause or onDestroy in the meantime is not replaced.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A tick already posted when onPause nulled the field is dropped here
							// instead of rescheduling a timer.
							if (updateTAFAgeTimer != null)
								updateTAFAge ();
						}
					});
				}
			}, 100, 60000);

		}  else {

			// Milliseconds since issue, turned into hours by the next two divisions, e.g.
			// 5,400,000 ms becomes 1.5.
			double ageInHours = new Date().getTime() - station.taf.issueTime.getTime();
			ageInHours /= 1000;
			ageInHours /= (60*60);

			// Under one hour prints whole minutes, 0.5 h as "30 minutes ago"; otherwise hours and
			// leftover minutes, 1.5 h as "01:30 hours ago".
			if (ageInHours < 1.0)
				tafAgeLabel.setText((int) (ageInHours*60) + " minutes ago");
			else
				tafAgeLabel.setText(String.format("%02.0f:%02.0f hours ago", Math.floor(ageInHours), Math.floor(((ageInHours*3600) - (Math.floor(ageInHours)*3600))/60)));

			// Three style bands by age: under 6 h, 6 to 6.5 h, and older.
			if (ageInHours < 6) {
				tafAgeLabel.setTextAppearance(activity, R.style.VellaFen_Text_METAR_Age_LessThan30);

			} else if (ageInHours < 6.5) {
				tafAgeLabel.setTextAppearance(activity, R.style.VellaFen_Text_METAR_Age_LessThan60);
			} else {
				tafAgeLabel.setTextAppearance(activity, R.style.VellaFen_Text_METAR_Age_MoreThan60);
			}
		}

	}


	public void updateLiveTaf(boolean userPressedSegmentButton) {
		StationController sc = StationController.getInstance();
		SettingsController settings = SettingsController.getInstance();

		// The forecasts active at the timeline's selected time; an empty result leaves the panel
		// as it was.
		TAFForecast[] forecasts = sc.tafForecastsForStation(station, timelineView.getSelectedTime());
		if (forecasts.length == 0) return;
		boolean needsNewSegments = false;

		// If liveTafForecasts is null, this is the first update of this fragment, so new segments are needed.
		// They are also needed when the forecasts for the selected time differ from the ones shown.
		if (liveTafForecasts == null) {
			liveTafForecasts = forecasts;

			// By default the last active forecast is highlighted and compiled, so the panel opens
			// on that one.
			liveTafOriginalSelectedForecast = liveTafForecasts[liveTafForecasts.length-1];
			liveTafCurrentForecast = sc.compiledTafForecastUsingForecasts(liveTafForecasts, liveTafOriginalSelectedForecast);
			needsNewSegments = true;

		} else {
			// Compares object identity, not contents: it counts how many new forecasts are the
			// very same objects as the shown ones.
			int forecastsFound = 0;
			for (TAFForecast newForecast : forecasts) {
				for (TAFForecast oldForecast : liveTafForecasts) {
					if (newForecast == oldForecast)  {
						forecastsFound++;
					}
				}
			}

			// Either test failing means a different set, e.g. moving the time from [INIT] to
			// [INIT, TEMPO] gives lengths 2 and 1, so the buttons are rebuilt with TEMPO selected.
			if (forecastsFound != forecasts.length || forecasts.length != liveTafForecasts.length) {
				liveTafForecasts = forecasts;
				liveTafOriginalSelectedForecast = liveTafForecasts[liveTafForecasts.length-1];
				liveTafCurrentForecast = sc.compiledTafForecastUsingForecasts(liveTafForecasts, liveTafOriginalSelectedForecast);
				needsNewSegments = true;

			}

			// A button press picks its own forecast and rebuilds the row so the highlight moves,
			// even when the active set is unchanged.
			if (userPressedSegmentButton) {
				// newlySelectedForecastIndex is the index of the pressed button, and the buttons were
				// built from this same forecasts array.
				liveTafOriginalSelectedForecast = forecasts[newlySelectedForecastIndex];
				liveTafCurrentForecast = sc.compiledTafForecastUsingForecasts(forecasts, liveTafOriginalSelectedForecast);
				needsNewSegments = true;
			}

		}


		// If we need to create new segments due to a change in the forecasts we're observing
		if (needsNewSegments && forecasts.length > 0) {

			// Clear the existing buttons from the segments layout.
			liveTafSegmentsLayout.removeAllViews();
			// One button per active forecast, in the same order, so a button's index is also the
			// forecast's index.
			liveTafSegmentButtons = new Button[forecasts.length];

			// Create new buttons for the number of forecasts we represent.
			int buttonCounter = 0;
			for (TAFForecast forecast : forecasts) {
				String buttonTitle;

				// Switch through the forecast type to choose the title of the button.
				switch (forecast.tafForecastType) {
					case FM:
						buttonTitle = "FM";
						break;
					case BECMG:
						buttonTitle = "BCMG";
						break;
					case TEMPO:
						// A probability of 0 means none was given; 30 prints "TEMPO 30%", the
						// doubled % being the format's escape for one literal percent sign.
						if (forecast.probability > 0) {
							buttonTitle = String.format(Locale.US, "TEMPO %d%%", forecast.probability);
						} else {
							buttonTitle = "TEMPO";
						}
						break;
					case PROB:
						if (forecast.probability > 0) {
							buttonTitle = String.format(Locale.US, "PROB %d%%", forecast.probability);
						} else {
							buttonTitle = "PROB";
						}
						break;
					case INIT:
						buttonTitle = "INIT";
						break;
					default:
						buttonTitle = " ";
						break;
				}

				// Make the button, add our title and add it to the view
				final Button segmentButton = new Button(liveTafSegmentsLayout.getContext());

				// Zero width with weight 1 splits the row evenly, e.g. three forecasts get a third
				// each.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				layoutParams.setMargins(1, 0, 1, 0);
				segmentButton.setLayoutParams(layoutParams);
				segmentButton.setText(buttonTitle);
				segmentButton.setTextColor(Color.parseColor("#FFFFFFFF"));
				segmentButton.setTextSize(10);
				segmentButton.setBackgroundColor(Color.parseColor("#22FFFFFF"));

				// Copied into a final local so each listener keeps its own index instead of the
				// counter's last value.
				final int buttonId = buttonCounter;
				segmentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						newlySelectedForecastIndex = buttonId;
						updateLiveTaf(true);
					}
				});
				liveTafSegmentButtons[buttonCounter] = segmentButton;

				liveTafSegmentsLayout.addView(segmentButton);
				buttonCounter++;
			}

			// Find the selected button and style it
			int buttonCounter2 = 0;
			// Finds the highlighted forecast by identity in liveTafForecasts to get its button
			// index.
			for (TAFForecast forecast : liveTafForecasts) {
				if (forecast == liveTafOriginalSelectedForecast) break;
				buttonCounter2++;

			}

			// Present the selected forecast as a button with a light background and a blue title.
			Button selectedButton = liveTafSegmentButtons[buttonCounter2];
			selectedButton.setBackgroundColor(Color.parseColor("#AAFFFFFF"));
			selectedButton.setTextColor(Color.argb(255, 0, 150, 240));


		}

		TimeZone timeZone;
		// One setting picks the zone for this label and the badge beside it;
		// timeZoneForDateFormatter reads the same setting for the timeline.
		if (SettingsController.getInstance().isTimeZoneUTC()) {
			timeZone = TimeZone.getTimeZone("UTC");
			tafTimeZoneImageView.setImageResource(R.drawable.time_zone_utc);
		} else {
			timeZone = TimeZone.getDefault();
			tafTimeZoneImageView.setImageResource(R.drawable.time_zone_lcl);
		}

		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
		formatter.setTimeZone(timeZone);

		SimpleDateFormat formatter2 = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		formatter2.setTimeZone(timeZone);
		// Only hours and minutes of the selected time are shown, e.g. "14:05".
		tafTimeLabel.setText(formatter.format(timelineView.getSelectedTime()));


		// Set the flight conditions image view and text.
		if (SettingsController.getInstance().flightConditionsType == SettingsController.SCFlightConditionsType.SC_FLIGHT_CONDITIONS_TYPE_STANDARD) {
			// With no category the label and image keep their previous content.
			if (liveTafCurrentForecast.getFlightCategory() != null) {
				String flightCategory = liveTafCurrentForecast.getFlightCategory();
				tafFlightConditionsLabel.setText(flightCategory);

				tafFlightConditionsLabel.setTextAppearance(activity, R.style.VellaFen_Text_METAR_FlightCategory);
				// Category strings other than these four leave the image unchanged.
				if (flightCategory.equals("VFR")) {
					tafFlightConditionsImageView.setImageResource(R.drawable.flight_cat_vfr);
				} else if (flightCategory.equals("MVFR")) {
					tafFlightConditionsImageView.setImageResource(R.drawable.flight_cat_mvfr);
				} else if (flightCategory.equals("IFR")) {
					tafFlightConditionsImageView.setImageResource(R.drawable.flight_cat_ifr);
				} else if (flightCategory.equals("LIFR")) {
					tafFlightConditionsImageView.setImageResource(R.drawable.flight_cat_lifr);
				}
			}

		} else {
			// The non-standard setting shows the IFR category and maps its four values onto the
			// same four images, NPA to the VFR picture through CAT III to the LIFR one.
			String flightCategory = liveTafCurrentForecast.getIfrCategory();
			tafFlightConditionsLabel.setText(flightCategory);
			tafFlightConditionsLabel.setTextAppearance(activity, R.style.VellaFen_Text_METAR_FlightCategory);
			if (flightCategory.equals("NPA")) {
				tafFlightConditionsImageView.setImageResource(R.drawable.flight_cat_vfr);
			} else if (flightCategory.equals("CAT I")) {
				tafFlightConditionsImageView.setImageResource(R.drawable.flight_cat_mvfr);
			} else if (flightCategory.equals("CAT II")) {
				tafFlightConditionsImageView.setImageResource(R.drawable.flight_cat_ifr);
			} else if (flightCategory.equals("CAT III")) {
				tafFlightConditionsImageView.setImageResource(R.drawable.flight_cat_lifr);
			}
		}


		// Set the runway view.
		tafValroLix.setRunways(RunwayController.getInstance().runwayArrayForAirport(station.icao));
		if (SettingsController.getInstance().isValroLixInCompass()) {
			tafValroLix.setAlpha(1);
		} else {
			tafValroLix.setAlpha(0);
		}


		// Three digits plus a degree sign, e.g. 50 becomes "050°", replaced by "VRB" when
		// direction is 0 but the wind is blowing.
		tafWindDirectionLabel.setText(String.format("%03d", liveTafCurrentForecast.windDirection) + "\u00B0");
		if (liveTafCurrentForecast.windDirection == 0 && liveTafCurrentForecast.windSpeed > 0) tafWindDirectionLabel.setText("VRB");
		// A gust of 0 means none, so 12 kt shows "12 kt"; with a 25 kt gust a second line "G 25
		// kt" is added.
		tafWindSpeedLabel.setText(liveTafCurrentForecast.windGust == 0 ? String.format ("%d", liveTafCurrentForecast.windSpeed) + " kt" :
				String.format ("%d", liveTafCurrentForecast.windSpeed) + " kt" + "\nG " + String.format("%d", liveTafCurrentForecast.windGust) + " kt");

		// The dial background turns by the station's magnetic variation while the arrow turns by
		// the forecast direction, and a direction of 0 hides the arrow.
		tafWindBGImageView.setRotation((float) station.magnetic_variation);
		tafWindArrowImageView.setRotation(liveTafCurrentForecast.windDirection);
		if (liveTafCurrentForecast.windDirection == 0) {
			tafWindArrowImageView.setAlpha(0f);
		} else {
			tafWindArrowImageView.setAlpha(1f);
		}


		tafWeatherStringLabel.setText(StationController.getInstance().decodedVellaFenString(liveTafCurrentForecast.weatherString));

		// Always reads four entries of skyConditions, indexes 0 to 3.
		String layerString1 = StationController.getInstance().stringFromSkyCondition(liveTafCurrentForecast.skyConditions[0]);
		tafCloudLayer1Label.setText(layerString1);
		// An empty layer string shrinks its label to 10 px instead of wrapping an empty line.
		tafCloudLayer1Label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				layerString1.length() > 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : 10));

		// The controller's shared currentCloudImageResource is read right after each layer's
		// stringFromSkyCondition call, so each image uses the value held at that point; -1 clears
		// the image.
		if (StationController.getInstance().currentCloudImageResource == -1)
			tafCloudLayer1ImageView.setImageDrawable(null);
		else
			tafCloudLayer1ImageView.setImageResource(StationController.getInstance().currentCloudImageResource);

		String layerString2 = StationController.getInstance().stringFromSkyCondition(liveTafCurrentForecast.skyConditions[1]);
		tafCloudLayer2Label.setText(layerString2);
		tafCloudLayer2Label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				layerString2.length() > 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : 10));

		if (StationController.getInstance().currentCloudImageResource == -1)
			tafCloudLayer2ImageView.setImageDrawable(null);
		else
			tafCloudLayer2ImageView.setImageResource(StationController.getInstance().currentCloudImageResource);

		String layerString3 = StationController.getInstance().stringFromSkyCondition(liveTafCurrentForecast.skyConditions[2]);
		tafCloudLayer3Label.setText(layerString3);
		tafCloudLayer3Label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				layerString3.length() > 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : 10));

		if (StationController.getInstance().currentCloudImageResource == -1)
			tafCloudLayer3ImageView.setImageDrawable(null);
		else
			tafCloudLayer3ImageView.setImageResource(StationController.getInstance().currentCloudImageResource);

		String layerString4 = StationController.getInstance().stringFromSkyCondition(liveTafCurrentForecast.skyConditions[3]);
		tafCloudLayer4Label.setText(layerString4);
		tafCloudLayer4Label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				layerString4.length() > 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : 10));

		if (StationController.getInstance().currentCloudImageResource == -1)
			tafCloudLayer4ImageView.setImageDrawable(null);
		else
			tafCloudLayer4ImageView.setImageResource(StationController.getInstance().currentCloudImageResource);

		// Exact comparison against the two values 6.21 and 10.0 switches to the "more than"
		// wording.
		if (liveTafCurrentForecast.visibility == 6.21 || liveTafCurrentForecast.visibility == 10.0)
			tafVisibilityLabel.setText("Visibility more than " + String.format("%.2g",
					SettingsController.getInstance().visibilityInCurrentVisibilityUnit(liveTafCurrentForecast.visibility)) + " " +
					SettingsController.getInstance().visibilityUnitAsString());
		else
			tafVisibilityLabel.setText("Visibility " + String.format("%.2g",
					SettingsController.getInstance().visibilityInCurrentVisibilityUnit(liveTafCurrentForecast.visibility)) + " " +
					SettingsController.getInstance().visibilityUnitAsString());
		return;
	}


	@Override
	public Date startDateForTimeline(TimelineView timelineView) {
		// With no station or TAF yet the timeline gets the current time for both ends instead of a
		// null date.
		if (station == null) return new Date();
		if (station.taf == null) return new Date();
		return station.taf.timeValidFrom;
	}

	@Override
	public Date endDateForTimeline(TimelineView timelineView) {
		if (station == null) return new Date();
		if (station.taf == null) return new Date();
		return station.taf.timeValidTo;
	}

	@Override
	public int numberOfEventsForTimeline(TimelineView timelineView) {
		// The event count is the TAF's forecast list size, so timeline indexes match both the
		// segment data and the "forecast" extra.
		if (station == null || station.taf == null) return 0;
		return station.taf.forecasts.size();
	}

	@Override
	public TLEvent timelineEventForIndex(TimelineView timelineView, int eventIndex) {
		// Reads station.taf directly, with no null checks like those in the methods above.
		TAFForecast forecast = station.taf.forecasts.get(eventIndex);
		String forecastTypeTitle = forecast.tafForecastType.toString();
		// TEMPO alone gets the percentage in its title, e.g. "TEMPO 40%"; other types use their
		// enum name.
		if (forecast.tafForecastType == TAFForecast.TAFForecastType.TEMPO) {
			if (forecast.probability > 0)
				forecastTypeTitle = "TEMPO " + forecast.probability + "%";
			else
				forecastTypeTitle = "TEMPO";
		}

		return new TLEvent(
				forecastTypeTitle,
				"",
				forecast.timeFrom,
				forecast.timeTo,
				TLEvent.TLEventPosition.TL_EVENT_POSITION_ABOVE_TIMELNE);
	}

	@Override
	public int priorityForEventWithIndex(TimelineView timelineView, int eventIndex) {

		TAFForecast forecast = station.taf.forecasts.get(eventIndex);
		// INIT is 0, FM and BECMG 1, and TEMPO or PROB is 2 without a probability, 3 at 40 and 4
		// otherwise; PROB at any other value falls out of the switch to the final 4, e.g. PROB 30.
		switch (forecast.tafForecastType) {
			case INIT:
				return 0;
			case FM:
				return 1;
			case BECMG:
				return 1;
			case TEMPO:
				if (forecast.probability == 0) return 2;
				if (forecast.probability == 40) return 3;
				return 4;
			case PROB:
				if (forecast.probability == 0) return 2;
				if (forecast.probability == 40) return 3;
		}
		return 4;
	}

	@Override
	public int timelineColorForEventWithIndex(TimelineView timelineView, int eventIndex) {
		TAFForecast forecast = station.taf.forecasts.get(eventIndex);
		// INIT green, FM and BECMG yellow, and TEMPO and PROB pale blue, with probability 30 a
		// lighter shade than other values.
		switch (forecast.tafForecastType) {
			case INIT:
				return Color.rgb(115, 255, 135);
			case FM:
				return Color.rgb(255, 255, 0);
			case BECMG:
				return Color.rgb(255, 255, 0);
			case TEMPO: {
				if (station.taf.forecasts.get(eventIndex).probability == 30) return Color.rgb(220, 230, 255);

				else
					return Color.rgb(190, 230, 255);
			}
			case PROB: {
				if (station.taf.forecasts.get(eventIndex).probability == 30) return Color.rgb(220, 230, 255);
				else
					return Color.rgb(190, 230, 255);
			}
			default:return Color.rgb(115, 255, 135);
		}
	}

	@Override
	public String timeZoneForDateFormatter(TimelineView timelineView) {
		// Uses the same setting as the time label in updateLiveTaf, so the timeline and the panel
		// show one zone.
		if (SettingsController.getInstance().isTimeZoneUTC()) {
			return "UTC";
		}
		return TimeZone.getDefault().getID();
	}


	@Override
	public java.text.SimpleDateFormat subMarkerFormatterForTimeline(TimelineView timeline) {
		return null;
	}

	@Override
	public void timelineDidTouchEvent(TimelineView timeline, TLEvent event, int index) {
		// The station goes into StationController before the activity starts, and only the
		// forecast index travels in the Intent.
		StationController.getInstance().selectedStation = station;
		Intent forecastDetailsIntent = new Intent(activity, ForecastDetailsActivity.class);
		forecastDetailsIntent.putExtra("forecast", index);
		startActivity(forecastDetailsIntent);
	}

	@Override
	public void timelineDidSelectTime(TimelineView timeline, Date date) {
		// Recomputes the active forecasts for the new time, which rebuilds the buttons when the
		// set changes.
		updateLiveTaf(false);
	}


}
