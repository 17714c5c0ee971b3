/*
 * Models one TAF forecast period with its wind, visibility and cloud layers. It derives a ceiling
 * and, from it, two categories. Both category getters cache their first answer in a private field.
 * getIfrCategory() compares against SettingsController minima, so it reflects the settings in
 * force on its first call. A visibility of -1 means not reported and yields "N/A" from both
 * getters.
 */
package com.vellafen.model;

import com.vellafen.controller.SettingsController;

import java.util.Date;

public class TAFForecast {
	public static enum TAFForecastType{
		TEMPO(0,"TEMPO"),
		BECMG(1,"BECMG"),
		FM(2,"FM"),
		PROB(3,"PROB"),
		INIT(4,"INIT");
		
		private final int index;
		private final String name;
		
		TAFForecastType(int index, String name) { this.index = index; this.name = name; }
		/**
		 * Returns the label text, or "INIT" if no label is set.
		 */
		@Override public String toString() { return name != null ? name : "INIT"; }
	}
	
	public int probability;
	/**
	 * Slots stay null when not reported, and ceiling() skips them.
	 */
	public SkyCondition[] skyConditions = new SkyCondition[4];
	public TurbulenceCondition[] turbulenceConditions = new TurbulenceCondition[10];
	public IcingCondition[] icingConditions = new IcingCondition[10];
	public Date timeFrom;
	public Date timeTo;
	public Date timeBCMG;
	public int windDirection;
	public int windSpeed;
	public int windGust;
	public int windShearDirection;
	public int windShearSpeed;
	public int windShearHeight;
	public String weatherString;
	/**
	 * -1 is the unreported sentinel that both category getters test for.
	 */
	public double visibility = -1; //miles
	public double verticalVisibility = -1;
	public double altimeter;
	public TAFForecastType tafForecastType = TAFForecastType.INIT;
	
	private String flightCategory;
	private String ifrCategory;
	
	public int ceiling(){
		// As in METAR, this gives the lowest BKN or OVC base, or 19999 when there is none, but
		// without rounding because bases are whole numbers here.
		int ceiling = 19999;
		for (SkyCondition s: skyConditions){
			if (s == null) continue;
			if (s.cloudBase < ceiling){
				if (s.skyCover.equals("BKN") || s.skyCover.equals("OVC")) ceiling = s.cloudBase;
			}
		}
		return ceiling;
	}
	
	/**
	 * The result is cached on the first call, so later settings changes don't affect it.
	 * Unreported visibility yields N/A.
	 */
	public String getIfrCategory(){
		if (ifrCategory != null) return ifrCategory;
		
		if (visibility == -1) {
			ifrCategory = "N/A";
			return ifrCategory;
		}
		
		double visibilityInMeters = visibility*1609.344; //All calculations will be done using meters
		
		double visibilityUnit = 0.3048;
		if (SettingsController.getInstance().visibilityUnit == SettingsController.SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS) visibilityUnit = 1.0;
		
		// The ceiling needed for NPA is 200, or the metric equivalent when altitudes are set to
		// meters, and it is compared with ceiling() as returned.
		double ceilingValue = 200;
		
		if (SettingsController.getInstance().altitudeUnit == SettingsController.SCAltitudeUnit.SC_ALTITUDE_UNIT_METERS) ceilingValue = 656.1679790026246; //656.1679790026246 == 200 m in feet
		
		if (visibilityInMeters >= SettingsController.getInstance().minima_NPA*visibilityUnit && ceiling() >= ceilingValue) ifrCategory = "NPA";
		else if (visibilityInMeters >= SettingsController.getInstance().minima_CAT_I*visibilityUnit) ifrCategory = "CAT I";
		else if (visibilityInMeters >= SettingsController.getInstance().minima_CAT_II*visibilityUnit) ifrCategory = "CAT II";
		else if (visibilityInMeters >= SettingsController.getInstance().minima_CAT_III*visibilityUnit) ifrCategory = "CAT III";
		else ifrCategory = "CAT III";
		
		return ifrCategory;
	}
	
	public String getFlightCategory(){
		if (flightCategory != null) return flightCategory;
		// Starts at VFR (3), and each stricter test below overwrites it, so the last condition met
		// decides.
		int category = 3; //FAA Flight Categories
		double ceiling = ceiling();
		
		if (visibility == -1) {
			flightCategory = "N/A";
			return flightCategory;
		}
		
		// MVFR includes a ceiling of exactly 3000 or a visibility of exactly 5, while the IFR and
		// LIFR bounds are exclusive; for example, ceiling 2500 with visibility 6 gives MVFR, and
		// with visibility 2 it gives IFR.
		if (ceiling <= 3000 || visibility <= 5)
			category = 2;
		if (ceiling < 1000 || visibility < 3)
			category = 1;
		if (ceiling < 500 || visibility < 1)
			category = 0;
		
		switch (category) {
		case 3:
			flightCategory = "VFR";	break;
		case 2:
			flightCategory = "MVFR"; break;
		case 1:
			flightCategory = "IFR"; break;
		case 0:
			flightCategory = "LIFR"; break;
		}
		
		return flightCategory;
	}
}
