/*
 * A worker thread takes GPS hits from the TargetsManager queue and, for each hit, walks a snapshot
 * of the active targets. For each target it updates the distance and the entry/exit status flags.
 * run waits on this object's monitor until a hit is queued or terminate sets the kill flag, then
 * passes the hit to analyze. analyze parses the position and calls handleInRange or
 * handleOutOfRange for each target. Those two methods step a two-hit state machine and call fire
 * on a confirmed change; fire hands the event's commands to the peripheral manager and may queue a
 * server message. m_TargetsLock guards the target array and the closest-target reference, which
 * setter threads share with the worker.
 */
package com.quatelin.mdcclient.targets;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.objects.CommandDO;
import com.quatelin.mdcclient.lib.objects.TargetDO;
import com.quatelin.mdcclient.lib.utils.MathFunctions;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.messages.PeripheralStatusMessage;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.PeripheralStatusInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checks each GPS hit queued by the TargetsManager against the active targets. A target counts as
 * entered after two hits in a row inside its radius and as exited after two hits in a row outside
 * it. On a real entry or exit the target's commands for that event go to the peripheral manager,
 * and the server is told when a command asks for it. A target whose fire count is used up is
 * marked as fired and is skipped from then on. The closest target is tracked as hits come in.
 */
public class TargetsGPSAnalyzer extends Thread
{
	private static final long LOG_TARGET_ANALYSIS = RMLogger.DEBUG_CAT_TARGET_ANALYSIS;
	private static final long LOG_TARGET_DETAIL = RMLogger.DEBUG_CAT_TARGET_DETAIL;

	private final MainAnchorPoint m_AnchorPt;
	private final TargetsManager m_TargetsMgr;
	private final RMLogger m_Logger;
	/**
	 * Guards m_ActiveTargets and m_ClosestTarget. The array is swapped whole and never changed in
	 * place, so analyze can loop over a snapshot outside the lock.
	 */
	private final Object m_TargetsLock = new Object();
	/**
	 * Starts empty, so hits analyzed before any setter call touch no target.
	 */
	private TargetDO[] m_ActiveTargets = new TargetDO[0];
	private TargetDO m_ClosestTarget = null;
	/**
	 * Volatile so the worker sees the write from terminate without taking a lock.
	 */
	private volatile boolean m_Kill = false;

	public TargetsGPSAnalyzer(MainAnchorPoint anchor, TargetsManager manager)
	{
		super();
		m_AnchorPt = anchor;
		m_TargetsMgr = manager;
		m_Logger = RMLogger.getInstance();
		setName(getClass().getSimpleName());
	}

	public void setActiveTargets(HashMap<String, TargetDO> targets)
	{
		synchronized (m_TargetsLock)
		{
			// Copies the map's values into a new array, so later changes to the map do not reach
			// the analyzer. The closest target is cleared because it may no longer be active.
			m_ActiveTargets = targets.values().toArray(new TargetDO[targets.size()]);
			m_ClosestTarget = null;
		}
		log(LOG_TARGET_ANALYSIS, "Active targets set: " + m_ActiveTargets.length);
	}

	public void setActiveTargets(TargetDO[] targets)
	{
		// Null entries are dropped so analyze can use each element without checks, e.g. [A, null,
		// B] is stored as [A, B].
		ArrayList<TargetDO> kept = new ArrayList<TargetDO>();
		for (TargetDO target : targets)
		{
			if (target != null)
			{
				kept.add(target);
			}
		}
		synchronized (m_TargetsLock)
		{
			m_ActiveTargets = kept.toArray(new TargetDO[kept.size()]);
			m_ClosestTarget = null;
		}
		log(LOG_TARGET_ANALYSIS, "Active targets set: " + kept.size());
	}

	/**
	 * Forgets the closest target, so the next hit picks it afresh.
	 */
	public void resetClosestTarget()
	{
		synchronized (m_TargetsLock)
		{
			if (m_ClosestTarget != null)
			{
				// The forgotten target's distance is set to Double.MAX_VALUE, so its last distance
				// is not left on it.
				m_ClosestTarget.setDistFromDriver(Double.MAX_VALUE);
			}
			m_ClosestTarget = null;
		}
		log(LOG_TARGET_ANALYSIS, "Closest target reset.");
	}

	public void terminate()
	{
		m_Kill = true;
		// notifyAll needs this monitor; it wakes the wait in run, so shutdown does not wait out
		// the one-second timeout.
		synchronized (this)
		{
			notifyAll();
		}
	}

