/*
 * Shows and edits the app's settings, backed by the SettingsController singleton. onCreate looks
 * up every widget, calls SettingsController.getInstance(this) before anything else uses the
 * argument-free form, then calls updateSettingsView. updateSettingsView copies the stored values
 * into the widgets and attaches listeners that write each change back. It is the one refresh
 * routine: presets, the minima reset, visibility-unit changes and database-update completions all
 * end by calling it. Each unit method does two jobs. With a null view it only repaints the two
 * button highlights; with a real view it also stores the unit.
 */
package com.vellafen.stationweatherandroid;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vellafen.Version;
import com.vellafen.controller.ChartController;
import com.vellafen.controller.RunwayController;
import com.vellafen.controller.SettingsController;
import com.vellafen.controller.SettingsController.SCAltitudeUnit;
import com.vellafen.controller.SettingsController.SCFlightConditionsType;
import com.vellafen.controller.SettingsController.SCPressureUnit;
import com.vellafen.controller.SettingsController.SCTemperatureUnit;
import com.vellafen.controller.SettingsController.SCVisibilityUnit;
import com.vellafen.controller.StationController;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsActivity extends ActionBarActivity {
    /**
     * Highlight for the chosen unit button is opaque blue; the other button gets a mid grey with
     * alpha 50 of 255, so it looks faded.
     */
    final int selectedColor = Color.rgb(40,140,220);
    final int deselectedColor= Color.argb(50,127,127,127);
    
    Button pressureButtonInHg;
    Button pressureButtonMb;
    
    Button altitudeButtonFt;
    Button altitudeButtonMtr;

    Button tempButtonF;
    Button tempButtonC;
    
    Button visButtonMi;
    Button visButtonKm;

    Button stationDBUpdateButton;
    Button runwayDBUpdateButton;
    Button chartsDBUpdateButton;

    CheckBox refreshAllCheckBox;
    CheckBox valroLixCheckBox;
    CheckBox expiredMetarsCheckBox;
    CheckBox preferRawMetarCheckBox;
    CheckBox preferIATACheckBox;

    LinearLayout settingsLayout;
    LinearLayout approachMinimaLayout;
    LinearLayout refreshLayout;

    RadioGroup flightCategoryRadioGroup;
    RadioButton standardRadioButton;
    RadioButton catRadioButton;

    EditText npaEditText;
    EditText catIEditText;
    EditText catIIEditText;
    EditText catIIIEditText;
    /**
     * Starts false and is set true after the first refresh, so the four minima text watchers are
     * attached only once even though updateSettingsView runs many times.
     */
    boolean minimaWatchersAdded;

    TextView minimaNPAUnit;
    TextView minimaCATIUnit;
    TextView minimaCATIIUnit;
    TextView minimaCATIIIUnit;

    
    
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_settings);
    // A boolean resource picks the orientation: forced portrait when true, otherwise landscape
    // that may follow the sensor between its two directions.
    if (this.getResources().getBoolean(R.bool.portrait))
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	// get references
	pressureButtonInHg = (Button) findViewById(R.id.pressureInHgButton);
	pressureButtonMb = (Button) findViewById(R.id.pressureMillibarButton);
	
	altitudeButtonFt = (Button) findViewById(R.id.altitudeFeetButton);
	altitudeButtonMtr = (Button) findViewById(R.id.altitudeMeterButton);
	
	tempButtonF = (Button) findViewById(R.id.tempFButton);
	tempButtonC = (Button) findViewById(R.id.tempCButton);
	
	visButtonKm = (Button) findViewById(R.id.visibilityKmButton);
	visButtonMi = (Button) findViewById(R.id.visibilityMiButton);
	
	flightCategoryRadioGroup = (RadioGroup) findViewById(R.id.flightRulesRadioGroup);
	standardRadioButton = (RadioButton)findViewById(R.id.flightRulesStandardRadioButton);
	catRadioButton = (RadioButton)findViewById(R.id.flightRulesApprCatRadioButton);

	npaEditText = (EditText)findViewById(R.id.minimaNPAText);
	catIEditText = (EditText)findViewById(R.id.minimaCAT_I_Text);
	catIIEditText = (EditText)findViewById(R.id.minima_CAT_II_Text);
	catIIIEditText  = (EditText)findViewById(R.id.minima_CAT_III_Text);
	
	minimaNPAUnit = (TextView)findViewById(R.id.minimaNPAUnit);
	minimaCATIUnit = (TextView)findViewById(R.id.minimaCATIUnit);
	minimaCATIIUnit = (TextView)findViewById(R.id.minimaCATIIUnit);
	minimaCATIIIUnit = (TextView)findViewById(R.id.minimaCATIIIUnit);
	
	refreshLayout = (LinearLayout)findViewById(R.id.refreshLayout);
	refreshAllCheckBox = (CheckBox)findViewById(R.id.refreshAllClipsCheckBox);
	expiredMetarsCheckBox = (CheckBox)findViewById(R.id.expiredMETARsCheckBox);
	stationDBUpdateButton = (Button)findViewById(R.id.stationDBUpdateButton);
	runwayDBUpdateButton = (Button)findViewById(R.id.runwayDBUpdateButton);
	chartsDBUpdateButton = (Button)findViewById(R.id.chartsDBUpdateButton);
	
	settingsLayout = (LinearLayout)findViewById(R.id.settingsLayout);
	approachMinimaLayout = (LinearLayout)findViewById(R.id.approachMinimaLayout);
	
	valroLixCheckBox = (CheckBox)findViewById(R.id.valroLixCheckBox);
	preferRawMetarCheckBox = (CheckBox)findViewById(R.id.rawMetarCheckBox);
	preferIATACheckBox = (CheckBox)findViewById(R.id.iataCheckBox);
	// Called with the activity before the first refresh, which only uses the argument-free
	// getInstance.
	SettingsController.getInstance(this);
	updateSettingsView();
	}

