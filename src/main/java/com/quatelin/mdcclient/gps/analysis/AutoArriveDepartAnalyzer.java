/*
 * Runs as a worker thread that takes GPS readings from its AutoArriveDepartManager and compares
 * each one against every active manifest endpoint and every endpoint saved in the anchor's
 * auto-depart list. For each endpoint, radiusCheck measures the WGS84 distance in yards and keeps
 * its state in the endpoint's stop status flags: 1 once entered, 2 once exited. Entering records
 * an auto-arrive time on the endpoint; a later reading outside a stop already flagged 2, with a
 * non-zero status, marks it auto-departed and queues a ManifestActionMessage with the outbound
 * message manager.
 */
package com.quatelin.mdcclient.gps.analysis;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.ManifestActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GeodeticCurve;
import org.gavaghan.geodesy.GlobalCoordinates;

/**
 * Analyzes GPS information relative to the information in the manifest and determines if we are within
 * a stop radius or outside the radius, and when we've exited the radius, so we can report the event of
 * automatic arriving/leaving endpoints (stops).
 */
public class AutoArriveDepartAnalyzer extends Thread
    {
    private AutoArriveDepartManager m_TheManager;
    private RMLogger m_RMLogger;
    /**
     * Volatile so that terminate, called from another thread, is seen by the run loop, which reads
     * it only between readings.
     */
    private volatile boolean m_killme = false;
    /**
     * Reloaded from MUW_RecordManager for each reading, so the endpoints checked match the record
     * manager at that moment.
     */
    private Vector<Object> allEndPoints;
    
    public AutoArriveDepartAnalyzer(MainAnchorPoint anchor, AutoArriveDepartManager theManager)
        {
        m_TheManager = theManager;
        Vector<Object> notYetDepartedList = new Vector<Object>();
        m_RMLogger = RMLogger.getInstance();
        GeodeticCalculator geoCalculator = new GeodeticCalculator();
        }
    
    public void run()
        {
        // Each pass blocks in dequeueUnanalyzedGPS until a reading arrives; an exception from the
        // analysis is logged and the loop moves on to the next reading.
        while (!m_killme)
            {
            GPSInfo oGPSInfo = null;
            try
                {
                try
                    {
                    oGPSInfo = m_TheManager.dequeueUnanalyzedGPS();
                    }
                catch (InterruptedException e)
                    {
                    if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
                        m_RMLogger.log(this, "InterruptedException: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
                    }
                // Stays null when take was interrupted, and then this pass analyzes nothing.
                if (oGPSInfo != null)
                    {
                    analyzeGPSForAutoArrivalDepart(oGPSInfo);
                    }
                }
            catch (Exception ee)
                {
                if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
                    m_RMLogger.log(this, "Error: " + UsefulTools.getExceptionStackTrace(ee), RMLogger.DEBUG_CAT_ERROR);
                }
            }
        }
    private void analyzeGPSForAutoArrivalDepart(GPSInfo oGPSInfo)
        {
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_TARGET_DETAIL) != 0)
            m_RMLogger.log(this, "Analyzing GPS: " + oGPSInfo.toString() + " for auto arrive depart.", RMLogger.DEBUG_CAT_TARGET_DETAIL);
        
        // The result of radiusCheck is ignored for active endpoints; only saved auto-depart items
        // are dropped when it reports a departure.
        allEndPoints = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
        for (int i=0; i<allEndPoints.size(); i++)
            {
            AddressDO oEndPoint = (AddressDO) allEndPoints.elementAt(i);
              
            radiusCheck(oEndPoint, oGPSInfo);
            }
        
        //Do a radius check for all the saved stops.
        if (!MainAnchorPoint.getAnchor().getAutoDepartList().isEmpty())
            {
            List<AutoDepartItem> list = MainAnchorPoint.getAnchor().getAutoDepartList();
            
            for (AutoDepartItem autodepartItem : list)
                {
                if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                    m_RMLogger.log(this, "Radius check for saved endpoint: " + autodepartItem.getEndpoint().toString(), RMLogger.DEBUG_CAT_INFO);
                // radiusCheck returns true only when it has just sent the auto-depart message, so
                // a saved item leaves the anchor's list once its departure is reported.
                boolean gotRadiusOut = radiusCheck(autodepartItem.getEndpoint(), oGPSInfo);
                if (gotRadiusOut)
                    {
                    list.remove(autodepartItem);
                    }
                }       
            }
        }
    
    /**
     * Returns true only on the reading that sends an auto-depart message; every other path,
     * including missing coordinates, an unfinished pickup or no radius, returns false. Worked case
     * with radius "100": a reading 50 yards away with flags 0 sets flags to 1 and saves the arrive
     * event; a reading 150 yards away then moves flags to 2 and returns false; a further reading
     * 150 yards away with a non-zero status sends the message and returns true.
     */
    public static boolean radiusCheck(AddressDO oEndPoint, GPSInfo oGPSInfo)
        {
        RMLogger oLogger = RMLogger.getInstance();        
        double distance = 0;
      
        // An endpoint without a latitude or longitude string cannot be measured, so it is skipped
        // before any distance work.
        if (oEndPoint.getLatitude() == null || oEndPoint.getLatitude().length() < 1)
            {
            return false;
            }
        if (oEndPoint.getLongitude() == null || oEndPoint.getLongitude().length() < 1)
        {
        return false;
        }
        
        if (!oEndPoint.isPickup())
            {
            // For a drop-off, the pickup is the owning unit of work's first address; a pickup
            // status other than 2 or 3 ends the check here with no flag changes.
            int pickupStatus = MUW_RecordManager.getInstance().getMUW(oEndPoint.getMUWkey()).getAddressOneDO().getStatus();
            
            //In case the corresponding pick-up wasn't done, we should not do anything on the dropoff.
            if (pickupStatus != 2 && pickupStatus != 3)
                {
                if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_TARGET_DETAIL) != 0)
                    {
                    String dropOffString = oEndPoint.zString();
                    String corrPickupString = MUW_RecordManager.getInstance().getMUW(oEndPoint.getMUWkey()).getAddressOneDO().zString();
                    oLogger.log(AutoArriveDepartAnalyzer.class, "No need to do autoarrive computation for dropOff: " + dropOffString + " because the pickup: " + corrPickupString + " hasn't been completed yet.", RMLogger.DEBUG_CAT_TARGET_DETAIL);
                    }
                return false;
                }
            }
        if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_TARGET_DETAIL) != 0)
            {
            String endPointStr = oEndPoint.toString();
            oLogger.log(AutoArriveDepartAnalyzer.class, "Analyzing against endPoint: " + endPointStr, RMLogger.DEBUG_CAT_TARGET_DETAIL);
            }
        
        // Both a radius string and a non-empty GPS latitude are needed. The radius is parsed as a
        // double and compared directly with a distance in yards, and a non-numeric radius throws
        // NumberFormatException out to the caller.
        if (oEndPoint.getRadius() != null && oEndPoint.getRadius().length()>0 && !oGPSInfo.getLatitude().equals(""))
            {
            distance = getDistanceInYards(oEndPoint.getLatitude(), oEndPoint.getLongitude(), oGPSInfo.getLatitude(), oGPSInfo.getLongitude(), oEndPoint.zString());
            // Only a distance strictly greater than the radius counts as outside. A distance
            // exactly equal to the radius matches neither this branch nor the inside one, so
            // nothing changes on that reading.
            if (distance > Double.parseDouble(oEndPoint.getRadius()))
                {
                if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_TARGET_DETAIL) != 0)
                    {
                    String stopStr = oEndPoint.zString();
                    oLogger.log(AutoArriveDepartAnalyzer.class, "Have left the (geospatial) circle: " + stopStr + "; now checking if 'actually entered' the stop's radius. ", RMLogger.DEBUG_CAT_TARGET_DETAIL);
                    }
                
                // True when either bit 1 or bit 2 is set, meaning the stop was entered or already
                // left; with flags 0 the vehicle was never inside and no departure logic runs.
                boolean didEnterTheStopRadius = ((oEndPoint.getStoptStatusFlags() & 1) | (oEndPoint.getStoptStatusFlags() & 2)) != 0;
                // isAutoDeparted keeps the message from being sent twice for the same endpoint.
                boolean isNotAutoDeparted = !oEndPoint.isAutoDeparted();
                if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_TARGET_DETAIL) != 0)
                    oLogger.log(AutoArriveDepartAnalyzer.class, "Entered or exited: " + didEnterTheStopRadius + " AutoDeparted false? : "+ isNotAutoDeparted, RMLogger.DEBUG_CAT_TARGET_DETAIL);
                if (didEnterTheStopRadius && isNotAutoDeparted)
                    {
                	if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
                		{
                		String stopString = oEndPoint.zString();
                		int status = oEndPoint.getStatus();
                		int radiusStatus = oEndPoint.getStoptStatusFlags();
                		oLogger.log(AutoArriveDepartAnalyzer.class, "Did we really enter the stop radius " + stopString + "? Current status of stop is: " + status + " stop status: " + radiusStatus + " we are leaving the circle.", RMLogger.DEBUG_CAT_FLOW);
                		}
                	
                	// First reading outside after being inside moves the state from entered to
                	// exited and sends nothing yet, so the departure is reported on a later
                	// reading outside; flags 3 also take this path.
                	if ((oEndPoint.getStoptStatusFlags() & 1) != 0)
                		{
                		//Clear the status flags before setting the exited flag
                		oEndPoint.clearStopStatus();
                		oEndPoint.setStoptStatusFlags(2);
                		}
                	//Another case to lookout for; that the user simply arrived and left without servicing the circle(status flags would be 0); so we shouldn't flag it when he leaves circle.
                	else if (oEndPoint.getStatus() != 0)
                        {
                        if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                            {
                            String stopString = oEndPoint.zString();
                            oLogger.log(AutoArriveDepartAnalyzer.class, "Since the status of the stop: " + stopString + " is not virgin, sending out auto depart message.", RMLogger.DEBUG_CAT_INFO);
	                        }
	                    // Reached when only the exited flag is set and the stop status is
	                    // non-zero; with status 0 the method falls through and returns false.
	                    oEndPoint.setAutoDeparted(true);
                        sendAutoDepartMessage(oEndPoint, oGPSInfo);
                        
                        return true;
                        }	
                    }	
                else //didn't enter the stop circle
                    {
                    if (!oGPSInfo.getLatitude().equals(""))
                        {
                        if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_TARGET_DETAIL) != 0)
                            {
                            String stopStr = oEndPoint.zString();
                            oLogger.log(AutoArriveDepartAnalyzer.class, "Didn't enter the  (geospatial) circle: " + stopStr, RMLogger.DEBUG_CAT_TARGET_DETAIL);
                            }
                        }
                    else
                        {
                        if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
                            {
                            String stopStr = oEndPoint.zString();
                            oLogger.log(AutoArriveDepartAnalyzer.class, "GPS Longitude and Latitude are empty" + stopStr, RMLogger.DEBUG_CAT_WARN);
                            }
                        }
                    }
                }
            else 
                if (distance < Double.parseDouble(oEndPoint.getRadius()))
                    {
                    // Inside the radius, which is reached only when the distance is strictly below
                    // it.
                    if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                        {
                        String stopString = oEndPoint.zString();
                        int stopStatusFlags = oEndPoint.getStoptStatusFlags();
                        oLogger.log(AutoArriveDepartAnalyzer.class, "Entered stop radius: " + stopString + " with stop flag: " + stopStatusFlags, RMLogger.DEBUG_CAT_INFO);
                        }
                    //Only mark the stop as entered if it wasn't entered yet or was exited before.
                    if (oEndPoint.getStoptStatusFlags() == 0 || oEndPoint.getStoptStatusFlags() == 2)
                        {
                        // Only flags 0 or 2 lead here, so re-entering after an exit overwrites the
                        // saved arrive event with the new time; flags 1 or 3 keep the first arrive
                        // event.
                        oEndPoint.setStoptStatusFlags(1);
                        // The same flag is copied onto the unit of work's matching address:
                        // endpoint type 0 goes to address one and type 1 to address two, while
                        // other types update only this endpoint object.
                        ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMUW(oEndPoint.getMUWkey());
                        
                        if (oEndPoint.getEndPointType() == 0)
                            {
                            muw.getAddressOneDO().setStoptStatusFlags(1);
                            }
                        else if (oEndPoint.getEndPointType() == 1)
                            {
                            muw.getAddressTwoDO().setStoptStatusFlags(1);
                            }
                        
                        EventTimeInfo eventTime = null;
                        // When the clock is synchronized with the server, AppClock time is used
                        // instead of the device clock; the last odometer string is attached either
                        // way.
                        if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer())
                            eventTime = new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds()), MainAnchorPoint.getAnchor().getLastOdometerString());
                        else
                            eventTime = new EventTimeInfo(new Date(), MainAnchorPoint.getAnchor().getLastOdometerString());
                        oEndPoint.setAutoArriveEvent(eventTime);
                        
                        if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                            {
                            String stopString = oEndPoint.zString();
                            String autoArriveEventString = oEndPoint.getAutoArriveEvent().toString();
                            oLogger.log(AutoArriveDepartAnalyzer.class, "Entered stop: " + stopString + " for the first time, and auto arrive event: " + autoArriveEventString + " is saved.", RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                            }
                        }
                    }            
            }
        else
            {
            if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) != 0)
                {
                String stopString = oEndPoint.zString();
                oLogger.log(AutoArriveDepartAnalyzer.class, "Radius not specified for stop: " + stopString, RMLogger.DEBUG_CAT_TARGET_ANALYSIS);
                }
            }

        return false;
        }
    
    /**
     * Builds and queues one auto-depart ManifestActionMessage for the endpoint's unit of work,
     * carrying the saved arrive time (or an empty EventTimeInfo when none was saved), the depart
     * time and the reading. Exceptions are logged here and not passed on, so radiusCheck returns
     * true whether or not the send succeeded.
     */
    private static void sendAutoDepartMessage(AddressDO oEndPoint, GPSInfo oGPSInfo)
        {
        RMLogger oLogger = RMLogger.getInstance();
        try
            {
            if (oEndPoint != null && oGPSInfo != null)
                {
                // Each message takes the device ID from the config data and the next message tag
                // from MessageFormatter.
                HeaderInfo oHeaderInfo = new HeaderInfo(MainAnchorPoint.getAnchor().
                        getConfigData().getDeviceID(),
                        MessageFormatter.MANIFESTACTIONMSG, MessageFormatter.getNextMessageTag(), true);
               
                ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMUW(oEndPoint.getMUWkey());
                EventTimeInfo autoArriveEventTime = oEndPoint.getAutoArriveEvent();
                if (autoArriveEventTime == null)
                    {
                    autoArriveEventTime = new EventTimeInfo();
                    }
                
                EventTimeInfo departEventTime;
                if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer())
                    departEventTime = new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds()), MainAnchorPoint.getAnchor().getLastOdometerString());
                else
                    departEventTime = new EventTimeInfo(new Date(), MainAnchorPoint.getAnchor().getLastOdometerString());

                ManifestUnitOfWorkEvent muwEvent = new ManifestUnitOfWorkEvent(muw.getMUWKindInt(), muw.getId(), ManifestUnitOfWorkEvent.EVENT_KIND_AUTO_DEPART, "0", 
                        muw.getPaymentType(), muw.getPaymentAmount(), String.valueOf(muw.getNumAttendants()), String.valueOf(muw.getNumGuests()), String.valueOf(muw.getNumSvcAnimals()));
                // Marked as happening outside the circle, and flagged for the second manifest line
                // when the endpoint is a drop-off rather than a pickup.
                muwEvent.setEventOccuredOutsideCircle();
                muwEvent.setPertainsToSecondManifestLine(!oEndPoint.isPickup());

                ManifestActionMessage oAutoDepartMessage = new ManifestActionMessage(oHeaderInfo, departEventTime, autoArriveEventTime, muwEvent, oGPSInfo);
                MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(oAutoDepartMessage);
                }
            else
                {
                if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
                    {
                    oLogger.log(AutoArriveDepartAnalyzer.class, "Stop/endpoint or gps info to be sent with the auto depart message is null.", RMLogger.DEBUG_CAT_ERROR);
                    }
                } 
            } 
        catch (Exception ee)
            {
            if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
                {
                String eeString = UsefulTools.getExceptionStackTrace(ee);
                oLogger.log(AutoArriveDepartAnalyzer.class, "Error sending autodepartmessage: " + eeString, RMLogger.DEBUG_CAT_ERROR);
                }
            } 
        }
    
    /**
     * Returns the ellipsoidal distance on WGS84 between the endpoint and the reading, converted
     * from meters to yards by 1.09361; stopStr is used only in the log. Any parse or calculation
     * failure returns 1000000, which radiusCheck compares like a real distance, so the endpoint
     * counts as outside any radius smaller than that.
     */
    private static double getDistanceInYards(String destLat, String destLongitude, String origLat, String origLongitude, String stopStr)
        {
        GeodeticCalculator geoCalculator = new GeodeticCalculator();
        Ellipsoid reference = Ellipsoid.WGS84;
        RMLogger oLogger = RMLogger.getInstance();
        
        try
            {
            if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_TARGET_DETAIL) != 0)
                oLogger.log(AutoArriveDepartAnalyzer.class, "Calculating distance between: " + destLat + "/" + destLongitude + " and " + 
                        origLat + "/" + origLongitude, RMLogger.DEBUG_CAT_TARGET_DETAIL);
            
            // Coordinates arrive as strings and are parsed with Double.parseDouble; a malformed
            // one throws and leads to the 1000000 fallback.
            double destLatDouble = Double.parseDouble(destLat );
            double destLongDouble = Double.parseDouble(destLongitude );
            GlobalCoordinates dest = new GlobalCoordinates(destLatDouble, destLongDouble);
        
            double origLatDouble = Double.parseDouble(origLat );
            double origLongDouble = Double.parseDouble(origLongitude );
            GlobalCoordinates origin = new GlobalCoordinates(origLatDouble, origLongDouble);
        
            GeodeticCurve geoCurve = geoCalculator.calculateGeodeticCurve(reference, dest, origin);
            
            if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_TARGET_DETAIL) != 0)
                {
                StringBuilder builder = new StringBuilder();
                builder.append("Distance calculated btw stop: ").append(stopStr).append(" w/ location: ").
                append(destLat).append("/").append(destLongitude).append(" and current location: ").
                append(origLat).append("/").append(origLongitude).append(" is ").append(geoCurve.getEllipsoidalDistance()).
                append(" meters; ").
                append(geoCurve.getEllipsoidalDistance() * 1.09361).append(" yards");
                oLogger.log(AutoArriveDepartAnalyzer.class, builder.toString(), RMLogger.DEBUG_CAT_TARGET_DETAIL);
                }
            
            return (geoCurve.getEllipsoidalDistance() * 1.09361);
            }
        catch (Exception ee)
            {
            if ((oLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
                {
                String errString = UsefulTools.getExceptionStackTrace(ee);
                oLogger.log(AutoArriveDepartAnalyzer.class, "Calculating distance In yards resulted in exception: " + errString, RMLogger.DEBUG_CAT_ERROR);
                }
            return 1000000;
            }
        }
    /**
     * Only sets the stop flag. The thread ends when the loop next checks it, after the current
     * take returns.
     */
    public void terminate()
        {
        m_killme = true;
        }
    }