	@Override
	public void run()
	{
		log(LOG_TARGET_ANALYSIS, "Target analyzer started.");
		while (!m_Kill)
		{
			try
			{
				// The queue is only read once a hit is known to be there, so terminate() can end
				// the wait.
				synchronized (this)
				{
					while (!m_Kill && m_TargetsMgr.isGPSQueueEmpty())
					{
						// The timed wait re-checks the queue every second, so a newly queued hit
						// is picked up within about a second even if no notify arrives.
						wait(1000);
					}
				}
				if (m_Kill)
				{
					break;
				}
				// May still return null; the hit is then skipped and the loop waits again.
				GPSInfo gps = m_TargetsMgr.dequeueUnanalyzedGPS();
				if (gps != null)
				{
					analyze(gps);
				}
			}
			catch (InterruptedException ie)
			{
				// An interrupt does not stop the thread; the loop goes on unless the kill flag is
				// set.
				log(LOG_TARGET_ANALYSIS, "Target analyzer interrupted.");
			}
			catch (Exception e)
			{
				// Any other failure is logged and the loop moves to the next hit, so one bad hit
				// does not end the thread.
				m_Logger.e(this, "Error analyzing targets:\n" + UsefulTools.getExceptionStackTrace(e));
			}
		}
		log(LOG_TARGET_ANALYSIS, "Target analyzer stopped.");
	}

	private void analyze(GPSInfo gps)
	{
		double lat;
		double lon;
		try
		{
			// A null or unparsable coordinate throws here, and the hit is dropped without changing
			// any target status.
			lat = Double.parseDouble(gps.getLatitude());
			lon = Double.parseDouble(gps.getLongitude());
		}
		catch (Exception e)
		{
			log(LOG_TARGET_DETAIL, "GPS hit without a usable position: " + gps.toString());
			return;
		}

		TargetDO[] targets;
		synchronized (m_TargetsLock)
		{
			// Takes a snapshot; if setActiveTargets swaps the array during this pass, the old
			// targets are still used for this hit.
			targets = m_ActiveTargets;
			// The closest target is chosen again from nothing on every hit.
			m_ClosestTarget = null;
		}
		boolean metric = m_AnchorPt.getConfigData().isMetric();
		GPSManager gpsMgr = GPSManager.getInstance(m_AnchorPt);

		for (TargetDO target : targets)
		{
			// A fired target gets no distance update and no status change.
			if (target.isAlreadyFired())
			{
				continue;
			}
			boolean inRange;
			try
			{
				inRange = MathFunctions.isTargetInRange(lat, lon, Double.parseDouble(target.getLAT()),
						Double.parseDouble(target.getLON()), Double.parseDouble(target.getRadius()), metric);
			}
			catch (Exception e)
			{
				log(LOG_TARGET_DETAIL, "Target " + target.getName() + " has no usable position or radius.");
				continue;
			}

			// A negative distance counts as unknown: the target's distance and the closest choice
			// stay as they were, but the range check above still decides entry or exit.
			double distance = gpsMgr.getDistanceInYards(gps.getLatitude(), gps.getLongitude(), target.getLAT(), target.getLON());
			if (distance >= 0)
			{
				target.setDistFromDriver(distance);
				synchronized (m_TargetsLock)
				{
					// Strict less-than keeps the first target in array order on a tie, e.g.
					// distances 120, 80, 80 make the second target closest.
					if (m_ClosestTarget == null || distance < m_ClosestTarget.getDistFromDriver().doubleValue())
					{
						m_ClosestTarget = target;
					}
				}
			}
			log(LOG_TARGET_DETAIL, "Target " + target.getName() + (inRange ? " in range" : " out of range")
					+ ", " + distance + " yd, status " + target.getStatusFlags());

			if (inRange)
			{
				handleInRange(target, gps, targets);
			}
			else
			{
				handleOutOfRange(target, gps, targets);
			}
		}

		TargetDO closest;
		synchronized (m_TargetsLock)
		{
			closest = m_ClosestTarget;
		}
		if (closest != null)
		{
			log(LOG_TARGET_DETAIL, "Closest target: " + closest.getName() + " at " + closest.getDistFromDriver() + " yd");
		}
	}

	private void handleInRange(TargetDO target, GPSInfo gps, TargetDO[] targets)
	{
		// Trace from outside: the first hit inside sets ENTERED and returns. The second hit sets
		// REALLY_ENTERED, adds a detection and fires the entry. Later hits inside do nothing
		// unless an exit is pending.
		if (target.isReallyEntered())
		{
			if (target.isExited())
			{
				// Back inside before the exit was confirmed: still inside.
				target.clearStatus();
				// clearStatus drops the pending EXITED flag; both entry flags are then set again.
				target.setStatusFlags(TargetDO.TARGET_STATUS_ENTERED | TargetDO.TARGET_STATUS_REALLY_ENTERED);
			}
			return;
		}
		if (!target.isEntered())
		{
			target.setStatusFlags(TargetDO.TARGET_STATUS_ENTERED);
			return;
		}
		target.setStatusFlags(TargetDO.TARGET_STATUS_REALLY_ENTERED);
		target.incrementDectionCount();
		log(LOG_TARGET_ANALYSIS, "Entered target " + target.getName() + " (detection " + target.getNumDected() + ")");
		fire(target, gps, targets, true);
	}

