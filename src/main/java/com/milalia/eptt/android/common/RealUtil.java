package com.milalia.eptt.android.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.jcommon.Debugger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*****************************************************************************************************************
 * 
 * This class is the Util object implemented for the Android platform. 
 * It uses two timer mechanisms:  an in-memory ScheduledThreadPoolExecutor, and an RTC AlarmManager-based
 * timer that wakes the device from sleep.
 * 
 * Both timer mechanisms are used in parallel for every timer.
 * 
 * All scheduled tasks are added to a HashMap, activeTimers, so that they can be quickly stopped when the timer is
 * cancelled.  In addition, the timers are added to a TreeMap, rtcTimerMap, which is sorted by expiration time 
 * so that expiring RTC timers can be quickly found and handled.  When an alarm is received, the current system
 * time is obtained, and all timers in the map that expire before the current system time are processed.
 * 
 ******************************************************************************************************************/
public class RealUtil implements Util {

    private static final String TAG = "RU";
	/**
	 * getTimeMs returns 26000 ms behind wall clock, so a clock of 1000026000 gives 1000000000.
	 */
	private static final long LEAP_MILLISECONDS = 26000L;
	
    private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	
	private Observer observer;
	private HashMap<InternalTimerTask,ScheduledFuture<?>> activeTimers;
	private ScheduledThreadPoolExecutor pool;
	private SortedMap<Long,InternalTimerTask> rtcTimerMap;
	private WatchdogTimer watchdogTimer;
	
	
	/**
	 * The watchdog is scheduled at once, so one timer stays pending until stopAllTimers clears
	 * everything.
	 */
	public RealUtil(Context ctx, Class alarmReceiverClass)
	{
		super();
		
		observer = null;
		activeTimers = new HashMap<InternalTimerTask,ScheduledFuture<?>>(12);
		rtcTimerMap = new TreeMap<Long, InternalTimerTask>();
		
        //create the alarm
        alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx,alarmReceiverClass);
        pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        pool = new ScheduledThreadPoolExecutor(6);
        
