/*
 * Listens for GPS events and tells its observers when the current position lies within the set
 * radius of either of the unit of work's two addresses. Each event is kept so observers can read
 * it through getLastGPSEvent. setMUW swaps the unit of work that later events are checked against.
 * A coordinate or radius that cannot be parsed as a number is logged and not thrown.
 */
package com.quatelin.mdcclient.gps.process;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.GPSEventListener;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.MathFunctions;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.util.Observable;

/**
 * Compares current GPS reading against current unit of work information
 */
public class GPSTargetCheckAnalysis extends Observable implements GPSEventListener
{
	private ManifestUnitOfWorkDO m_MUW;
	private GPSEvent m_LastGPSEvent;
	
	public GPSTargetCheckAnalysis(ManifestUnitOfWorkDO muw)
	{
		m_MUW = muw;
	}
	
	public GPSEvent getLastGPSEvent()
	{
		return m_LastGPSEvent;
	}
	
	public void handleGPSEvent(GPSEvent event)
	{
		try
		{ 
			// Stored before any check, so it is set even when the check is skipped or fails.
			m_LastGPSEvent = event;
			
			// If either radius is null, neither address is tested.
			if(m_MUW.getAddressOneDO().getRadius()==null||m_MUW.getAddressTwoDO().getRadius()==null){
				RMLogger.getInstance().ta(this,"radius is null; range targeting disabled");
			}
			else if((MathFunctions.isTargetInRange(
				Double.parseDouble(event.getGPSInfo().getLatitude()),
				Double.parseDouble(event.getGPSInfo().getLongitude()),
				Double.parseDouble(m_MUW.getAddressTwoDO().getLatitude()),
				Double.parseDouble(m_MUW.getAddressTwoDO().getLongitude()),
				Double.parseDouble(m_MUW.getAddressTwoDO().getRadius()),
				MainAnchorPoint.getAnchor().getConfigData().isMetric()))
					|| 
			   (MathFunctions.isTargetInRange(
				Double.parseDouble(event.getGPSInfo().getLatitude()),
				Double.parseDouble(event.getGPSInfo().getLongitude()),
				Double.parseDouble(m_MUW.getAddressOneDO().getLatitude()),
				Double.parseDouble(m_MUW.getAddressOneDO().getLongitude()),
				Double.parseDouble(m_MUW.getAddressOneDO().getRadius()),
				MainAnchorPoint.getAnchor().getConfigData().isMetric())))
					{
						// Observable ignores notifyObservers unless setChanged was called first.
						setChanged();
						notifyObservers();
					}
		}
		catch(NumberFormatException nfe)
		{
			RMLogger.getInstance().e(this,"Could not parse a portion of the GPSEvent as a double\n"+UsefulTools.getExceptionStackTrace(nfe));
		}
	}
	
	public void setMUW(ManifestUnitOfWorkDO muw){ m_MUW = muw; }
}