public void updateSettingsView() {
	// Passing null tells each unit method to repaint its buttons only, so a refresh never writes
	// settings back. Any value other than the one tested falls to the second branch, for example
	// any pressure unit that is not millibar highlights inHg.
	if (SettingsController.getInstance().pressureUnit == SCPressureUnit.SC_PRESSURE_UNIT_MILLIBAR) hPa(null); else inHg(null);
	if (SettingsController.getInstance().altitudeUnit == SCAltitudeUnit.SC_ALTITUDE_UNIT_METERS) altMtr(null); else altFt(null);
	if (SettingsController.getInstance().visibilityUnit == SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS) visKm(null); else visMi(null);
	if (SettingsController.getInstance().temperatureUnit == SCTemperatureUnit.SC_TEMPERATURE_UNIT_CELSIUS) tempC(null); else tempF(null);

	// The radio button is checked before the listener is replaced. On later refreshes the listener
	// from the earlier run may therefore fire and write back the type just read.
	flightCategoryRadioGroup.check(SettingsController.getInstance(this).flightConditionsType == SCFlightConditionsType.SC_FLIGHT_CONDITIONS_TYPE_STANDARD
			? R.id.flightRulesStandardRadioButton : R.id.flightRulesApprCatRadioButton);
	flightCategoryRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The checked id is read from the group rather than from checkedId. Anything other
            // than the standard button maps to the CAT type.
            SettingsController.getInstance().setFlightConditionsType(flightCategoryRadioGroup.getCheckedRadioButtonId() == R.id.flightRulesStandardRadioButton
            		? SCFlightConditionsType.SC_FLIGHT_CONDITIONS_TYPE_STANDARD : SCFlightConditionsType.SC_FLIGHT_CONDITIONS_TYPE_CAT);
        }
    });

	// The pattern has no grouping and no fraction digits, so 750.0 is shown as "750" and 550.6 is
	// rounded to "551".
	DecimalFormat df = new DecimalFormat("####");
	
	// On the first run these setText calls happen before the watchers exist. On later runs each
	// one fires its watcher, which writes the same value back to the controller.
	npaEditText.setText(df.format(SettingsController.getInstance().minima_NPA));
	catIEditText.setText(df.format(SettingsController.getInstance().minima_CAT_I));
	catIIEditText.setText(df.format(SettingsController.getInstance().minima_CAT_II));
	catIIIEditText.setText(df.format(SettingsController.getInstance().minima_CAT_III));
	
	// The watchers are added on the first run only, as each later run would add four more.
	if (!minimaWatchersAdded) npaEditText.addTextChangedListener(new android.text.TextWatcher() {
		public void afterTextChanged(android.text.Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			
			// An emptied field is filled with "0" and stored as 0. The setText re-enters this
			// watcher with "0", so the value 0 is written twice.
			if (sequence.length() == 0) {
				npaEditText.setText("0");
				sequence = "0";
			}
			
			// The text is parsed as a double and stored at once, on every keystroke.
			SettingsController.getInstance().setMinima_NPA(Double.parseDouble(sequence.toString()));
		}

	});
	
	if (!minimaWatchersAdded) catIEditText.addTextChangedListener(new android.text.TextWatcher() {
		public void afterTextChanged(android.text.Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			
			if (sequence.length() == 0) {
				catIEditText.setText("0");
				sequence = "0";
			}
			SettingsController.getInstance().setMinima_CAT_I(Double.parseDouble(sequence.toString()));
		}
	});
	
	
	// Same rule as the NPA watcher, storing the CAT II minimum.
	if (!minimaWatchersAdded) catIIEditText.addTextChangedListener(new android.text.TextWatcher() {
		public void afterTextChanged(android.text.Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			
			if (sequence.length() == 0) {
				catIIEditText.setText("0");
				sequence = "0";
			}
			SettingsController.getInstance().setMinima_CAT_II(Double.parseDouble(sequence.toString()));
		}
	});
	
	// Same rule as the NPA watcher, storing the CAT III minimum.
	if (!minimaWatchersAdded) catIIIEditText.addTextChangedListener(new android.text.TextWatcher() {
		public void afterTextChanged(android.text.Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			
			if (sequence.length() == 0) {
				catIIIEditText.setText("0");
				sequence = "0";
			}
			SettingsController.getInstance().setMinima_CAT_III(Double.parseDouble(sequence.toString()));
		}
	});
	minimaWatchersAdded = true;
	
	// The minima unit follows the visibility unit rather than the altitude unit. Kilometres give
	// metres; any other visibility unit gives feet.
	String unit = (SettingsController.getInstance().visibilityUnit == SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS) ? "m" : "ft";
	minimaNPAUnit.setText(unit);
	minimaCATIUnit.setText(unit);
	minimaCATIIUnit.setText(unit);
	minimaCATIIIUnit.setText(unit);

	expiredMetarsCheckBox.setChecked(SettingsController.getInstance().loadExpiredMetars);
	// The listener is set after setChecked, so restoring the stored value does not write it back
	// through this new listener.
	expiredMetarsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SettingsController.getInstance().setLoadExpiredMetars(isChecked);
        }
    });
	
	// In the lite build the whole refresh row is removed from the settings layout, and the
	// refresh-all checkbox is never given a value or a listener.
	if (Version.LITE) {
		// hide the refresh controls
		settingsLayout.removeView(refreshLayout);
	}
	else {
		refreshAllCheckBox.setChecked(SettingsController.getInstance().refreshAllClips);
		refreshAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            SettingsController.getInstance().setRefreshAllClips(isChecked);
	        }
	    });
	}


	// Formats the dates as a two-digit day, an abbreviated month name in the default locale and a
	// four-digit year.
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
	// The station date is formatted directly, without the "Never" check that the runway and charts
	// dates get.
	stationDBUpdateButton.setText("Station Database: " + dateFormat.format(SettingsController.getInstance().lastStationDatabaseUpdate));
	
	Date lastRunwayDatabaseUpdate = SettingsController.getInstance().lastRunwayDatabaseUpdate;
	// A time of 0 milliseconds, the epoch, stands for "never updated". Any other date is
	// formatted.
	runwayDBUpdateButton.setText("Runway Database: " + ((lastRunwayDatabaseUpdate.getTime() == 0) ? "Never" : dateFormat.format(lastRunwayDatabaseUpdate)));

	Date lastChartsDatabaseUpdate = SettingsController.getInstance().lastChartsDatabaseUpdate;
	chartsDBUpdateButton.setText("Charts Database: " + ((lastChartsDatabaseUpdate.getTime() == 0) ? "Never" : dateFormat.format(lastChartsDatabaseUpdate)));
	
	stationDBUpdateButton.setOnClickListener(new Button.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The label shows "Updating..." until the completion runnable calls
			// updateSettingsView, which redraws it from the stored date.
			stationDBUpdateButton.setText("Station Database: Updating...");
			StationController.getInstance().updateStationList(new Runnable() {
                public void run() {
                    updateSettingsView();
                }
            });
		}
	});

	runwayDBUpdateButton.setOnClickListener(new Button.OnClickListener() {
		@Override
		public void onClick(View view) {
			runwayDBUpdateButton.setText("Runway Database: Updating...");
			// Passes the application context, not the activity, to get the runway controller. The
			// handler shows a toast for success or failure, then refreshes the screen either way.
			RunwayController.getInstance(getApplicationContext()).updateRunwayDatabase(new RunwayController.RunwayCompletionHandler() {
                public void run(boolean success) {
                    if (success)
                        Toast.makeText(getApplicationContext(), "Runway Database has been updated.", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getApplicationContext(), "Runway Database update failed.", Toast.LENGTH_LONG).show();
                    updateSettingsView();
                }
            });
		}
	});
	
	chartsDBUpdateButton.setOnClickListener(new Button.OnClickListener() {
		@Override
		public void onClick(View view) {
			chartsDBUpdateButton.setText("Charts Database: Updating...");
			// Unlike the runway handler, this one stores the update date itself on success. The
			// refresh that follows then shows the new date, while a failure keeps the old one.
			ChartController.getInstance().updateChartsDatabaseWithCompletionHandler(new ChartController.ChartDatabaseUpdateListener() {
                @Override
                public void onChartDatabaseUpdate(boolean success) {
                    if (success) {
                        Toast.makeText(getApplicationContext(), "Charts Database has been updated.", Toast.LENGTH_LONG).show();
                        SettingsController.getInstance().setLastChartsDatabaseUpdate(new Date());
                    }
                    else
                        Toast.makeText(getApplicationContext(), "Charts Database update failed.", Toast.LENGTH_LONG).show();
                    updateSettingsView();
                }
            });
		}
	});
	// The next three checkboxes follow the same pattern: read the value through a getter, then
	// write every toggle through the matching setter.
	valroLixCheckBox.setChecked(SettingsController.getInstance().isValroLixInCompass());
	valroLixCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SettingsController.getInstance().setValroLixInCompass(isChecked);
        }
    });
	
	preferIATACheckBox.setChecked(SettingsController.getInstance().isPreferIATACode());
	preferIATACheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	SettingsController.getInstance().setPreferIATACode(isChecked);
        }
    });
	
	preferRawMetarCheckBox.setChecked(SettingsController.getInstance().isPreferRawMetars());
	preferRawMetarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	SettingsController.getInstance().setPreferRawMetars(isChecked);
        }
    });
}



