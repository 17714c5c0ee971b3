/*
 * Describes one runway end by its threshold position, dimensions and a link to its opposite end.
 * The true heading is not stored: heading() computes it as the initial great-circle bearing from
 * this threshold to the opposite one. windComponentsForWindDirection() builds on that heading to
 * split a reported wind into crosswind and headwind, rounded up and favouring the gust. Metric
 * sizes are computed on demand from the foot values.
 */
package com.vellafen.model;

import com.valrolix.SWValroLix;

public class Runway {
	public String designator;
	public String airport;
	public double displaced_threshold_ft;
	private double displaced_threshold_m;
	public double length_ft;
	private double length_m;
	public double width_ft;
	private double width_m;
	public double latitude;
	public double longitude;
	public double heading_magnetic;
	/**
	 * heading() and therefore the wind components need this set; a null opposite end makes them
	 * throw.
	 */
	public Runway oppositeRunway;
	
	public class Location{
		public double latitude;
		public double longitude;
		
		public Location(double lat, double lon){
			latitude = lat;
			longitude = lon;
		}
	}
	
	/**
	 * Out-of-range coordinates are replaced with 0 rather than rejected, so the bearing is then
	 * computed from the equator or prime meridian.
	 */
	public Runway(String name, String airport, double displacedThreshold_ft, double length_ft, double width_ft, double latitude, double longitude){
		this.designator = name;
		//Pad single-digit designators with a leading zero
		if (name.length() == 1) this.designator = "0"+this.designator;
		this.airport = airport;
		this.displaced_threshold_ft = displacedThreshold_ft;
		this.length_ft = length_ft;
		this.width_ft = width_ft;
		if (longitude < -180 || longitude > 180) longitude = 0;
		if (latitude < -90 || latitude > 90) latitude = 0;
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	/**
	 * Metric getters convert from feet on every call, so they follow later changes to the foot
	 * fields.
	 */
	public double getDisplaced_threshold_m(){
		return this.displaced_threshold_ft*0.3048;
	}
	
	public double getLength_m(){
		return this.length_ft*0.3048;
	}
	
	public double getWidth_m(){
		return this.width_ft*0.3048;
	}
	
	public int heading(){
		// The bearing is truncated, not rounded, so 89.9 becomes 89.
		double heading = headingBetweenLocation(new Location(latitude,longitude),new Location(oppositeRunway.latitude,oppositeRunway.longitude));
		
		return (int)heading;
	}
	
	//Convert decimal degrees to radians
	private double degreesToRadians(double degrees) {
		return degrees / (180 / Math.PI); 
	}
	
	//Convert radians to degrees
	private double radiansToDegrees(double radians) {
		return radians * (180 / Math.PI);
	}
	
	/**
	 * Standard forward-azimuth formula; atan2 gives -180..180, which is shifted into 0..360, and
	 * an exact 0 becomes 360 so due north reads as runway 36 rather than 0.
	 */
	public double headingBetweenLocation(Location from, Location to){
		double longitude = to.longitude - from.longitude;
		
		double fromLat = degreesToRadians(from.latitude);
		double toLat = degreesToRadians(to.latitude);
		double diffLong = degreesToRadians(longitude);
		double y = Math.sin(diffLong) * Math.cos(toLat);
		double x = Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(diffLong);
		double result = radiansToDegrees(Math.atan2(y, x));
		result = ((result + 360.0) % 360.0);
		if (result == 0.0) result = 360;
		return result;
	}
	
	/**
	 * Returns x as crosswind and y as headwind, where a negative y is a tailwind.
	 */
	public SWValroLix.CGPoint windComponentsForWindDirection(double windDirection_deg, double windSpeed, double gust){
		double crosswinds;
		double headwinds;
		double heading_degrees = heading();
		// A direction of 0 with non-zero speed is treated as the worst case: the full gust, or the
		// speed if there is no gust, as both crosswind and tailwind; for example, speed 12 and
		// gust 20 give (20, -20).
		if (windDirection_deg == 0.0 && windSpeed != 0){
			crosswinds = gust > 0.0 ? Math.ceil(gust) : Math.ceil(windSpeed);
			headwinds = -(gust > 0.0 ? Math.ceil(gust) : Math.ceil(windSpeed));
			return SWValroLix.CGPointMake(crosswinds,headwinds);
		}
		
		// Example: wind 300 at 20 on heading 270 gives a 30 degree delta, crosswind sin 30 x 20 =
		// 10 and headwind cos 30 x 20 = 17.32, which rounds up to 18.
		double angleDelta = windDirection_deg - heading_degrees;
		//Convert degrees to radians for trig
		angleDelta *= 0.017453292519943295; //0.017453292519943295 == pi/180
		
		crosswinds = Math.sin(angleDelta)*windSpeed;
		headwinds = Math.cos(angleDelta)*windSpeed;
		
		double gust_crosswinds = Math.sin(angleDelta)*gust;
		double gust_headwinds = Math.cos(angleDelta)*gust;
		
		// Each gust component replaces the sustained one only when it is positive, and Math.ceil
		// rounds toward positive infinity, so -3.4 becomes -3.
		crosswinds = gust_crosswinds > 0.0 ? Math.ceil(gust_crosswinds) : Math.ceil(crosswinds);
		headwinds = gust_headwinds > 0.0 ? Math.ceil(gust_headwinds) : Math.ceil(headwinds);		
		
		return SWValroLix.CGPointMake(crosswinds,headwinds);
	}
}
