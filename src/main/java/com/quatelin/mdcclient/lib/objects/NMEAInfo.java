/*
 * Holds GPS fix fields from an NMEA sentence, with the strings defaulting to empty and quality to
 * zero. toString puts fix time, latitude/longitude, quality and satellite count on one line, and
 * leaves out the raw sentence.
 */
package com.quatelin.mdcclient.lib.objects;

public class NMEAInfo {
	
	public String nmeaSentence = "";
	public String fixTime = "";
	public String lat = "";
	public String lon = "";
	public int quality = 0;
	public String satNum = "";
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("UTC:");
		buf.append(fixTime);
		buf.append(" Lat/Lon:");
		buf.append(lat);
		buf.append("/");
		buf.append(lon);
		buf.append(" Qauality:");
		buf.append(quality);
		buf.append(" Sats:");
		buf.append(satNum);
		return buf.toString();
	}
}
