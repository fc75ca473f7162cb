package com.quatelin.mdcclient.gps.process;

import com.quatelin.mdcclient.framework.GPSEventListener;

import java.util.Vector;

/** The GPSEventDispatcher is used by an implementer of the GPSEventListener and those
 * classes who have implemented GPSEventListener.  This implmentation will add or
 * remove the listeners and will send an event (when fired).  The constructor
 * is private. We implement this as a singleton.
 */
public class GPSEventDispatcher {
    private static GPSEventDispatcher m_Instance = null;

    private Vector<GPSEventListener> m_listenerVector;

    /** Returns the static Instance of the GPSEventDispatcher.
     * @return GPSEventDispatcher instance.
     */
    public static GPSEventDispatcher getInstance() {
        /** Check for a null value within instance, if non then we create it, either
         * way though we will return it.
         */
        if (m_Instance == null) {
            // Created on the first call; every later call returns this same instance.
            m_Instance = new GPSEventDispatcher();
        }
        return m_Instance;
    }

    /** Default constructor will init the memory build the array and be done! :)
     */
    private GPSEventDispatcher() {
        m_listenerVector = new Vector<GPSEventListener>();
    }

    /** addGPSEventListener will add the event listener to the dispatcher so it will
     * appear as an event is formed.
     */
    public void addGPSEventListener(GPSEventListener listen) {
        // Duplicates are not filtered. A listener added twice is called twice per event, and one
        // removeElement drops only its first copy.
        m_listenerVector.addElement(listen);
    }

    /** removeGPSEventListener will remove the event listener to the dispatcher
     * so it will not appear for gps events.
     */
    public void removeGPSEventListener(GPSEventListener listen) {
        m_listenerVector.removeElement(listen);
    }

    /** fireGPSListener will fire off the event to the listener so they can act on
     * the new gps info.
     */
    public void fireGPSListener(GPSEvent evt) {
        // Listeners run in the order added, on the caller's thread. size() is re-read on each
        // pass, so a listener added during dispatch is also called this round. An exception from
        // one listener stops the rest.
        for (int l = 0; l < m_listenerVector.size(); l++) {
            m_listenerVector.elementAt(l).handleGPSEvent(evt);
        }
    }
}
