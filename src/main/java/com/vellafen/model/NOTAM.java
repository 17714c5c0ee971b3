/*
 * Plain holder pairing a station and its ICAO code with NOTAM report text.
 */
package com.vellafen.model;

public class NOTAM {
	public Station station;
	public String icao;
	public String notamReport;
	public String notamText;
}
