package com.quatelin.mdcclient.gps.process;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.GPSEventListener;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.MathFunctions;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.messages.InboundStatusMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

/**
 * Queues a status message when a fix is far enough and late enough after the last sent fix. If no
 * fix has been sent yet, the first fix goes out only when the configured GPS interval is positive.
 */
public class GPSInfoAnalysis implements GPSEventListener {

    private GPSInfo m_oGPSInfo; //< Latest GPSInfo received from the manager event
    private ConfigData m_theConfigData;
    private boolean m_sendGPSMsgs = true; //< Cleared once the configured GPS interval turns out to be zero or less.
    //< Minimum distance between two fixes before a new GPS message is sent.
    public static double DISTANCE_BTW_GPS_POINTS_TO_BE_ACCURATE = 30;
    private MainAnchorPoint m_AnchorPt;
    
    private GPSManager m_theManager;
    
    MathFunctions m_MathHelp;
    
    public GPSInfoAnalysis(MainAnchorPoint anchor ) {
    	m_AnchorPt = anchor;
    	m_theConfigData = m_AnchorPt.getConfigData();
    	m_MathHelp = new MathFunctions();
    	    	
	}
    
    /** handleGPSEvent - This method listens to the data that comes in from the GPSManager.
     *
     * @param e the GPSEvent that occurred.
     */
    @Override
    public void handleGPSEvent(GPSEvent e) {
        try {
            m_theManager = GPSManager.getInstance(m_AnchorPt);

            // Get the reference for the GPSInfo out of the event.
            m_oGPSInfo = e.getGPSInfo();
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS_ANALYSIS) != 0) {
                RMLogger.getInstance().log(this, ("m_oGPSInfo - event:  "
                        + m_oGPSInfo.getGPSPositionTime()), RMLogger.DEBUG_CAT_GPS_ANALYSIS);
            }

            double deltaDistanceMyHelper = 0;
            double distanceInterval = 0;
            long minTime = 0;


            //== Last GPS Call ==
            GPSInfo lastSentGPSInfoOld = null;
            lastSentGPSInfoOld = m_theManager.getLastSentGPSInfo();

            // Min time between GPS messages (ms) - defaults to 15000 ms when not configured.
            if (m_theConfigData.getMinTime() < 1) {
                minTime = 15000L;
            } else {
                // The configured value is in seconds, for example 20 becomes 20000 ms. minTime is
                // therefore always at least 1000 ms.
                minTime = m_theConfigData.getMinTime() * 1000L;
            }

            // A blank or bad distance interval defaults to .6 on devices with the 0x1000 property flag
            // and .3 otherwise; a configured interval is divided by 1000 or 1760 respectively.
            if ((m_AnchorPt.getConfigData().getDeviceProperties() & ConfigData.PROP_METRIC) == ConfigData.PROP_METRIC)
            {
                  if (m_theConfigData.getDistanceInterval() < 1) {
                    distanceInterval = (0.6);
                } else {
                    // For example, a configured 500 gives 0.5.
                    distanceInterval = (Double.valueOf(m_theConfigData.getDistanceInterval()) / 1000.0);
                }
            }
            else
            {
                   if (m_theConfigData.getDistanceInterval() < 1) {
                    distanceInterval = (0.3);
                } else {
                    // For example, a configured 880 gives 0.5.
                    distanceInterval = (Double.valueOf(m_theConfigData.getDistanceInterval()) / 1760.0);
                }
            }

