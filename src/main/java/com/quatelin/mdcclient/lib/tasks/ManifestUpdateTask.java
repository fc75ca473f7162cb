package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.interfaces.MUWChangeListener;
import com.quatelin.mdcclient.lib.interfaces.NotifyOthers;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.ManifestPane;
import com.quatelin.mdcclient.ui.components.containers.panes.WhatsNextPane;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.util.Date;
import java.util.Vector;

/**
 * Shows progress while manifest records arrive and finishes setup once they stop changing.
 */
public class ManifestUpdateTask extends AndroidTaskImpl implements MUWChangeListener {
	/** Maximum time in ms since the previous record change for an update to start the task. */
	public static final long SHOW_DIALOG_THRESHOLD = 3 * 1000;
	/** Time in ms without record changes after which the task finishes. */
	public static final long DISMISS_DIALOG_THRESHOLD = 5 * 1000;
	/**
	 * SELF is only assigned in recreateInstance(). isUpdating() and isFinished() dereference it,
	 * so recreateInstance() must have run first.
	 */
	private static ManifestUpdateTask SELF;
	private static boolean m_DoesInstanceExist = false;
	/**
	 * This is static and shared by every instance. A value of 0 means the total is unknown, and
	 * the progress title then leaves out the "/total".
	 */
	private static int m_manifestSize = 0;
	private Date m_LastRecordChangeTime = new Date();
	private boolean m_isRunning = false;
	private boolean isFinished = false;
	private boolean manifestIsDone = false;

	public ManifestUpdateTask() {
		super("Updating Manifest", true);
		// Every instance registers itself as a listener, which is why recreateInstance() only ever
		// creates one.
		MUW_RecordManager.getInstance().registerChangeListener(this);
	}

	public static void recreateInstance() {
		// Need to do this here so that we don't create extra instances every time the manifest changes.
		if (!m_DoesInstanceExist) {
			ManifestUpdateTask.SELF = new ManifestUpdateTask();
			// This flag is never reset, so at most one instance is ever created this way.
			m_DoesInstanceExist = true;
		}
	}

	/**
	 * Is an update thread already in the middle of doing its thing?
	 * @return true while the update task is running
	 */
	public static boolean isUpdating() {
		return ManifestUpdateTask.SELF.m_isRunning;
	}

	/**
	 * Has the update task finished?
	 * @return true once the task has finished
	 */
	public static boolean isFinished() {
		return ManifestUpdateTask.SELF.isFinished;
	}


	@Override
	public void execute() throws Exception {
		m_isRunning = true;

		long delta = new Date().getTime() - m_LastRecordChangeTime.getTime();

		// Each record change resets m_LastRecordChangeTime and extends the wait. The loop also
		// ends early once manifestIsDone is set.
		while ((delta < DISMISS_DIALOG_THRESHOLD) && !manifestIsDone) {
			delta = new Date().getTime() - m_LastRecordChangeTime.getTime();
			Thread.yield();
		}

		m_isRunning = false;
	}

	@Override
	public synchronized void onMUWStoreChanged(Vector<AddressDO> active,
			Vector<AddressDO> history) {

		int size = 0;
		Date now = new Date();

		long delta = now.getTime() - m_LastRecordChangeTime.getTime();

		// The delta is taken before the timestamp moves, so it measures the gap since the previous
		// change.
		m_LastRecordChangeTime = now;

		size = active.size();

		final boolean isVisRestricted = MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isVisibleManifestRestricted();
		if ( isVisRestricted ) {
			// When visibility is restricted, the visible maximum replaces the active count, both
			// in the title and in the done check.
			size = MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().getMaxNumManifestItemsVisible();
		}

		final String sizeString = String.valueOf(size);
		// For example, size 12 with m_manifestSize 40 gives " - Size : 12/40". With m_manifestSize
		// 0 it gives " - Size : 12".
		final String manifestRatioString = " - Size : " + sizeString + ((m_manifestSize > 0) ? "/" + m_manifestSize : "");
		manifestIsDone = (size == m_manifestSize);

		// Android views may only be touched on the UI thread, and this listener can be called from
		// another thread.
		LWUITActivity.currentActivity.runOnUiThread(
	    		new Runnable(){ public void run() { m_ProgressDialog.setTitle( m_Title + manifestRatioString ); } }
	    	);

		// A run starts only if changes arrive within 3000 ms of each other, no run is active, and
		// the current display is a ManifestPane or a WhatsNextPane.
		if ((delta <= SHOW_DIALOG_THRESHOLD) && !m_isRunning) {
			if (UIController.getInstance().getCurrentDisplay() instanceof ManifestPane) {
				m_isRunning = true;
				new Thread(this).start();
			}
			if (UIController.getInstance().getCurrentDisplay() instanceof WhatsNextPane) {
					m_isRunning = true;
					new Thread(this).start();
			}
		}

	}

	@Override
    public void onFinished() {
		super.onFinished();

		this.isFinished = true;

		if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled()) {
			int notificationFlags = 0;
			notificationFlags |= NotifyOthers.INIT_HHV;
			notificationFlags |= NotifyOthers.RMPAY;
			MainAnchorPoint.getAnchor().notifyDemandRmpay(notificationFlags);
		}
		
		// Failures starting the GPS recorder or selecting the first row are only logged. Target
		// sync and the final notify still run.
		try{
			GPSManager.getInstance(MainAnchorPoint.getAnchor()).startGPSRecorder();
		}catch (Exception e){
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L) {
				RMLogger.getInstance().log(this, "Caught Exception trying to start GPS recorder:\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_WARN);
			}
		}

		try {
			ManifestTable.ManifestList manifestList = ManifestTable
			.getInstance().getManifestList();
			synchronized (manifestList) {
			    // explicitly select the first entry of a non-empty list
				if ( manifestList == null ) {
				} else if ( manifestList.size() < 1 ) {
				} else {
					manifestList.setSelectedIndex( 0 );
				}
			}
		} catch (Exception e2) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
				RMLogger.getInstance().log(this, "Error setting selected index of manifest list at 0:\n" + UsefulTools.getExceptionStackTrace(e2), RMLogger.DEBUG_CAT_ERROR);
			}
		}

		// try to sync up our targets
		MainAnchorPoint.getAnchor().getTargetMgr().syncTargetsAndRun();
		
		int notificationFlags = 0;
		notificationFlags |= NotifyOthers.RMPAY;
		notificationFlags |= NotifyOthers.INIT_HHV;
		
		MainAnchorPoint.getAnchor().notifyDemandRmpay( notificationFlags );

    }

	public static void setManifestSize(int size) {
		m_manifestSize = size;
	}
}
