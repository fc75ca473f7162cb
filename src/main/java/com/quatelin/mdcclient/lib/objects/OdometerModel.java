/*
 * Holds the latest odometer reading in one shared instance, created on the first getInstance call,
 * and tells each registered listener whenever the reading is set.
 */
package com.quatelin.mdcclient.lib.objects;

import com.sun.lwuit.events.DataChangedListener;

import java.util.Iterator;
import java.util.Vector;

public class OdometerModel {

	private static OdometerModel m_Instance;
	private String m_Odometer;
	/**
	 * Listeners in registration order; one added twice is called twice, and
	 * removeDataChangedListener drops one copy.
	 */
	private Vector m_Listeners = new Vector();
	
	private OdometerModel() {
		
	}
	
	public static OdometerModel getInstance() {
		if (m_Instance == null) {
			m_Instance = new OdometerModel();
		}
		return m_Instance;
	}
	
	/**
	 * Notifies on every call, even when the value is unchanged.
	 */
	public void setOdometer(String odometer) {
		m_Odometer = odometer;
		notifyObservers();
	}
	
	public String getOdometer() {
		return m_Odometer;
	}
	
	private void notifyObservers() {
		for (Iterator i = m_Listeners.iterator(); i.hasNext();) {
			DataChangedListener listener = (DataChangedListener)i.next();
			listener.dataChanged(2, 0);
		}
	}

	public void addDataChangedListener(DataChangedListener listener) {
		m_Listeners.addElement(listener);
	}
	
	public void removeDataChangedListener(DataChangedListener listener) {
		m_Listeners.removeElement(listener);
	}
}
