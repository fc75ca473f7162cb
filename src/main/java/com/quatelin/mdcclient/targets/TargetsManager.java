/*
 * Keeps a name-keyed map of targets and a bounded queue of GPS fixes that feed a
 * TargetsGPSAnalyzer thread. Callers push fixes through enqueueGPSInfo. It creates and starts the
 * analyzer on first use and wakes anything waiting on the analyzer's monitor. The analyzer side
 * pulls fixes with dequeueUnanalyzedGPS, which blocks until one exists. Each add or remove hands
 * the map to the analyzer through setActiveTargets. syncTargetsAndRun links each target to its
 * manifest unit of work and records the last fixed-route stop on its run.
 */
package com.quatelin.mdcclient.targets;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.Run;
import com.quatelin.mdcclient.lib.objects.TargetDO;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TargetsManager {
	/**
	 * Live map from target name to target; the same instance is returned by getAllTargets and
	 * passed to setActiveTargets.
	 */
	private HashMap<String, TargetDO> m_Targets;
	private BlockingQueue<GPSInfo> m_GPSInfoQueue;
        private TargetsGPSAnalyzer m_TargetsGPSAnalyzer;
	private MainAnchorPoint m_AnchorPt;
	private RMLogger m_RMLogger;
	
	/**
	 * The queue is built with this capacity, but enqueueGPSInfo trims it once it holds 10, so that
	 * method never fills it.
	 */
	private final int NUM_GPSINFO_SAVED = 20;
	/**
	 * Stops startTargetsGPSAnalyzerThread from building a second analyzer while one is running.
	 */
	private boolean m_AnalyzerStarted = false;
	
	public TargetsManager(MainAnchorPoint oAnchorPt) {
		m_AnchorPt = oAnchorPt;
		m_Targets = new HashMap<String, TargetDO>();
		m_GPSInfoQueue = new LinkedBlockingQueue<GPSInfo> (NUM_GPSINFO_SAVED);
		m_RMLogger = RMLogger.getInstance();
	}
	
	public void addTarget(String sTargetName, TargetDO oTarget) {
		// Each log call is gated by its category bit, so the message string is only built when
		// that category is enabled.
		if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
			m_RMLogger.log(this, "Adding target: " + oTarget.toString(), RMLogger.DEBUG_CAT_INFO);
		if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			if (oTarget.getCommands() != null && oTarget.getCommands().length > 0) {
				m_RMLogger.log(this, "Total # commands assoc. with target: " + oTarget.getName() + " are: " + oTarget.getCommands().length, RMLogger.DEBUG_CAT_FLOW);
				for (int i = 0; i < oTarget.getCommands().length; ++i) 
					m_RMLogger.log(this, "Command " + i + " with target: " + oTarget.getName() + " is " + oTarget.getCommands()[i].toString(), RMLogger.DEBUG_CAT_FLOW);
			}
			else
				m_RMLogger.log(this, "There are no commands assoc. with " + oTarget.getName(), RMLogger.DEBUG_CAT_INFO);
		}
		// A second put with the same name replaces the earlier target, so the count does not grow.
		m_Targets.put(sTargetName, oTarget);
		if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "Making number of total targets: " + m_Targets.size(), RMLogger.DEBUG_CAT_FLOW);
		}
		// The analyzer field starts out null, so it must have been created by
		// startTargetsGPSAnalyzerThread or enqueueGPSInfo before targets are added or removed.
		m_TargetsGPSAnalyzer.setActiveTargets(m_Targets);
	}
	
	public void removeTarget(String sTargetName) {
		if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
			m_RMLogger.log(this, "Removing target: " + sTargetName, RMLogger.DEBUG_CAT_INFO);
		// Removing an unknown name leaves the map unchanged, but the analyzer is still refreshed.
		m_Targets.remove(sTargetName);
		if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			m_RMLogger.log(this, "Making number of total targets: " + m_Targets.size(), RMLogger.DEBUG_CAT_FLOW);
		m_TargetsGPSAnalyzer.setActiveTargets(m_Targets);
	}
	
	public void removeAllTargets() {
		if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
			m_RMLogger.log(this, "Clearing all targets.", RMLogger.DEBUG_CAT_INFO);
		
		removeAllButRunGarageTargets();
	}
	
	/**
	 * removes all targets except the garage and run targets
	 */
	private void removeAllButRunGarageTargets() {
		// Only keys starting with an uppercase G or R survive. For example, "G1" and "R7" stay
		// while "T3" and "g2" are dropped.
		ArrayList<TargetDO> NotDeletedTargets = new ArrayList<TargetDO>();
		// get those run or garage targets and separate them out so they don't get deleted in the cleanup
		for(Map.Entry<String, TargetDO> entry : m_Targets.entrySet()) {
			System.out.println( entry.getKey() + "/" + entry.getValue() );
			String targetname = entry.getKey();
			if (targetname.startsWith("G") || targetname.startsWith("R")) // Garage Target or Run Target
				NotDeletedTargets.add(entry.getValue());
		}
		if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
			m_RMLogger.log(this, "There are " + NotDeletedTargets.size() + " that are not removed from with the 'clearAll' command.", RMLogger.DEBUG_CAT_INFO);
		//clear them all
		m_Targets.clear();
		
		// then put just those targets that should be persisted back
		
		for (TargetDO oTarget : NotDeletedTargets) {
			// Each survivor goes back in under its getName() value rather than its old map key. It
			// goes through addTarget, so the analyzer is refreshed once per survivor and again
			// after the loop.
			addTarget(oTarget.getName(), oTarget);
		}		
		if (NotDeletedTargets.size() > 0 && (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
			m_RMLogger.log(this, "After clearing all trip targets, there are " + m_Targets.size() + " left.", RMLogger.DEBUG_CAT_INFO);
		// reset the active targets for the analyzer
		m_TargetsGPSAnalyzer.setActiveTargets(m_Targets);
	}
	
	public TargetDO getTarget(String sTargetName) {
		if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			m_RMLogger.log(this, "Getting target: " + String.valueOf(m_Targets.get(sTargetName)), RMLogger.DEBUG_CAT_FLOW);
		// Returns null for an unknown name.
		return m_Targets.get(sTargetName);
	}
	
	public int targetsSize() {
		return m_Targets.size();
	}
	
	public synchronized  void enqueueGPSInfo(GPSInfo oGPSInfo) {
		if (oGPSInfo == null) {
			if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY) != 0)
				m_RMLogger.log(this, "oGPSInfo is null; shouldn't enqueue for Targets analyzing.", RMLogger.DEBUG_CAT_DEV_ONLY);
			return;
		}
		if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_THREAD_TIMING) != 0)
			m_RMLogger.log(this, "GPSInfo queued for target analysis: " + oGPSInfo.toString() + " at time: " + getFormattedTime(System.currentTimeMillis()) + " current queue size: " + m_GPSInfoQueue.size(), RMLogger.DEBUG_CAT_THREAD_TIMING);
		// add throws IllegalStateException on a full queue. The trim below keeps the size under 10
		// after every call, well inside the capacity of 20.
		m_GPSInfoQueue.add(oGPSInfo);
		// Example: with nine fixes waiting, this add makes ten. The oldest fix is kept and the
		// other nine, including the one just added, are discarded, leaving one in the queue.
		if (m_GPSInfoQueue.size() >= 10) {
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_MEMORY) != 0) {
				String recordedGPSCPUinfo = RMLogger.captureTOPoutput();
				m_RMLogger.log(this, "CPU - memory usage when rmwagent slow down is detected is recorded in: " + recordedGPSCPUinfo, RMLogger.DEBUG_CAT_MEMORY);
			}
			// don't clear it completely out; keep the head GPSInfo so a thread waiting
			// on the queue still gets one after the clear
			GPSInfo oOldGPSinfo = m_GPSInfoQueue.poll();
			m_GPSInfoQueue.clear();
			if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
				m_RMLogger.log(this, "GPSInfoQueue size got >= 10; clearing it because these GPS hits are too old to be analyzed- the size now is: " + m_GPSInfoQueue.size(), RMLogger.DEBUG_CAT_WARN);

			m_GPSInfoQueue.add(oOldGPSinfo);
		}
		if (m_TargetsGPSAnalyzer == null) {
			try {
				if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					m_RMLogger.log(this, "m_AnalyzerStarted == null; starting the thread.", RMLogger.DEBUG_CAT_FLOW);
                                // Resetting the flag makes startTargetsGPSAnalyzerThread build a
                                // new analyzer instead of returning the null field.
                                m_AnalyzerStarted = false;
				startTargetsGPSAnalyzerThread();
			} catch (Exception e) {
				// A startup failure is logged and not rethrown, so the fix stays queued.
				if ( (4L & m_RMLogger.getLogFlags()) != 0)
					m_RMLogger.log(this, "Exception occured in enqueuing GPSInfo", RMLogger.DEBUG_CAT_MSG_INCOMING);
			}
		}
		
		// notifyAll requires holding the analyzer's own monitor, otherwise it throws
		// IllegalMonitorStateException. This wakes every thread waiting on that object.
		synchronized (m_TargetsGPSAnalyzer) {
			m_TargetsGPSAnalyzer.notifyAll();
		}
	}

	public TargetsGPSAnalyzer startTargetsGPSAnalyzerThread() throws Exception {
		// A later call while the flag is set returns the existing analyzer without starting
		// another thread.
		if (!m_AnalyzerStarted) {
			m_TargetsGPSAnalyzer = new TargetsGPSAnalyzer(m_AnchorPt, this);
			m_TargetsGPSAnalyzer.start();
			m_AnalyzerStarted = true;
		}
		return m_TargetsGPSAnalyzer;
	}
	
	public void stopTargetsGPSAnyzerThread()  throws Exception {
		if (m_TargetsGPSAnalyzer != null)
			m_TargetsGPSAnalyzer.terminate();
		// The field still points at the terminated analyzer, so enqueueGPSInfo will not restart
		// it. Only a direct call to startTargetsGPSAnalyzerThread builds a new one.
		m_AnalyzerStarted = false;
	}
	
	public boolean isGPSQueueEmpty() {
		return m_GPSInfoQueue.isEmpty();
	}
	
	/**
	 * Synchronized on this manager like enqueueGPSInfo, so it waits out a trim in progress rather
	 * than reading the size mid-trim.
	 */
	public synchronized int getGPSInfoQueueSize() {
		return m_GPSInfoQueue.size();
	}
	
	public GPSInfo dequeueUnanalyzedGPS() {
		GPSInfo oGPSInf = null; 
		try {
			// Blocks until a fix is available. On interruption the method logs and returns null,
			// with the thread's interrupt flag left cleared, so callers must handle null.
			oGPSInf = m_GPSInfoQueue.take();
			return oGPSInf;
		} catch (InterruptedException e) {
			if ( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
				m_RMLogger.log(this, "InterruptedException occured in dequeuing from unanalyzed GPS queue: " + e.toString(), RMLogger.DEBUG_CAT_MSG_INCOMING);
		}
		return oGPSInf;
	}
        
        public void clearUnanalyzedGPSQueue() {
            // Drops every waiting fix. A consumer blocked in take keeps waiting for the next
            // enqueue.
            m_GPSInfoQueue.clear();
        }
	/**
	 * formats a time given in milliseconds
	 * 
	 * @param milliSeconds
	 *            milliseconds
	 * @return the time formatted as HH:mm:ss:SSS
	 */
	private String getFormattedTime(long milliSeconds) {
		java.util.Date date= new java.util.Date(milliSeconds);
	     // Uses the default time zone; a time 123 ms past 14:05:09 prints as 14:05:09:123.
	     DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");
		return formatter.format(date);
	}
	
	public HashMap<String, TargetDO> getAllTargets() {
		// Returns the live map, not a copy, so callers that change it skip the analyzer refresh
		// done by addTarget and removeTarget.
		return m_Targets;
	}
        
    public void syncTargetsAndRun() {
            // Filled only in the non-empty branch, in map iteration order. It stays an empty array
            // when there are no targets.
            TargetDO[]targetList = new TargetDO[m_Targets.size()];
            MUW_RecordManager muwRecMgr;
            TargetDO oTarget;
            ManifestUnitOfWorkDO muw, muw_lastStop = null;
            String[]firstToken;
            int counter=0;

            m_RMLogger.f(this, "Syncing targets with Manifest...");

            
            TargetDO [] arrTarget = new TargetDO[m_Targets.size()];
    	   // Works on a snapshot of the values instead of iterating the map itself.
    	   arrTarget = m_Targets.values().toArray(arrTarget); 

            // With no targets, the last stop becomes the first active endpoint, in manifest order,
            // whose unit of work is a fixed-route stop or trip.
            if(arrTarget.length <=0)//if there are no targets, use the first fixed route endpoint
            {
                Iterator <Object>endpoints;
                Vector<Object> v = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
                endpoints =  v.iterator();
                while(endpoints.hasNext())
                {
                    AddressDO address = (AddressDO)endpoints.next();
                    muw = MUW_RecordManager.getInstance().getMUW(address.getMUWkey());
                    if(muw.isFixedRouteStopOrTrip()) {
                        muw_lastStop = muw;
                        break;
                    }
                }
                
                
            }
            
            else
                for (TargetDO target : arrTarget) {

                    oTarget = target;
                    // Example: a target named "1042-B" yields "1042"; a name with no hyphen is
                    // used whole.
                    firstToken = oTarget.getName().split("-"); //we just want the targetID, the part before the first "-"

                    muwRecMgr = MUW_RecordManager.getInstance();
                    muw = muwRecMgr.getMuwFromTargetName(firstToken[0]);

                    m_RMLogger.f(this, "Found a match for target ID: " + oTarget.getName() + " and muw: " + muw.getAddressTwoDO().getCommonName());
                    oTarget.setMUWID(muw.getId());
                    oTarget.setMUWKey(muw.getMUWKey());
                    // HashMap order is unspecified, so with several fixed-route targets, whichever
                    // comes last in iteration becomes the last stop.
                    if(muw.isFixedRouteStopOrTrip())
                        muw_lastStop = muw;
                    targetList[counter++] = oTarget;
                }
            // Uses the array overload here, whereas the other methods pass the map.
            m_TargetsGPSAnalyzer.setActiveTargets(targetList);
            if (muw_lastStop != null) {
                // The run is looked up by the last stop's run ID; a missing run only skips setting
                // the name.
                Run run = MUW_RecordManager.getInstance().getListOfRuns().get(muw_lastStop.getRunId());

                RMLogger.getInstance().f(this, "the last stop is: " + muw_lastStop.getAddressTwoDO().getCommonName()
                        + " and the run id is: " + muw_lastStop.getRunId());
                if (run != null)
                    run.setLastStopName(muw_lastStop.getAddressTwoDO().getCommonName());
                muw_lastStop.getAddressTwoDO().getRouteName();
            }
    }

}
