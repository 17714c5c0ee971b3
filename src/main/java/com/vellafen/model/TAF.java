/*
 * Holds one terminal forecast: raw text, validity times and its forecast periods.
 */
package com.vellafen.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TAF{
	public String icao;
	public List<TAFForecast> forecasts = new ArrayList<TAFForecast>();
	public String rawTAF;
	public Date issueTime;
	public Date timeValidFrom;
	public Date timeValidTo;
	public String remarks;
}
