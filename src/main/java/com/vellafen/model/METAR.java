/*
 * Holds one decoded METAR observation and derives a ceiling and an approach category from it.
 * Cloud layers sit in four slots of parallel arrays, which ceiling() scans for the lowest broken
 * or overcast base. ifrCategory() converts the statute-mile visibility to meters and checks it
 * against the minima held by SettingsController, using ceiling() for the first step, so its answer
 * follows the current settings.
 */
package com.vellafen.model;

import com.vellafen.controller.SettingsController;

import java.util.Date;
import java.util.List;

public class METAR{
	public String rawMetar;
	public String weatherString;
	public String flightCategory;
	public int windDirection;
	public double windSpeed;
	public double windGust;
	/**
	 * skyCover and cloudBase pair up by index, and a null skyCover slot marks an unused layer.
	 */
	public String[] skyCover = new String[4];
	public String[] skyCoverCB = new String[4];
	public double[] cloudBase = new double[4];
	public int skyConditionsCount;
	public int windDirectionVariationFrom;
	public int windDirectionVariationTo;
	public double visibility;
	public double verticalVisibility;
	public double temperature;
	public double dewpoint;
	public double altimeter;
	public double pressureAltitude;
	public double densityAltitude;
	public Date time = new Date();
	public List<TAFForecast> outlook;
	
	public void setWindDirection(int windDirection){
		this.windDirection = windDirection;
	}
	
	public String ifrCategory(){
		if (rawMetar.equals("") || rawMetar.equals("No METAR available")) return "";
		double visibilityUnit = 0.3048;
		// The configured minima are scaled by 0.3048 unless kilometers is selected, where they are
		// used as they are.
		if (SettingsController.getInstance().visibilityUnit == SettingsController.SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS) visibilityUnit = 1.0;
		
		double visibilityInMeters = visibility*1609.344;
		
		// The checks run from least to most demanding and the first one met wins, so NPA also
		// needs a ceiling of at least 250; anything below the CAT III minimum still reports CAT
		// III.
		if (visibilityInMeters >= SettingsController.getInstance().minima_NPA*visibilityUnit && ceiling() >= 250.0) return "NPA";
		if (visibilityInMeters >= SettingsController.getInstance().minima_CAT_I*visibilityUnit) return "CAT I";
		if (visibilityInMeters >= SettingsController.getInstance().minima_CAT_II*visibilityUnit) return "CAT II";
		if (visibilityInMeters >= SettingsController.getInstance().minima_CAT_III*visibilityUnit) return "CAT III";
		return "CAT III";
	}
	
	public double ceiling(){
		// 19999 is returned when no BKN or OVC layer exists; for example, FEW at 1500, BKN at 3000
		// and OVC at 800 give 800.
		int ceiling = 19999;
		for (int i = 0;i < 4; i++){
			if (skyCover[i] == null) continue;
			if (cloudBase[i] < ceiling){
				if (skyCover[i].equals("BKN") || skyCover[i].equals("OVC")) ceiling = (int)Math.round(cloudBase[i]);
			}
		}
		return ceiling;
	}
}
