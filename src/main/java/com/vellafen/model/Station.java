/*
 * Airport record that combines its position and elevation with its latest METAR to derive
 * altitudes and a weather summary. getWeatherSummary() reloads the runway list from
 * RunwayController on every call and scores each runway end against the METAR wind to pick a
 * preferred end. It writes into one lazily created WeatherSummary, so every caller gets the same
 * object back. The pressure and density altitude methods fall back to field elevation when no
 * usable METAR is present.
 */
package com.vellafen.model;

import com.valrolix.SWValroLix;
import com.vellafen.controller.RunwayController;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Station {
		public String icao = "";
		public String iata = "";
		public String name = "";
		public double latitude = 0.0;
		public double longitude = 0.0;
		public double elevation = 0.0;
		public double magnetic_variation = 0.0;
		public Runway[] runways;
		public List<NOTAM> notams;

		public TimeZone timeZone;
		/**
		 * Created on first use and reused, so each summary overwrites the previous one.
		 */
		private WeatherSummary weatherSummary;
		public TAF taf;
		public METAR metar;
		public Date notamRequestTime;
		
		public void overwriteWithStation(Station s){
			iata = s.iata;
			// An empty IATA code becomes null, which lets printedStations fall back to the ICAO
			// code.
			if (iata.length() == 0) iata = null;
			name = s.name;
			metar = s.metar;
		}
		
		public double getPressureAltitude(){
			// A METAR counts as usable only when it is present and its raw text is neither empty
			// nor the placeholder message.
			if (metar != null && !metar.rawMetar.equals("No METAR available") && metar.rawMetar.length() != 0){
				// Each inch of mercury below 29.92 adds 1000; for example, elevation 500 with
				// altimeter 30.12 gives 500 - 200 = 300.
				return elevation+(29.92 - metar.altimeter)*1000.0;
			} else {
				return elevation;
			}
		}
		
		public double getDensityAltitude(){
			if (metar != null && !metar.rawMetar.equals("No METAR available") && metar.rawMetar.length() != 0){
				// Example: temperature 25 and pressure altitude 300 give 2970 + 372 - 1782 = 1560.
				return (metar.temperature*118.8)+(getPressureAltitude()*1.24) - 1782.0;
			} else {
				return elevation;
			}
		}
		
		public double getISA(){
			// Standard temperature falls about 1.98 degrees per 1000 of elevation; for example,
			// elevation 1000 gives 13.02.
			return 15 - elevation * 0.00198;
		}
		
		public double trueToMagneticForHeading(double heading){
			// The result is wrapped into (0, 360]; for example, heading 5 with variation 10 gives
			// -5, which becomes 355.
			double result = heading - magnetic_variation;
			if (result > 360) result -= 360;
			if (result <= 0) result += 360;
			return result;
		}
		
		/**
		 * Needs metar to be set, because its wind, ceiling and visibility are read without a null
		 * check.
		 */
		public WeatherSummary getWeatherSummary(){
			if (weatherSummary == null) weatherSummary = new WeatherSummary();
			runways = RunwayController.getInstance().runwayArrayForAirport(icao);
			int validRunwayCount = 0;
			if (runways.length > 0){
				// The first runway with a designator seeds the comparison so its components are
				// always recorded before the others are tested.
				weatherSummary.preferredRunway = runways[0];
				for (Runway r:runways){
					// Runways with blank designators are skipped and not counted as valid.
					if (r.designator.trim().length() == 0) continue;
					validRunwayCount++;
					SWValroLix.CGPoint windComponents = r.windComponentsForWindDirection(metar.windDirection, metar.windSpeed, metar.windGust);
					//If this runway has less crosswinds than the preferred runway - and more headwinds, then it's always better
					if (validRunwayCount == 1 || (Math.abs(windComponents.x) < Math.abs(weatherSummary.crosswind_kts) && windComponents.y >= weatherSummary.headwind_kts) || (windComponents.y > weatherSummary.headwind_kts)
							|| (Math.abs(windComponents.x) <= Math.abs(weatherSummary.crosswind_kts) && windComponents.y >= weatherSummary.headwind_kts && r.getLength_m() > weatherSummary.preferredRunway.getLength_m())){
						//Found a better runway, set all variables
						weatherSummary.preferredRunway = r;
						weatherSummary.crosswind_kts = windComponents.x;
						weatherSummary.headwind_kts = windComponents.y;
					}
					// The opposite end is scored against the current best with the same rules but
					// is never counted as a valid runway itself.
					if (r.oppositeRunway.designator.trim().length() != 0){
						SWValroLix.CGPoint windComponentsOpposite = r.oppositeRunway.windComponentsForWindDirection(metar.windDirection, metar.windSpeed, metar.windGust);
						if ((Math.abs(windComponentsOpposite.x) < Math.abs(weatherSummary.crosswind_kts) && windComponentsOpposite.y >= weatherSummary.headwind_kts)
								|| (windComponentsOpposite.y > weatherSummary.headwind_kts) || 
								(Math.abs(windComponentsOpposite.x) <= Math.abs(weatherSummary.crosswind_kts) && windComponentsOpposite.y >= weatherSummary.headwind_kts && r.oppositeRunway.getLength_m() > weatherSummary.preferredRunway.getLength_m())){
							//Opposite runway can be used and better
							weatherSummary.preferredRunway = r.oppositeRunway;
							weatherSummary.crosswind_kts = windComponentsOpposite.x;
							weatherSummary.headwind_kts = windComponentsOpposite.y;
						}
					}
				}
			}
			//Make sure a runway actually exists to use
			if (validRunwayCount == 0){
				weatherSummary.preferredRunway = null;
				weatherSummary.crosswind_kts = 0;
				weatherSummary.headwind_kts = 0;
			}
			
			weatherSummary.ceiling_ft = metar.ceiling();
			weatherSummary.visibility = metar.visibility;
			return weatherSummary;
		}
}
