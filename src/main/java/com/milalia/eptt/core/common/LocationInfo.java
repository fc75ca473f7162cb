/*
 * Holds one position fix as integer fields plus a bit mask of which fields are valid, and writes
 * them as one comma-separated line.
 */
package com.milalia.eptt.core.common;

public class LocationInfo {
	/**
	 * Flags are distinct powers of two, so valid can combine them: latitude and longitude alone
	 * give 1 | 2 = 3.
	 */
	public static int IS_VALID_LATITUDE = 1;
	public static int IS_VALID_LONGITUDE = 2;
	public static int IS_VALID_ALTITUDE = 4;
	public static int IS_VALID_HEADING = 8;
	public static int IS_VALID_SPEED = 16;
	public static int IS_VALID_ACCURACY = 32;

	public int timestamp = 0;
	public int valid;
	public int longitude;
	public int latitude;
	public int altitude;
	public int heading;
	public int speed;
	public int accuracy;
	
	
	/**
	 * Field order is valid, longitude, latitude, altitude, heading, speed, accuracy, with no
	 * trailing comma; timestamp is left out.
	 */
	public String getCsvString() {
		String temp = "";
		temp = new StringBuilder().append(temp).append(Integer.toString(this.valid)).append(",").toString();
		temp = new StringBuilder().append(temp).append(Integer.toString(this.longitude)).append(",").toString();
		temp = new StringBuilder().append(temp).append(Integer.toString(this.latitude)).append(",").toString();
		temp = new StringBuilder().append(temp).append(Integer.toString(this.altitude)).append(",").toString();
		temp = new StringBuilder().append(temp).append(Integer.toString(this.heading)).append(",").toString();
		temp = new StringBuilder().append(temp).append(Integer.toString(this.speed)).append(",").toString();
		temp = new StringBuilder().append(temp).append(Integer.toString(this.accuracy)).toString();
		return temp;
	}
}
