/*
 * Records one timed event of an int type, with its time, network type, signal strength and
 * location, and renders it as a CSV row. populate() takes the readings and sets the timestamp to
 * now; finish() sets endTime, and getDuration() subtracts the two.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;

public class PerformanceMonitorEvent {
	private long timestamp;
	private long endTime;
	private int type;
	/**
	 * Starts as an empty LocationInfo, so getCsvString works even if populate() never ran.
	 */
	private LocationInfo location = new LocationInfo();
	private int networkType;
	private int signalStrength;
	
	public PerformanceMonitorEvent(int eventType) {
		this.type = eventType;
	}
	
	public void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}
	
	public long getTimestamp(){
		return this.timestamp;
	}
	
	public void finish() {
		this.endTime = System.currentTimeMillis();
	}
	
	/**
	 * Meaningful only after finish(); before it, endTime is 0 and the result is minus the
	 * timestamp.
	 */
	public long getDuration() {
		return this.endTime - this.timestamp;
	}
	
	public int getType(){
		return this.type;
	}
	
	
	public LocationInfo getLocation() {
		return location;
	}

	public int getNetworkType() {
		return networkType;
	}

	public int getSignalStrength() {
		return signalStrength;
	}
	
	public void populate(Network nw, Location loc){
		if(nw != null) {
			signalStrength = nw.getSignalStrength();
			networkType = nw.getNetworkType();
		}
		if(loc != null) {
			location = loc.getCurrentLocation(false);
		}
		// The start time is taken after the readings, so a slow location lookup is not counted in
		// the duration.
		timestamp = System.currentTimeMillis();
	}

	/*
	 * Format:
	 * time (s) , location , networkType , signalStrength , event type
	 */
	public String getCsvString() {
		
		// Whole seconds, truncated: a timestamp of 12999 ms gives 12.
		String csvData = Long.toString(timestamp/1000);
		
		csvData += "," + location.getCsvString();
		csvData += "," + Integer.toString(networkType);
		csvData += "," + Integer.toString(signalStrength);
		csvData += "," + Integer.toString(type);
		
		return csvData;
	}
}
