package com.quatelin.mdcclient.gps.process;

import com.quatelin.mdcclient.protocol.sections.GPSInfo;

/** @class GPSEvent Wraps any needed information for someone receiving a GPS Location.
 * Contains getters for the GPSInfo and the GPSManager.
 */
public class GPSEvent {
    /**
     * Both references are kept exactly as passed and are not checked for null. A null GPSInfo
     * reaches every listener.
     */
    private GPSManager m_theGPSManager;
    private GPSInfo m_GPSInfo;

    /** Constructor. Sets the GPSInfo and GPSManager references to what are passed in.
     * @param mngr  The GPSManager reference.
     * @param info  The GPSInfo reference.
     */
    public GPSEvent(GPSManager mngr, GPSInfo info) {
        m_theGPSManager = mngr;
        m_GPSInfo = info;
    }

    /** Gets the current GPSInfo reference.
     * @returns GPSInfo reference.
     */
    public GPSInfo getGPSInfo() {
        return m_GPSInfo;
    }

    /** Gets the current GPSManager reference.
     * @returns GPSManager reference.
     */
    public GPSManager getGPSManager() {
        return m_theGPSManager;
    }
}