/**
 * Returning true makes the inflated menu visible.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.menu_settings, menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// No items are handled here; the default handling applies.


	return super.onOptionsItemSelected(item);
}

/**
 * Restores default minima in the unit shown by the visibility setting: 750, 550, 300 and 0 metres
 * for kilometres, otherwise 2500, 1800, 1150 and 0 feet. The refresh then puts these values in the
 * fields.
 */
public void resetMinima(View view) {
	if (SettingsController.getInstance().visibilityUnit == SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS) {
		SettingsController.getInstance().setMinima_NPA(750);
		SettingsController.getInstance().setMinima_CAT_I(550);
		SettingsController.getInstance().setMinima_CAT_II(300);
		SettingsController.getInstance().setMinima_CAT_III(0);
	}
	else {
		// Any visibility unit other than kilometres takes the feet defaults.
		SettingsController.getInstance().setMinima_NPA(2500);
		SettingsController.getInstance().setMinima_CAT_I(1800);		
		SettingsController.getInstance().setMinima_CAT_II(1150);
		SettingsController.getInstance().setMinima_CAT_III(0);
	}
	updateSettingsView();
}
    
// preset USA
public void presetUSA(View view) {
	// Passes the real view, so each call stores its unit as well as repainting. visMi with a
	// non-null view also refreshes, so the final call below is a second refresh.
	inHg(view);
	tempF(view);
	altFt(view);
	visMi(view);
	updateSettingsView();
}
	