        watchdogTimer = new WatchdogTimer();
        watchdogTimer.start();
        
	}
	
	public boolean scheduleTimer(Util.Timer timer, long timeoutMs) {
		InternalTimerTask tmp = null;
		
		// The rtcTimerMap monitor guards activeTimers, rtcTimerMap and the alarm together.
		synchronized (rtcTimerMap) {
			tmp = findInternalTimer(timer); // if timer not found the returned value is null
			// Wall-clock time is used because the RTC_WAKEUP alarm and handleAlarmIntent compare
			// against the same clock.
			long expiresAt = System.currentTimeMillis() + timeoutMs; //save expiration time with InternalTimerTask
			
			if (tmp == null) { //assume this is a new entry if not found in the rtcTimerMap
				tmp = new InternalTimerTask(timer,expiresAt);
			} else {
				//remove the old version of the timertask from activeTimers, can still use existing object
				removeFromActiveTimers(tmp);
				//remove the old timer (using the oldExpiration) from the RTC alarm map, can still leave existing object in for now
				rtcTimerMap.remove(tmp.expiresAt);
				// The task object is reused, so its old future is cancelled and its old key
				// removed before it gets the new time.
				tmp.expiresAt = expiresAt;
			}
			//put timertask in activeTimers map
			activeTimers.put(tmp, pool.schedule(tmp, timeoutMs, TimeUnit.MILLISECONDS));
			
			//check for duplicates in case two timers expire at the same ms.
			while ((tmp = rtcTimerMap.put(expiresAt, tmp)) != null) {
				expiresAt = expiresAt - 1L;
				tmp.expiresAt = expiresAt;
			}
			
			setAlarm();
			return true;
		}
	}
	
	/*
	 * setAlarm() will set the alarm to the earliest occurring timer in rtcTimerMap.  This method must be
	 * called anytime an RTC-type timer is added or removed from the list.  Must be called from within a 
	 * synchronized context, though this is not explicitly done here.
	 */
	private void setAlarm() {
		if (rtcTimerMap.size() > 0) {
			Debugger.i("Util", "SETTING ALARM TIMEOUT FOR: " + rtcTimerMap.firstKey());
			// There is a single PendingIntent, so each set replaces the previous alarm with the
			// earliest key.
			alarmManager.set(AlarmManager.RTC_WAKEUP, rtcTimerMap.firstKey(), pendingIntent);
		}
	}
	
	private void removeFromActiveTimers(InternalTimerTask timer) {
		ScheduledFuture<?> sf = activeTimers.get(timer);
		if (sf != null) {
			// cancel(false) does not interrupt a task that has already started.
			sf.cancel(false);
			activeTimers.remove(timer);
		}
	}
	
	public void cancelTimer(Util.Timer timer) {
		synchronized (rtcTimerMap) {
			
			InternalTimerTask tmp = findInternalTimer(timer);
			if (tmp != null) { // check if timer is already running
				removeFromActiveTimers(tmp);
				//remove from the RTC alarm map
				rtcTimerMap.remove(tmp.expiresAt);
				
				if (rtcTimerMap.size() == 0) {
					Debugger.i("Util", "CANCELING ALARM");
					alarmManager.cancel(pendingIntent); //Note: this cancels all alarms, not just the alarm for this timer.
				} else {
					setAlarm();
				}
			}
		}
	}
	
	public boolean isTimerRunning(Util.Timer timer) {
		 // A linear identity search, locked inside findInternalTimer.
		 return (findInternalTimer(timer) != null);
	}
	
	public void stopAllTimers() {
		Debugger.i("Util", "stopAllTimers");
		synchronized (rtcTimerMap) {
			InternalTimerTask t;
			// Removal goes through the iterator so the walk over keys stays valid.
			Iterator<InternalTimerTask> itr = activeTimers.keySet().iterator();
			while (itr.hasNext()) {
				t = itr.next();
				activeTimers.get(t).cancel(false);
				itr.remove();
			}
			
			// This also drops the watchdog, and nothing here schedules it again.
			rtcTimerMap.clear();
			alarmManager.cancel(pendingIntent);
		}
	}
	
	/*
	 * getTimeMs() returns the system time in milliseconds, offset by a fixed
	 * leap-second correction (LEAP_MILLISECONDS).
	 */
	public long getTimeMs() {
		return System.currentTimeMillis() - LEAP_MILLISECONDS;
	}
	
	public void registerObserver(Util.Observer obsIn) {
		observer = obsIn;
	}
	
	public void handleAlarmIntent(Intent intent) {
		
		Debugger.i("Util", "handleAlarmIntent");
		synchronized (rtcTimerMap) {
			Long timeout;
			InternalTimerTask timer;
			Long currentTime = System.currentTimeMillis();
			// Only keys strictly earlier than now expire here. Anything later waits for the next
			// alarm or its own pool task.
			while ((rtcTimerMap.size() > 0) && ((timeout = rtcTimerMap.firstKey()) < currentTime)) {
				timer = rtcTimerMap.remove(timeout);
				removeFromActiveTimers(timer);
				Debugger.i("Util", "expiring timer " + timer.timer.toString());
				// The observer runs under the lock. Monitors are reentrant, so it may reschedule
				// timers on this thread.
				observer.timerExpired(timer.timer);
			}
			setAlarm(); //check if any more timers exist to set alarm again if so.
		}
	}
	
	private InternalTimerTask findInternalTimer(Util.Timer timer) {
		InternalTimerTask tmp = null;
		synchronized (rtcTimerMap) {
			Iterator<InternalTimerTask> itr = rtcTimerMap.values().iterator();
			while (itr.hasNext()) {//simply search through all RTC timers
				tmp = itr.next();
				if (tmp.timer == timer) {
					return tmp;
				}
				tmp = null;
			}
			return tmp;
		}
		
	}
	
	private class InternalTimerTask implements Runnable {
		
		public Util.Timer timer = null;
		private long expiresAt = 0L;
		
		public InternalTimerTask(Util.Timer timer, long theTime) {
			this.timer = timer;
			this.expiresAt = theTime; //theTime should be the expected expiration time
		}

		public void run() {
			synchronized (rtcTimerMap) {
				// Only the current, due entry expires here; a replaced or already expired one does nothing.
				ScheduledFuture<?> sf = activeTimers.get(this);
				if (sf == null || sf.getDelay(TimeUnit.MILLISECONDS) > 0) {
					return;
				}
				activeTimers.remove(this);
				//remove the timer from the rtcTimerMap!
				Debugger.i("Util", "expiring timer " + timer.toString());
				// Removal is by expiresAt, so that field must always match the task's key in
				// rtcTimerMap.
				rtcTimerMap.remove(expiresAt);
				observer.timerExpired(timer);
			}
		}
	}
	
	
	/* Timer that reschedules itself every WATCHDOG_TIMEOUT milliseconds. */
	private class WatchdogTimer extends Util.Timer {
		/**
		 * 60000 ms is one minute.
		 */
		private static final long WATCHDOG_TIMEOUT = 60000L;
		
		public WatchdogTimer() {
			name = "WatchdogTimer";
		}
		
		public void expired() {
			
			start();
		}
		
		public void start() {
			scheduleTimer(this, WATCHDOG_TIMEOUT);
		}
		
	}

	public static File getRootDirectory(Context appCtx)
	{
		if (appCtx == null) {
			Log.w(TAG, "Fail getRootDirectory: null");
			return null;
		}
		
		// Returns null unless external storage is mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Log.w(TAG, "Fail getRootDirectory: no writeable external storage");
			return null;
		}
		
		File root = null;
		if (!AndroidDevice.isSonimXP5700()) {
			root = appCtx.getExternalFilesDir(null);
		} else {
			// On the Sonim XP5700 the path is built from the external storage directory.
			File ext = Environment.getExternalStorageDirectory();
			if (ext != null) {
				// The path is built by hand as <external root>/Android/data/<package>/files.
				root = new File(
						ext.getAbsolutePath() + "/Android/data/" + appCtx.getPackageName() + "/files");
			}
		}
		
		if (root == null) {
			Log.w(TAG, "Fail getRootDirectory: root: " + AndroidDevice.isSonimXP5700());
		}
		
		return root;
	}

	/**
	 * Null when getRootDirectory gives no directory.
	 */
	public static synchronized String getDebugDirectoryName(Context appCtx)
	{
		String ret = null;
		
		File root = getRootDirectory(appCtx);
		if (root != null) {
			ret = root.toString();
			Log.i(TAG, "getDebugDirectoryName:" + ret);
		}
		
		return ret;
	}
	
}
