/*
 * Forecast turbulence layer: altitude range and intensity.
 */
package com.vellafen.model;

public class TurbulenceCondition {
	public int maxAlt;
	public int minAlt;
	public String intensity;
}
