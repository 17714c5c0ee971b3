/*
 * Named group of stations built from a comma-separated ICAO list. The constructor resolves each
 * code through StationController, and printedStations() turns the group back into one display
 * string.
 */
package com.vellafen.model;

import com.vellafen.controller.SettingsController;
import com.vellafen.controller.StationController;

import java.util.ArrayList;
import java.util.List;

public class StationClip {
	public List<Station> stations = new ArrayList<Station>();
	public String title;
	
	public StationClip(String title, String stationsString){
		this.title = title;
		//Parse stations
		stations = new ArrayList<Station>();
		if (stationsString != null && stationsString.length() > 0){
			String[] stationICAOs = stationsString.split(",");
			try{
			for (String icao:stationICAOs){
				// Tokens are not trimmed, so in "KSFO, KLAX" the second token " KLAX" has length 5
				// and is dropped.
				if (icao.length() == 4){
					Station curStation = StationController.getInstance().stationWithICAO(icao);
					stations.add(curStation);
				}
			}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public String printedStations(){
		StringBuilder out = new StringBuilder();
		for (Station s:stations){
			// The IATA code is shown only when the setting prefers it and the station has one;
			// otherwise the ICAO code is shown.
			out.append((SettingsController.getInstance().isPreferIATACode() && s.iata != null ? s.iata : s.icao) + ", ");
		}
		// Removes the trailing ", " and leaves an empty clip as an empty string.
		if (out.length() > 2) out.delete(out.length()-2, out.length());
		return out.toString();
	}
}