	private void handleOutOfRange(TargetDO target, GPSInfo gps, TargetDO[] targets)
	{
		// Trace after a real entry: the first hit outside sets EXITED. The second sets
		// REALLY_EXITED and fires the exit.
		if (!target.isReallyEntered())
		{
			if (target.isEntered())
			{
				// A single hit inside does not count as an entry.
				target.clearStatus();
			}
			return;
		}
		if (!target.isExited())
		{
			target.setStatusFlags(TargetDO.TARGET_STATUS_EXITED);
			return;
		}
		target.setStatusFlags(TargetDO.TARGET_STATUS_REALLY_EXITED);
		log(LOG_TARGET_ANALYSIS, "Exited target " + target.getName());
		fire(target, gps, targets, false);

		// A fire count of 0 never marks the target as fired. With a count of 2, the second
		// confirmed exit, at 2 detections, marks it fired. Otherwise the status is cleared, so the
		// next entry again needs two hits inside.
		if (target.getNumFire() > 0 && target.getNumDected() >= target.getNumFire())
		{
			target.setTargetFired();
			log(LOG_TARGET_ANALYSIS, "Target " + target.getName() + " fired " + target.getNumDected() + " time(s); it is done.");
		}
		else
		{
			target.clearStatus();
		}
	}

	/**
	 * Runs the target's commands for an entry or an exit and notifies the server where asked.
	 */
	private void fire(TargetDO target, GPSInfo gps, TargetDO[] targets, boolean entry)
	{
		CommandDO[] commands = target.getCommands();
		// Without commands, nothing runs and the server is not notified either.
		if (commands == null)
		{
			return;
		}
		ArrayList<CommandDO> toRun = new ArrayList<CommandDO>();
		boolean notifyServer = false;
		for (CommandDO command : commands)
		{
			if (command == null)
			{
				continue;
			}
			// Each non-null command gets this hit attached, including commands not run for this
			// event.
			command.setGPSInfo(gps);
			if (entry ? command.doCommandOnEntry() : command.doCommandOnExit())
			{
				toRun.add(command);
			}
			if (entry ? command.doNotifyServerOnEntry() : command.doNotifyServerOnExit())
			{
				notifyServer = true;
			}
		}

		if (!toRun.isEmpty())
		{
			CommandDO[] grouped = null;
			// Grouping is only tried for two or more commands; a null result falls back to running
			// the list in order.
			if (toRun.size() > 1)
			{
				grouped = m_AnchorPt.getPeripheralMgr().groupCommandsTogether(targets, target, toRun.toArray(), 0);
			}
			if (grouped != null)
			{
				for (CommandDO command : grouped)
				{
					m_AnchorPt.getPeripheralMgr().executeCmdAssociatedWithTarget(command);
				}
			}
			else
			{
				for (CommandDO command : toRun)
				{
					m_AnchorPt.getPeripheralMgr().executeCmdAssociatedWithTarget(command);
				}
			}
			log(LOG_TARGET_ANALYSIS, toRun.size() + " command(s) run for " + (entry ? "entry into " : "exit from ") + target.getName());
		}

		if (notifyServer)
		{
			notifyServer(target, gps, entry);
		}
	}

	private void notifyServer(TargetDO target, GPSInfo gps, boolean entry)
	{
		try
		{
			int event = entry ? TargetDO.PCTL_ACTION_EVENT__ENTERED_TARGET : TargetDO.PCTL_ACTION_EVENT__EXITED_TARGET;
			PeripheralStatusInfo status = new PeripheralStatusInfo(m_AnchorPt, target.getName(), event,
					PeripheralStatusInfo.PSTA_RC_C_NOTIFICATION, "", target.getNumDected());
			HeaderInfo header = new HeaderInfo(m_AnchorPt.getConfigData().getDeviceID(), MessageFormatter.PERISTATMSG,
					MessageFormatter.getNextMessageTag(), true);
			PeripheralStatusMessage msg = new PeripheralStatusMessage(m_AnchorPt, header,
					m_AnchorPt.getEventTimeInfo(), gps, status);
			// A refused enqueue is only logged as a warning; the message is not retried.
			if (!m_AnchorPt.getOutboundMsgMgr().enqueueOutboundMsg(msg))
			{
				m_Logger.w(this, "Could not queue the target notification for " + target.getName());
			}
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not notify the server of target " + target.getName() + ":\n" + UsefulTools.getExceptionStackTrace(e));
		}
	}

	private void log(long category, String text)
	{
		// The message is written only when its category bit is set in the logger's flags.
		if ((m_Logger.getLogFlags() & category) != 0)
		{
			m_Logger.log(this, text, category);
		}
	}
}