            long deltaTime = 0;
            if (lastSentGPSInfoOld != null) {
                deltaTime = 0;
                // This is negative when the new fix is older than the last sent one, and then it
                // can never reach minTime.
                deltaTime = (m_oGPSInfo.getGPSPositionTime()) - (lastSentGPSInfoOld.getGPSPositionTime());                    
                
                deltaDistanceMyHelper = 0;

                // If any of the four coordinate strings lacks a decimal point, or starts with one,
                // the distance stays 0 and the fix is not sent.
                if (lastSentGPSInfoOld.getLatitude().indexOf(".") > 0 && lastSentGPSInfoOld.getLongitude().indexOf(".") > 0
                        && m_oGPSInfo.getLatitude().indexOf(".") > 0 && m_oGPSInfo.getLongitude().indexOf(".") > 0) {
                    deltaDistanceMyHelper = m_MathHelp.distance(Double.parseDouble(lastSentGPSInfoOld.getLatitude()),
                            Double.parseDouble(lastSentGPSInfoOld.getLongitude()),
                            Double.parseDouble(m_oGPSInfo.getLatitude()),
                            Double.parseDouble(m_oGPSInfo.getLongitude()), 'M');
                }

                // DO NOT SEND DUPLICATE GPS
                if (!((deltaTime >= minTime && deltaDistanceMyHelper >= distanceInterval) && (deltaDistanceMyHelper * 1609.344) > DISTANCE_BTW_GPS_POINTS_TO_BE_ACCURATE)) {
                    // Sending needs all three: elapsed time >= minTime, distance >=
                    // distanceInterval, and distance in metres > DISTANCE_BTW_GPS_POINTS_TO_BE_ACCURATE
                    // (30).
                    return;
                }
                // The last sent fix moves forward only inside this call, and only for status 'b'.
                enqueGPSInfoMessage();
            } else {

                // there were no GPSInfo messages that were previously sent; so send the first one now.
                 if (m_sendGPSMsgs == true)
                 {
                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                        RMLogger.getInstance().log(this, "there was no GPSInfo message that was previously sent; so send it now but check if deltaGps > 0.", RMLogger.DEBUG_CAT_FLOW);
                    }
                         // A non-positive interval clears m_sendGPSMsgs permanently. After that,
                         // events that arrive while no fix has been sent do nothing at all,
                         // including setLoginGPS.
                         if (m_theConfigData.getGPSInterval() > 0) {
                        enqueGPSInfoMessage();
                    } else {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                            RMLogger.getInstance().log(this, "deltaGPS <= 0, so no need to send in gps info msgs to rmgate.", RMLogger.DEBUG_CAT_FLOW);
                        }
                        m_sendGPSMsgs = false;
                    }

                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                        RMLogger.getInstance().log(this, "Speed not set due to gps location being null, so removing the screen blocker if it exists.", RMLogger.DEBUG_CAT_FLOW);
                    }
                    // Recorded on every first-fix event while sending is enabled, whether or not a
                    // message was queued.
                    m_theManager.setLoginGPS(m_oGPSInfo);

                } //end if (m_sendGPSMsgs == true)

            }//end else (lastSentGPSInfoOld != null)

        } catch (Exception ex) {
            // Any exception, such as an unparsable coordinate, drops this fix. The exception is
            // logged only when log flag 4 is set.
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
                RMLogger.getInstance().log(this, ("handleGPSEvent() - Exception caught:" + ex.toString()), RMLogger.DEBUG_CAT_WARN);
            }
        }

    }

    /**
     * enqueGPSInfoMessage - Queues the message...
     *
     */
    private void enqueGPSInfoMessage() {

    	// delta distance from the last sent fix; the result is not used
    	GPSInfo lastSentGPSInfo = null;
    	lastSentGPSInfo = m_theManager.getLastSentGPSInfo();
    	
    	double deltaDistance = 0;
        if (lastSentGPSInfo != null && lastSentGPSInfo.getLatitude().indexOf(".") > 0 && lastSentGPSInfo.getLongitude().indexOf(".") > 0
                && m_oGPSInfo.getLatitude().indexOf(".") > 0 && m_oGPSInfo.getLongitude().indexOf(".") > 0) {
            deltaDistance = m_MathHelp.distance(Double.parseDouble(lastSentGPSInfo.getLatitude()), Double.parseDouble(lastSentGPSInfo.getLongitude()),
                Double.parseDouble(m_oGPSInfo.getLatitude()), Double.parseDouble(m_oGPSInfo.getLongitude()), 'M');
        }


        try {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                RMLogger.getInstance().log(this, "about to reschedule timer --> deltaTime> =minTime && deltaDistance > distanceInterval", RMLogger.DEBUG_CAT_FLOW);
            }

            // getNextMessageTag is called before the status check, so a tag is requested even for
            // fixes that are never queued.
            HeaderInfo oHeaderInfo = new HeaderInfo(m_theConfigData.getDeviceID(),
                    MessageFormatter.INBOUNDSTATUSMSG, MessageFormatter.getNextMessageTag(), true);

            // Fixes with any other status are skipped quietly and leave the last sent fix
            // unchanged. The next fix is then measured against that older fix.
            if (m_oGPSInfo.getStatus() == 'b') {
                if (!m_AnchorPt.getOutboundMsgMgr().enqueueOutboundMsg(
                        new InboundStatusMessage(oHeaderInfo, m_oGPSInfo), false)) {
                    // This jumps past the last-sent update and the idle reset. It is caught below,
                    // so the next qualifying fix tries again against the old fix.
                    throw new WirelessClientException("Unable to queue outbound message.");
                }
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
                    RMLogger.getInstance().log(this, "SettingLastSentGPS", RMLogger.DEBUG_CAT_INFO);
                }

                // Setting the last sent GPS info...
                m_theManager.setLastSentGPSInfo(m_oGPSInfo);
                
                // Reset the stationary timer
                m_theManager.resetIdleCount();
               
            }

        } catch (Exception ex) {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
                RMLogger.getInstance().log(this, ("Exception caught:" + ex.toString()
                        + " pretty much just swallowing the exceptions, waiting to try again."), RMLogger.DEBUG_CAT_WARN);
            }
        }
    }
    
}
