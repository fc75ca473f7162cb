/*
 * Holds one beacon's identifier and a growing list of signal readings that callers append to and
 * read back.
 */
package com.quatelin.mdcclient.lib.objects;

import java.util.ArrayList;

public class Beacons {

	private String beaconId;
	private ArrayList<Integer> beaconSignals;
	
	public Beacons(String beaconId)
	{
		this.beaconSignals = new ArrayList<Integer>();
		this.beaconId = beaconId;
	}
	
	public String getBeaconId()
	{
		return this.beaconId;
	}
	
	public ArrayList<Integer> getBeaconSignals()
	{
		// Returns the live list, so changes made through it alter this beacon's readings.
		return this.beaconSignals;
	}
	
	public void addToSignalList(Integer signal)
	{
		this.beaconSignals.add(signal);
	}
}
