/*
 * Holds one process-wide ETA as-of time as a string and tells registered DataChangedListener
 * objects whenever it is set. getInstance creates the instance lazily on first call,
 * setETAAsOfTime stores the value and then calls every listener with CHANGED and index 0, and
 * getETAAsOfTimeAsLong turns the string into a long.
 */
package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.debug.RMLogger;
import com.sun.lwuit.events.DataChangedListener;

import java.util.Date;
import java.util.Vector;

public class ETAModel {
    private static ETAModel m_Instance;
    
    private Vector<DataChangedListener> m_Listeners;
    private String m_ETAAsOfTime;

    
    private ETAModel(){
        m_Listeners = new Vector<DataChangedListener>();
    }
    
    public void addDataChangedListener(DataChangedListener listener) {
        m_Listeners.addElement(listener);
    }

    public void removeDataChangedListener(DataChangedListener listener) {
        m_Listeners.removeElement(listener);
    }
	
	private void notifyObservers() {
        for(DataChangedListener listener : m_Listeners) {
            listener.dataChanged(DataChangedListener.CHANGED, 0);
        }
	}

    
    public static ETAModel getInstance(){
        if (m_Instance == null){
            m_Instance = new ETAModel();
        }
        return m_Instance;
    }
    
    public void setETAAsOfTime(String etaAsOfTime) {
        m_ETAAsOfTime = etaAsOfTime;
        notifyObservers();
    }
    
    public String getETAAsOfTime() {
        return m_ETAAsOfTime;
    }

    public long getETAAsOfTimeAsLong(){
        try{
            long retVal = 0;
            // A null value gives the current time in milliseconds; an empty string either takes
            // this branch or fails to parse below, and both paths also return the current time.
            if (m_ETAAsOfTime == "" || m_ETAAsOfTime == null) {
                Date now = new Date();
                retVal = now.getTime();
            } else {
                retVal = (Long.valueOf(m_ETAAsOfTime)).longValue();
            }
            return retVal;
        } catch (NumberFormatException e) {
            RMLogger.getInstance().log(this, "Could not resolve ETA!", RMLogger.DEBUG_CAT_ERROR);
            Date now = new Date();
            return now.getTime();
        }
    }

}
