/*
 * Owns the bounded queue that hands GPS readings from producers to a single
 * AutoArriveDepartAnalyzer thread, and starts and stops that thread. enqueueGPSInfo puts readings
 * in and the analyzer's run loop pulls them out through dequeueUnanalyzedGPS. The started flag
 * keeps start from launching a second thread until stop is called.
 */
package com.quatelin.mdcclient.gps.analysis;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AutoArriveDepartManager
{
    private AutoArriveDepartAnalyzer m_AutoArriveDepartAnalyzer;
    /**
     * Queue capacity: once 20 readings wait unanalyzed, put blocks the caller until the analyzer
     * takes one.
     */
    private final int NUM_GPSINFO_SAVED = 20;
    private boolean m_AutoArriveDepartAnalyzerStarted = false;
    private MainAnchorPoint m_AnchorPoint;
    private RMLogger m_RMLogger;
    private BlockingQueue<GPSInfo> m_GPSInfoQueue;

    public AutoArriveDepartManager(MainAnchorPoint anchorPoint)
        {
        m_AnchorPoint = anchorPoint;
        m_RMLogger = RMLogger.getInstance();
        m_GPSInfoQueue = new LinkedBlockingQueue<GPSInfo>(NUM_GPSINFO_SAVED);
        }

    /**
     * Enqueues GPS information to be analyzed against the stops' radii for auto arrive/depart.
     * @param oGPSInfo
     */
    public void enqueueGPSInfo( GPSInfo oGPSInfo)
        {
        if (oGPSInfo== null)
            {
            if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                m_RMLogger.log(this, "oGPSInfo is null; shouldn't enqueue for AutoArriveDepart analysis.", RMLogger.DEBUG_CAT_INFO);
            return;
            }

        try
            {
            m_GPSInfoQueue.put(oGPSInfo);
            }
        catch (InterruptedException e)
            {
            if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
                m_RMLogger.log(this, "InterruptedException: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
            // Restores the interrupt status that put cleared when it threw, so the calling thread
            // can still see it; the reading is not queued.
            Thread.currentThread().interrupt();
            }
        }
    public AutoArriveDepartAnalyzer startAutoArriveDepartAnalyzerThread() throws Exception
        {
        if (!m_AutoArriveDepartAnalyzerStarted)
            {
            m_AutoArriveDepartAnalyzer = new AutoArriveDepartAnalyzer(m_AnchorPoint, this);
            m_AutoArriveDepartAnalyzer.start();
            m_AutoArriveDepartAnalyzerStarted = true;
            }
        return m_AutoArriveDepartAnalyzer;
        }

    public GPSInfo dequeueUnanalyzedGPS() throws InterruptedException
        {
        return m_GPSInfoQueue.take();
        }

    public void stopAutoArriveDepartAnalyzerThread() throws Exception
        {
        if (m_AutoArriveDepartAnalyzer != null)
            m_AutoArriveDepartAnalyzer.terminate();
        // Clearing the flag lets the next start build a fresh analyzer thread; terminate only sets
        // the flag that the old thread's loop reads before each take.
        m_AutoArriveDepartAnalyzerStarted = false;
        }
}