// preset Europe
public void presetEurope(View view) {
	// Europe keeps feet for altitude, like the USA preset, and differs only in pressure,
	// temperature and visibility.
	hPa(view);
	tempC(view);
	altFt(view);
	visKm(view);
	updateSettingsView();
}



/**
 * A null view only repaints the highlight. A non-null view, from a button press or a preset, also
 * stores inches of mercury.
 */
public void inHg(View view) {
	if (view != null) SettingsController.getInstance().writePressureUnit(SCPressureUnit.SC_PRESSURE_UNIT_INCHES_MERCURY);
	pressureButtonInHg.setBackgroundColor(selectedColor);
	pressureButtonMb.setBackgroundColor(deselectedColor);
}

/**
 * Stores millibar when given a view. The layout calls this unit hPa, and updateSettingsView
 * selects it for the millibar setting.
 */
public void hPa(View view) {
	if (view != null) SettingsController.getInstance().writePressureUnit(SCPressureUnit.SC_PRESSURE_UNIT_MILLIBAR);	
	pressureButtonInHg.setBackgroundColor(deselectedColor);
	pressureButtonMb.setBackgroundColor(selectedColor);		
}

/**
 * Null view repaints only; otherwise it also stores Fahrenheit.
 */
public void tempF(View view) {
	if (view != null) SettingsController.getInstance().writeTemperatureUnit(SCTemperatureUnit.SC_TEMPERATURE_UNIT_FAHRENHEIT);	
	tempButtonF.setBackgroundColor(selectedColor);
	tempButtonC.setBackgroundColor(deselectedColor);	
}

