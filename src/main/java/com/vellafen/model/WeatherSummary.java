/*
 * Result filled by Station.getWeatherSummary(), and -1 ceiling or visibility means not yet filled.
 */
package com.vellafen.model;

public class WeatherSummary {
	public Runway preferredRunway;
	public double crosswind_kts;
	public double headwind_kts;
	public double ceiling_ft;
	public double visibility;
	
	public WeatherSummary(){
		preferredRunway = null;
		crosswind_kts = 0.0;
		headwind_kts = 0.0;
		ceiling_ft = -1.0;
		visibility = -1.0;
	}
}
