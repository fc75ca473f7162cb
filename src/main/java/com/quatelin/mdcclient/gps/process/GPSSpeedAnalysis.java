package com.quatelin.mdcclient.gps.process;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.GPSEventListener;
import com.quatelin.mdcclient.lib.utils.MathFunctions;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;

import java.util.Vector;

/**
 * GPSSpeedAnalysis compares GPS data to speed thresholds
 * 
 * 
 */
public class GPSSpeedAnalysis implements GPSEventListener {

	private GPSInfo m_oGPSInfo;
	private GPSManager m_theManager;
	private Vector<String> m_SpeedThresholds;
	private MainAnchorPoint m_AnchorPt;

	/**
	 * Initializes by holding reference to the anchor point
	 */
	public GPSSpeedAnalysis(MainAnchorPoint anchorPt) {
		m_AnchorPt = anchorPt;
	}

	/**
	 * Analyzes GPS data and compares with existing calculated speed
	 */
	public void handleGPSEvent(GPSEvent event) {

		double dDeltaDistance = 0;
		double dSpeed = 0;
		double deltaTime;

		m_theManager = event.getGPSManager();

		// we can't analyze until we have a few data points
		GPSInfo lastSent = m_theManager.getLastSentGPSInfo();
		m_oGPSInfo = event.getGPSInfo();
		if (lastSent == null)
			return;

		// initialize information
		m_SpeedThresholds = m_AnchorPt.getConfigData().getSpeedThresholds();
		if (m_SpeedThresholds == null || m_SpeedThresholds.size() < 1)
			return;

		int lowestThreshold = Integer.parseInt(m_SpeedThresholds.elementAt(0));

		// time elapsed since the last sent position
		deltaTime = m_oGPSInfo.getGPSPositionTime()
				- lastSent.getGPSPositionTime();
		// the fix just sent as a report gives no time to measure a speed over
		if (deltaTime <= 0)
			return;
		deltaTime = deltaTime / 3600000; // compensate to hours

		// determine the speed from positions if the GPS did not supply it
		if (m_oGPSInfo.isSpeedDeterminedbyGPS() == false) {
			// no speed from GPS; determine by prior location compared with
			// current location

			// Distance between two points in statute miles
			MathFunctions help = new MathFunctions();
			// do we have valid longitude and latitude values to compare?
			if (lastSent.getLatitude().indexOf(".") > 0 // -1 would be no
														// decimal point, rejects
														// values like "47"
					&& lastSent.getLongitude().indexOf(".") > 0
					&& m_oGPSInfo.getLatitude().indexOf(".") > 0
					&& m_oGPSInfo.getLongitude().indexOf(".") > 0) {
				dDeltaDistance = help.distance(
						Double.parseDouble(lastSent.getLatitude()),
						Double.parseDouble(lastSent.getLongitude()),
						Double.parseDouble(m_oGPSInfo.getLatitude()),
						Double.parseDouble(m_oGPSInfo.getLongitude()), 'M');

				// in MPH
				dSpeed = dDeltaDistance / deltaTime;
			}
		} else {
			dSpeed = Double.parseDouble(m_oGPSInfo.getSpeed());
		}

		// log data for speed info
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0L)
			RMLogger.getInstance().log(
					this,
					"\n\t\t deltaTime: " + deltaTime + " hr"
							+ "\n\t\t deltaDistance: " + dDeltaDistance
							+ " miles" + "\n\t\t dSpeed: " + dSpeed + " mph"
							+ "\n\t\t lowestThreshold: " + lowestThreshold
							+ " mph", RMLogger.DEBUG_CAT_GPS);

		// speed threshold ecceeded?
		if (dSpeed > lowestThreshold) {
			
			//make sure there's something on our threshold stack please
			String lastThresholdCrossed = m_theManager.getLastThresholdCrossed();
			if(("".equals(lastThresholdCrossed)))lastThresholdCrossed = "0";
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0L)
				RMLogger.getInstance().log(
					this,"initial check->: lastThresholdCrossed: "+lastThresholdCrossed,RMLogger.DEBUG_CAT_GPS);
			
			for (int i = 0; i < m_SpeedThresholds.size(); i++) {
				if (dSpeed > Double.parseDouble(m_SpeedThresholds.elementAt(i))) {

					
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0L)
						RMLogger.getInstance().log(this, "initial check->Crossed: "+m_SpeedThresholds.elementAt(i),RMLogger.DEBUG_CAT_GPS);
					
					//if we have a highest threshold greater than the top of stack push
					if(Double.parseDouble(m_SpeedThresholds.elementAt(i)) > Double.parseDouble(lastThresholdCrossed)){
						
						m_theManager.aboveThreshold(m_SpeedThresholds.elementAt(i));
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0L)
							RMLogger.getInstance()
								.log(this, "PUSH: thresholdCrossed: "+m_SpeedThresholds.elementAt(i),RMLogger.DEBUG_CAT_GPS);
					}
				
					//if we have a threshold that is less than the top of stack, pop....we've slowed down
					else if( Double.parseDouble(m_SpeedThresholds.elementAt(i)) < Double.parseDouble(lastThresholdCrossed)
							&& dSpeed <= Double.parseDouble(lastThresholdCrossed) ){
						m_theManager.belowThreshold();
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0L)
							RMLogger.getInstance()
								.log(this, "POP: below lastThreshold: "+m_theManager.getLastThresholdCrossed(),RMLogger.DEBUG_CAT_GPS);
					}
				}
			}
		} else {
			// we are below the lowest speed threshold check for idle
			if (lastSent.isIdle() == true) {
				// 1760 yards in a mile...
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
					RMLogger.getInstance().log(this, "lastSent isIdle",
							RMLogger.DEBUG_CAT_INFO);

				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
					RMLogger.getInstance().log(this, "dDeltaDistance *1760: " + (dDeltaDistance * 1760), RMLogger.DEBUG_CAT_FLOW);
				
				if ((dDeltaDistance * 1760) > 10) {
					m_theManager.resetIdleCount();
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
						RMLogger
								.getInstance()
								.log(
										this,
										"lastSent isIdle and dDeltaDistance > 10yards, reset Idle Count",
										RMLogger.DEBUG_CAT_INFO);

					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
						RMLogger.getInstance().log(this, "IDLE END Alert",
								RMLogger.DEBUG_CAT_FLOW);
				}

			// we are below the lowest speed threshold, and lastSent was not idle,
			// but the stack is not empty, which means when last checked we were still above
			// a threshold, so now we gotta pop.
			}else if(!m_theManager.isThresholdStackEmpty()){
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0L)
					RMLogger.getInstance()
						.log(this, "POP: below lastThreshold(stopped speeding): "+m_theManager.getLastThresholdCrossed(),RMLogger.DEBUG_CAT_GPS);
			
				m_theManager.belowThreshold();
			}
		}
	}
}