/**
 * Null view repaints only; otherwise it also stores Celsius.
 */
public void tempC(View view) {
	if (view != null) SettingsController.getInstance().writeTemperatureUnit(SCTemperatureUnit.SC_TEMPERATURE_UNIT_CELSIUS);	
	tempButtonF.setBackgroundColor(deselectedColor);
	tempButtonC.setBackgroundColor(selectedColor);	
}

/**
 * Null view repaints only; otherwise it also stores feet.
 */
public void altFt(View view) {
	if (view != null) SettingsController.getInstance().writeAltitudeUnit(SCAltitudeUnit.SC_ALTITUDE_UNIT_FEET);		
	altitudeButtonFt.setBackgroundColor(selectedColor);
	altitudeButtonMtr.setBackgroundColor(deselectedColor);		
}

/**
 * Null view repaints only; otherwise it also stores metres.
 */
public void altMtr(View view) {
	if (view != null) SettingsController.getInstance().writeAltitudeUnit(SCAltitudeUnit.SC_ALTITUDE_UNIT_METERS);
	altitudeButtonFt.setBackgroundColor(deselectedColor);
	altitudeButtonMtr.setBackgroundColor(selectedColor);		
}

/**
 * Null view repaints only; otherwise it also stores statute miles.
 */
public void visMi(View view) {
	if (view != null) SettingsController.getInstance().writeVisibilityUnit(SCVisibilityUnit.SC_VISIBILITY_UNIT_STATUTE_MILES);
	visButtonMi.setBackgroundColor(selectedColor);
	visButtonKm.setBackgroundColor(deselectedColor);
	
	// Update the minima units, which follow the visibility unit
	if (view != null) updateSettingsView();
}

/**
 * Null view repaints only; otherwise it also stores kilometres, which switches the minima unit to
 * metres on the next refresh.
 */
public void visKm(View view) {
	if (view != null) SettingsController.getInstance().writeVisibilityUnit(SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS);
	visButtonMi.setBackgroundColor(deselectedColor);
	visButtonKm.setBackgroundColor(selectedColor);		

	// Update the minima units, which follow the visibility unit
	if (view != null) updateSettingsView();
}


}
