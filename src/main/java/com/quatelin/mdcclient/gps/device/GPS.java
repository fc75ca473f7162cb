package com.quatelin.mdcclient.gps.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSEvent;
import com.quatelin.mdcclient.gps.process.GPSEventDispatcher;
import com.quatelin.mdcclient.gps.process.GPSInfoAnalysis;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.gps.process.GPSSpeedAnalysis;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.permanentstorage.device.GPSRecordReadHelper;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.util.Random;

public class GPS {
	private MainAnchorPoint m_AnchorPt;
	private GPSManager m_TheGPSManager;
	private GPSInfo m_oGPSInfo;
	private static final int EMULATED_GPS_COUNT = 10;
	private static final int ODO_CALC_COUNT = 5;
	private static final int ODO_CALC_TIME = 4000;
	private static final int FIVE_SECONDS = 5000;
	// number of received fixes between two debug toasts
	private static final int s_maxShowNmeaCounter = 21;
	private String m_emulatedLastLon = "";
	private String m_emulatedLastLat = "";
	private int m_EmulatedGPSCount = 0;
	private int m_CalcOdoCount = 0;
	private UIController m_UIController;
	private GPSThread m_GPSThread;
	private long m_CalcOdoTime = 0;
	private GPSInfo m_lastGPSInfo;
	private long m_lastGPSResetTime;
	private long previousTimeMilliSec = 0;

	public static final String ATL_LAT = "33.787359";
	public static final String ATL_LON = "-84.387795";

	public GPS(MainAnchorPoint anchor, GPSManager gpsMgr) {
		// Looper.prepare throws if the calling thread already has a Looper, so a GPS can only be
		// built on a thread that has none, and only once per thread.
		Looper.prepare();
		m_AnchorPt = anchor;
		m_TheGPSManager = gpsMgr;
		m_oGPSInfo = new GPSInfo();
		m_GPSThread = new GPSThread();
		m_UIController = UIController.getInstance();
	}

	public void startLocationUpdateThread() {
		// A thread can be started only once; after the first start this call does nothing, even
		// once the thread has ended.
		if (m_GPSThread.getState() == Thread.State.NEW)
			m_GPSThread.start();
	}

	public boolean isGPSThreadAlive() {
		return m_GPSThread.isAlive();
	}

	public boolean isGPSThreadAvailable() {
		return (m_GPSThread != null);
	}

	/**
	 * Returns the current instance. Location manager and NMEA fixes replace it with a new object,
	 * while emulation changes the same object in place.
	 */
	public GPSInfo getPosition() {
		return m_oGPSInfo;
	}

	public void resetGPS() {
	}

	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > FIVE_SECONDS;
		boolean isSignificantlyOlder = timeDelta < -FIVE_SECONDS;

		if (isSignificantlyNewer) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(this, "isBetterLocation - isSignificantlyNewer - more than 5 secs return TRUE", RMLogger.DEBUG_CAT_FLOW);
			return true;
		} else if (isSignificantlyOlder) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(this, "isBetterLocation - isSignificantlyOlderr - less than -5 secs return FALSE", RMLogger.DEBUG_CAT_FLOW);
			return true;
		}

		// accuracy and provider are not weighed, every fix is accepted
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			RMLogger.getInstance().log(this, "isBetterLocation - NOT ACCURATE -  return FALSE", RMLogger.DEBUG_CAT_FLOW);
		return true;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		} else {
			return provider1.equals(provider2);
		}
	}

	public GPSInfo getEmulatedGPSInfo() {
		Random gen = new Random();
		// nextDouble is in [0,1) and the divisor ranges from 500 to 3500, so each step adds less
		// than 0.002 degree.
		double latDelta = gen.nextDouble() / (getRandomInteger(5, 35, gen) * 100);

		if (m_emulatedLastLat.equals("")) {
			m_emulatedLastLat = ATL_LAT;
			m_emulatedLastLon = ATL_LON;
		} else {
			m_emulatedLastLat = latDelta + Double.parseDouble(m_emulatedLastLat) + "";
			// The same delta is added to latitude and longitude, so the emulated track drifts
			// north and east from the starting point.
			m_emulatedLastLon = latDelta + Double.parseDouble(m_emulatedLastLon) + "";
		}

		m_oGPSInfo.setStatus('b');
		m_oGPSInfo.setLatitude(m_emulatedLastLat);
		m_oGPSInfo.setLongitude(m_emulatedLastLon);
		m_oGPSInfo.setAccuracyFt("1");

		// The server-synchronised clock is preferred so emulated times line up with those of real
		// fixes.
		if (m_AnchorPt.isTimeSynchronizedWithServer())
			m_oGPSInfo.setGPSPositionTime(AppClock.getCurrentMiliseconds());
		else
			m_oGPSInfo.setGPSPositionTime(System.currentTimeMillis());

		m_oGPSInfo.setSignalStrength("1");

		m_EmulatedGPSCount++;
		// Counts below 10 report 15 and counts 11 to 19 report 0. A count above 20 reports 15 and
		// restarts the cycle, giving a stop-and-go pattern at one call per second.
		if (m_EmulatedGPSCount < EMULATED_GPS_COUNT)
			m_oGPSInfo.setSpeed("15");
		else if (m_EmulatedGPSCount > EMULATED_GPS_COUNT && m_EmulatedGPSCount < EMULATED_GPS_COUNT * 2)
			m_oGPSInfo.setSpeed("0");
		else if (m_EmulatedGPSCount > EMULATED_GPS_COUNT * 2) {
			m_oGPSInfo.setSpeed("15");
			m_EmulatedGPSCount = 0;
		}

		m_oGPSInfo.setDirection("359");
		m_oGPSInfo.setNumSatellites("1");

		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0)
			RMLogger.getInstance().log(this, m_oGPSInfo.toString(), RMLogger.DEBUG_CAT_GPS);

		return m_oGPSInfo;
	}

	private int getRandomInteger(int aStart, int aEnd, Random aRandom) {
		if (aStart > aEnd) {
			throw new IllegalArgumentException("Start cannot exceed End.");
		}
		// get the range, casting to long to avoid overflow problems
		long range = (long) aEnd - (long) aStart + 1;
		// compute a fraction of the range, 0 <= frac < range
		long fraction = (long) (range * aRandom.nextDouble());
		// Example: (5, 35) gives range 31 and fraction 0 to 30, so the result is 5 to 35
		// inclusive.
		return (int) (fraction + aStart);
	}

	private class GPSThread extends Thread implements LocationListener {
		// This value is used to determine how often we want to show the messages being received or gps values
		int m_showGpsCounter  = 0;
		Handler m_GpsInspectionHandler;
		private LocationManager locationMgr = null;

		// kept so that the same instance can be removed again on API 24 and later
		private OnNmeaMessageListener m_nmeaMessageListener;

		private GpsStatus.NmeaListener m_nmeaListener = new GpsStatus.NmeaListener() {
			@Override
			public void  onNmeaReceived(long timestamp, String nmeaSentence) {
				// The platform's NMEA timestamp is passed through as the Location time.
				Location nmeaLocation = parseNmeaSentence(nmeaSentence, timestamp);
				if (nmeaLocation != null)
					onLocationChanged(nmeaLocation);
			}
		};
		
			// receives NMEA sentences from an external TCP source
			private OnNmeaMessageTcpListener m_NmeaTcpListener = new OnNmeaMessageTcpListener() {
				@Override
				public void nmeaMessageReceived(String nmeaMessage) {
				
					// TCP sentences carry no platform timestamp, so the receive time on the app
					// clock is used.
					long timestamp = getCurrentTime();
					Location nmeaLocation = parseNmeaSentence (nmeaMessage, timestamp);
					if (nmeaLocation != null)
						onLocationChanged(nmeaLocation);
				
				}
			};
		boolean wasNmeaJustStarted = false;
		/**
		 * First inspection delay in ms. The inspection runnable and regainGps later set it to 40
		 * s, 1 min or 2 min.
		 */
		int m_delayInterval = 1*60*1000;
		
		/**
		 * Do a delayed post checking the GPS fixes that have occured since that post time
		 */
		final Runnable gpsInspectionRunable = new Runnable() {
			
			@Override
			public void run() {
				String checkingNmea = "GpsInspectorHandler checking for GPS fixes still being received";
				RMLogger.getInstance().logDebugToast(this,checkingNmea, RMLogger.DEBUG_CAT_FLOW);
				long currentTime = getCurrentTime();

				//First, we care about making sure the NMEA thread is running, if needed
				m_delayInterval =1*60*1000;  //default to checking each minute by default
				
				// When the 0x400 property bit is set and the NMEA listener thread is down, checks
				// alternate. The first check restarts the external channel and looks again in 40
				// seconds. If the thread is still down, the location manager is registered and the
				// next check waits two minutes. The bit stays set, so a later check that still
				// finds the thread down restarts the external channel again and removes the
				// location manager listener.
				if ( ( MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() & 0x400L) == 1024L  && MainAnchorPoint.getAnchor().isNmeaListenerThreadAlive() == false)
				{
					checkingNmea = "GpsInspectorHandler NMEA thread is NOT running";
					RMLogger.getInstance().logDebugToast(this,checkingNmea, RMLogger.DEBUG_CAT_WARN);
					
					if (wasNmeaJustStarted)
					{
						//so NMEA thread was just restarted, but still no fixes. So, lets fall back to normal GPS
						checkingNmea = "GpsInspectorHandler But NMEA thread was just started, so fall back to locMgr GPS rather than restart Ext NMEA";
						RMLogger.getInstance().logDebugToast(this,checkingNmea, RMLogger.DEBUG_CAT_WARN);
						wasNmeaJustStarted = false;	//reset the flag
						registerForInternalGPSUpdates("register for internal GPS fixes");  //Async activity
		
						// give a several cycles if this is the first time something using this approach has been run
						m_delayInterval =2*60*1000;  
					}
					else
					{
						checkingNmea = "GpsInspectorHandler But NMEA thread was NOT just started, so try to restart Ext NMEA channel";
						RMLogger.getInstance().logDebugToast(this,checkingNmea, RMLogger.DEBUG_CAT_WARN);
	
						deRegisterIntGps();  //just in case the Async activity is somehow still active, deregister it
						MainAnchorPoint.getAnchor().quitGPSListenerThread();
						restartExtNmea();
						m_delayInterval =40*1000;  //check the Ext Nmea again in 40 seconds to see if it is working

					}
					// Every path reposts this runnable, so inspection continues for as long as the
					// inspector thread's looper runs.
					m_GpsInspectionHandler.postDelayed(gpsInspectionRunable, m_delayInterval);
					return;
				}
                   
				
				if (GPS.this.m_lastGPSInfo == null) 
				{	
					if ( GPS.this.m_oGPSInfo != null && GPS.this.m_oGPSInfo.getStatus() == 'b')
					{
						checkingNmea="GpsInspectorHandler detected first fix";
						RMLogger.getInstance().logDebugToast(this,checkingNmea, RMLogger.DEBUG_CAT_FLOW);

					 
						//now we can set it
						GPS.this.m_lastGPSInfo = GPS.this.m_oGPSInfo; 
					}
					else
					{
						checkingNmea="GpsInspectorHandler GPS not yet providing valid positions"; 
						RMLogger.getInstance().logDebugToast(this,checkingNmea, RMLogger.DEBUG_CAT_WARN);
						// keep trying to restart GPS while no fix has been received
						if ( (currentTime - m_lastGPSResetTime) > 3*60*1000 )
						{
							checkingNmea="GpsInspectorHandler No Fixes yet, waited too long, so attempt restart of GPS"; 
							RMLogger.getInstance().logDebugToast(this,checkingNmea, RMLogger.DEBUG_CAT_WARN);
	
							// we waited "too" long, reregister the GPS
							regainGps();
						}
					
					}
					
				}
				else
				{
					// we have seen a fix ..see if keeps on coming
					// Check for currency of received fix
				
					if ( (currentTime - GPS.this.m_oGPSInfo.getGPSPositionTime()) > 1000*60 &&
							   GPS.this.m_lastGPSInfo.getLatitude() == GPS.this.m_oGPSInfo.getLatitude()  &&
							   GPS.this.m_lastGPSInfo.getLongitude() == GPS.this.m_oGPSInfo.getLongitude()&&
							   GPS.this.m_lastGPSInfo.getGPSPositionTime() == GPS.this.m_oGPSInfo.getGPSPositionTime() )
					{
						// gosh, it has been a while since we saw a fix ~ one minute
						checkingNmea= "GpsInspectorHandler Too long since last GPS fix, so attempt restart of GPS"; 
						RMLogger.getInstance().logDebugToast(this,checkingNmea, RMLogger.DEBUG_CAT_WARN);
						regainGps();
						
					}else
					{
						checkingNmea= "GpsInspectorHandler GPS Fixes are being received"; 
						RMLogger.getInstance().logDebugToast(this,checkingNmea, RMLogger.DEBUG_CAT_GPS);
						m_delayInterval =1*60*1000;  //and reset the value to every minute
					
					}
		
					
					GPS.this.m_lastGPSInfo = GPS.this.m_oGPSInfo;
					
				}
				
				m_GpsInspectionHandler.postDelayed(gpsInspectionRunable, m_delayInterval);

			}
		};
		
		public GPSThread() {
			locationMgr = (LocationManager) RMMobile.getInstance().getAndroidActivity().getSystemService(Context.LOCATION_SERVICE);

			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(this, " ALL PROVIDERS: " + locationMgr.getAllProviders(), RMLogger.DEBUG_CAT_FLOW);

			// Names the thread for logs and thread dumps.
			setName(this.getClass().getSimpleName());
		}

		public void run() {
			if (locationMgr == null) {
				m_UIController.showException(AlertsText.error(), StringsText.gpsUnsupported());
				
			} else {
				m_oGPSInfo.getEmptyGPSInfo();
				m_oGPSInfo.setStatus('a');

				if (m_AnchorPt.isTimeSynchronizedWithServer())
					m_oGPSInfo.setGPSPositionTime(AppClock.getCurrentMiliseconds());
				else
					m_oGPSInfo.setGPSPositionTime(System.currentTimeMillis());

				// An 'a' status entry with the current time is published before any source starts,
				// so consumers have a timestamped entry before the first fix.
				m_TheGPSManager.setLastAVL(m_oGPSInfo);
				// run executes once per thread, so this listener is added once.
				GPSEventDispatcher.getInstance().addGPSEventListener(new GPSInfoAnalysis(m_AnchorPt));
				GPSEventDispatcher.getInstance().addGPSEventListener(new GPSSpeedAnalysis(m_AnchorPt));
				GPSEventDispatcher.getInstance().addGPSEventListener(m_UIController.getLockController());

				// The order of these checks sets the priority when several property bits are set:
				// file replay, then emulation, then internal NMEA (0x800), then external NMEA
				// (0x400), else the location manager.
				if ((m_AnchorPt.getConfigData().getDeviceProperties() & 0x2000000000L) != 0) {
					getGpsFromFile();
				} else {
					if ((int) (m_AnchorPt.getConfigData().getDeviceProperties() & 0x20000L) != 0)
					{
						// getGpsFromEmulationMode loops forever, so this thread never gets past
						// it.
						getGpsFromEmulationMode();
						return;
					}
					else
					{
							// Otherwise Setup up Threads to receive our incoming GPS information
						
						if ( (MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() & 0x800L) == 2048L)
						{
							getGpsFromInternalNmea();
						}
						else
						{
							if ( (MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() & 0x400L) == 1024L)
							{
								
								getGpsFromExternalNmea();
							}
							else
							{
								
								getGpsFromInternalLocMgr();
							}
						}
					}
				}
			}
		}
		
		private void getGpsFromInternalLocMgr()
		{
			//lets get the real GPS Lat/Lon approx 1/sec
			registerForInternalGPSUpdates("get GPS updates every second");  //Async Activity
			initializeInspectionHandler ();
			RMLogger.getInstance().logDebugToast(this, "Returned from GPSStillThereHandler delayed posting",
					RMLogger.DEBUG_CAT_FLOW);
		}
		
		//At this point, we know that we are required to read in from external NMEA TCP apps
		//This is currently intended for low-cost GPS/Satelite transmitters, such as GPS Tiger
		private void getGpsFromExternalNmea()
		{
			RMLogger.getInstance().logDebugToast(this, "get EXTERNAL NMEA GPS updates", RMLogger.DEBUG_CAT_FLOW);
			MainAnchorPoint.getAnchor().startNmeaListenerThread(m_NmeaTcpListener);
			initializeInspectionHandler ();
		}
		
				//At this point, we know that we are required to use internal NMEA APIs
				//This is currently intended for low-cost GPS/Satellite transmitters, such as GPS Tiger
				
				//From API 24 on an OnNmeaMessageListener is used,
				//for earlier versions a GpsStatus.NmeaListener
			
				private void getGpsFromInternalNmea()
				{
					
					if (registerForInternalNmeaUpdates("get INTERNAL NMEA GPS updates"))  //Async Activity
					{
						initializeInspectionHandler ();
					}
					else
					{
						RMLogger.getInstance().logDebugToast(this, "Error registering internal NMEA",
								RMLogger.DEBUG_CAT_ERROR);
				
					}
					RMLogger.getInstance().logDebugToast(this, "Exiting NMEA Registration",
							RMLogger.DEBUG_CAT_FLOW);
				
				}
				
		    private void getGpsFromEmulationMode ()
		    {
		    	if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
					RMLogger.getInstance().log(this, "Emulated GPS bit is on", RMLogger.DEBUG_CAT_INFO);


				try {
					// Waits five seconds before the first emulated fix; one fix per second
					// follows.
					sleep(FIVE_SECONDS);
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
						RMLogger.getInstance().log(this, "Sleeping a bit so we can emulate lock screen properly...",
								RMLogger.DEBUG_CAT_FLOW);
				} catch (Exception e) {
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
						RMLogger.getInstance()
								.log(this,
										"Cannot sleep for 5 seconds when Locking Screen for some reason...seriously, is it that hard to sleep!?",
										RMLogger.DEBUG_CAT_ERROR);
				}

				while (true) {
					try {
						sleep(1000);
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0)
							RMLogger.getInstance().log(this, "Emulated GPS Info", RMLogger.DEBUG_CAT_GPS);
						m_oGPSInfo = getEmulatedGPSInfo();
						m_TheGPSManager.setLastAVL(m_oGPSInfo);
						// A failure in one iteration is logged and the loop goes on with the next.
						GPSEventDispatcher.getInstance().fireGPSListener(new GPSEvent(m_TheGPSManager, m_oGPSInfo));
					} catch (Throwable e) {
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
							RMLogger.getInstance().log(this, "something BAD happened: " + e.getMessage(),
									RMLogger.DEBUG_CAT_WARN);
						e.printStackTrace();
					}
				}
		    	
		    }
			
			private void getGpsFromFile () {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
					RMLogger.getInstance().log(this, "Read GPS from file bit is on", RMLogger.DEBUG_CAT_INFO);

				GPSRecordReadHelper.getInstance().read();

				// One record per second is replayed until the helper runs out of lines; null
				// records are skipped. Unlike emulation, each record also goes through
				// sendGPSInfo.
				while (GPSRecordReadHelper.getInstance().hasNextLine()) {
					try {
						sleep(1000);
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0)
							RMLogger.getInstance().log(this, "Read GPS Info from file", RMLogger.DEBUG_CAT_GPS);
						
						m_oGPSInfo = GPSRecordReadHelper.getInstance().readNextLine();
						if (m_oGPSInfo != null) {
							m_TheGPSManager.setLastAVL(m_oGPSInfo);
							GPSEventDispatcher.getInstance().fireGPSListener(new GPSEvent(m_TheGPSManager, m_oGPSInfo));
							sendGPSInfo();
						}
					} catch (Throwable e) {
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
							RMLogger.getInstance().log(this, "something BAD happened: " + e.getMessage(),
									RMLogger.DEBUG_CAT_WARN);
						e.printStackTrace();
					}
				}

				if (GPSRecordReadHelper.getInstance().didReadFile()) {
					UIController.getInstance().showDialog("GPS", "Done reading GPS file.");
				}

			}
			
			private void initializeInspectionHandler ()
			{
				
				RMLogger.getInstance().logDebugToast(this, "About to post GPSStillThereHandler delayed by " + String.valueOf(m_delayInterval)
						+ " milliseconds", RMLogger.DEBUG_CAT_FLOW);
				// Each call creates a new Handler on the inspector thread's looper. The first
				// check runs m_delayInterval, one minute by default, after this.
				m_GpsInspectionHandler = new Handler( MainAnchorPoint.getAnchor().startGPSInspectorThread());
				m_GpsInspectionHandler.postDelayed(gpsInspectionRunable, m_delayInterval);
			}
			
			/**
			 * Blocks the calling thread, polling once a second, until the permission is granted.
			 * When called from the inspection runnable, inspection is held up with it.
			 */
			private void registerForInternalGPSUpdates(String logMessage)
			{
				// the device must not operate without GPS, so wait as long as it takes
				// for the permission to be granted
				
				while (!LWUITActivity.isGPSPermissionGranted(MainAnchorPoint.getAnchor().getRMMobileActivity()))
				{
					try {
							Thread.sleep(1000);
						} catch (Exception e)
						{
							RMLogger.getInstance().logDebugToast(this, "something BAD happened waiting for GPS: " + e.getMessage(),
									RMLogger.DEBUG_CAT_ERROR);
							UsefulTools.getExceptionStackTrace (e) ;
						}
				}
				
			
				RMLogger.getInstance().logDebugToast(this, logMessage, RMLogger.DEBUG_CAT_FLOW);

				Looper l = MainAnchorPoint.getAnchor().startGPSListenerThread();
				// minTime 1000 ms and minDistance 0 ask for fixes as often as once a second, even
				// while stationary. Callbacks arrive on the listener thread's looper.
				if (l != null)
				{
					//pass in our destination Looper ... we will receive the callback on a predefined Thread
					locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSManager.gpsMinTime, GPSManager.gpsMinDistance, this,l);
					RMLogger.getInstance().logDebugToast(this,"Returned from registering for GPS location updates",RMLogger.DEBUG_CAT_FLOW);
				}
				else
				{
					//This is a SEVERE error as we cannot process any GPS data received if no thread is set up to catch it coming in
					RMLogger.getInstance().logDebugToast(this,"Error starting Looper on Thread, Can not process GPS Fixes",RMLogger.DEBUG_CAT_ERROR);
				
				}
				// Updated even when no looper was available, so the three-minute restart wait
				// starts from this attempt either way.
				m_lastGPSResetTime = getCurrentTime();
			}

			/**
			 * Returns false only when fine location permission is missing. No listener is
			 * registered then, and the caller schedules no inspection.
			 */
			private boolean registerForInternalNmeaUpdates(String logMessage)
				{
					boolean hasNmeaListener = false;
					
					RMLogger.getInstance().logDebugToast(this, logMessage, RMLogger.DEBUG_CAT_FLOW);
					 
					int locationPermissionGranted = ActivityCompat.checkSelfPermission(MainAnchorPoint.getAnchor().getRMMobileActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
					
				
					if ( locationPermissionGranted == PackageManager.PERMISSION_GRANTED)
					{
						RMLogger.getInstance().logDebugToast(this," Have Permission, About to Register NMEA gps listener ",RMLogger.DEBUG_CAT_FLOW);
			
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							hasNmeaListener = true;
							Looper l = MainAnchorPoint.getAnchor().startGPSListenerThread();
							Handler h = new Handler(l);
							if (m_nmeaMessageListener == null)
								m_nmeaMessageListener = this::onNmeaMessage;
							locationMgr.addNmeaListener(m_nmeaMessageListener, h);
							RMLogger.getInstance().logDebugToast(this," Registration complete",RMLogger.DEBUG_CAT_FLOW);

			               
				        } else {
				        	
				        	// Registration is posted to the UI thread and completes later, so true
				        	// is returned before the listener is actually added.
				        	MainAnchorPoint.getAnchor().getRMMobileActivity().runOnUiThread(() -> locationMgr.addNmeaListener(m_nmeaListener));
				        	hasNmeaListener = true;	
				        	RMLogger.getInstance().logDebugToast(this,"Use internal NMEA interface on UI thread",RMLogger.DEBUG_CAT_FLOW);
				        	
				        }
					} else
					{
						RMLogger.getInstance().logDebugToast(this," Do not have GPS permissions, NOT REGISTERED FOR UPDATES",RMLogger.DEBUG_CAT_ERROR);
					}

					return hasNmeaListener;
				}
				
			
			private void deRegisterIntGps()
			{
				
				//remove ourselves as a listener
				locationMgr.removeUpdates(this);
			} 
		
			/**
			 * Uses the same property bits as run to pick the source to restart. The old listener
			 * is removed before registering again so fixes are not delivered twice.
			 */
			private void regainGps()
			{
				GPS.this.m_lastGPSInfo = null; //prevent us from getting re-called while we try to regain GPS
				if ( (MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() & 0x400L) == 1024L)
				{
					restartExtNmea();
					m_delayInterval =40*1000;  //check the Ext Nmea again in 40 seconds to see if it is working
				}
				else
				{
				
					//re-register the GPS Listener
					String logMessage= "re-register the GPS Listener"; 
					
					if ( ( MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() & 0x800L) == 2048L)
					{
						if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							if (m_nmeaMessageListener != null)
								locationMgr.removeNmeaListener(m_nmeaMessageListener);
							
						}
						else
						{
							locationMgr.removeNmeaListener( m_nmeaListener);
						}
						registerForInternalNmeaUpdates(logMessage);
					}
					else
					{
						locationMgr.removeUpdates(this);
						registerForInternalGPSUpdates(logMessage);  //Async Activity
					}
					m_delayInterval =1*60*1000; //check again in one minute
					logMessage= "returned from registering the GPS Listener"; 
					RMLogger.getInstance().logDebugToast(this,logMessage,RMLogger.DEBUG_CAT_FLOW);

				}
			}
			
			//not all external GPS hardware is able to start up correctly when we first start up
			//if we need to restart this processing, PLEASE BE AWARE THAT ACCESSING THIS FUNCTION FROM AD-HOC THREADS WILL LEAVE US HANGING
			//SO, THIS APPROACH AS WRITTEN REALLY ONLY CAN BE USED FROM A DELAYED POST OR SUCH
			private void reRegisterForExternalNmeaUpdates()
			{
				RMLogger.getInstance().logDebugToast(this, "reRegister for EXTERNAL NMEA GPS updates", RMLogger.DEBUG_CAT_FLOW);
				MainAnchorPoint.getAnchor().startNmeaListenerThread(m_NmeaTcpListener);
			}
		
			/**
			 * All elapsed-time checks here use this clock, so any stored time compared with it
			 * must come from the same source.
			 */
			private long getCurrentTime ()
			{
				
				long currentTime;
				if(m_AnchorPt.isTimeSynchronizedWithServer())
					currentTime = AppClock.getCurrentMiliseconds();
				else
					currentTime = System.currentTimeMillis();
				
				return currentTime;
			}
			
			/*
			 * Restarts the external NMEA listener thread and remembers that it was just started,
			 * so that the inspection handler can fall back to the internal GPS if it still fails
			 */
			private void restartExtNmea ()
			{
				
				// Set before the restart so the next inspection treats a still-dead NMEA thread as
				// a failed restart and falls back.
				wasNmeaJustStarted = true;
				MainAnchorPoint.getAnchor().startNmeaListenerThread(m_NmeaTcpListener);
				
				
			}

			/**
			 * Processes sentences (if valid) and returns a {@link Location} for the coordinates and speed.
			 * 
			 * @param sentence The NMEA sentence, which should start with $
			 * @param timestamp The date/time of the location retrieval
			 * 
			 * @return Location
			 */
			
			public Location parseNmeaSentence(String sentence, long timestamp) {
				// Only RMC sentences with status A yield a Location; every other sentence returns
				// null and the callers ignore it. Any talker prefix passes, as both $GPRMC and
				// $GNRMC end with RMC.
				if (sentence != null && sentence.startsWith("$")) {
					
					final String[] split = sentence.split(",");
					String sentenceId = split[0]; // $GPRMC
					// 0|Sentence Identifier = $GPRMC|Recommended Minimum Sentence C
					// 1|UTC Time|0358932.00|hhmmss.ss = UTC of position
					// 2|'V'| = status A=active or V=Void.
					// 3|'v'| = 3059.898482
					// 4|'N'| = northing
					// 5|'v'| = 12117.397281
					// 6|'E'| = easting
					// 7|'v'| = 0
					// 8|'v'| = 0
					// 9|UTC Date|141209| = 140514 = 14 May 2014
					// 10|'v'| = magnetic variation degrees (Easting or Westing)
					// 11|'v'| = E or W,
					// 12|'V'| = checksum
					if (sentenceId.endsWith("RMC") && split.length > 8) {
						if (split[2].equals("A")) {
								// processing speed and bearing data
								Location location = new Location("nmea");
								// The Location gets the caller's timestamp, not the UTC time in
								// field 1.
								location.setTime(timestamp);
								try {
									location.setLatitude(latitude2Decimal(split[3], split[4]));
									location.setLongitude(longitude2Decimal(split[5], split[6]));

									// knots to meters per second
									float speed = Float.valueOf(split[7]) * 0.5144445f;

									location.setSpeed(speed);
									location.setBearing(Float.valueOf(split[8]));
								} catch (NumberFormatException | IndexOutOfBoundsException e) {
									RMLogger.getInstance().g(this, "Ignoring malformed NMEA sentence: " + e.toString());
									return null;
								}

							if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_NMEA_PARSER) != 0)
								RMLogger.getInstance().log(this, sentence, RMLogger.DEBUG_CAT_NMEA_PARSER);
							
							String nmeaStatus =" NMEA sentence received:\n "
									+ sentence
									+ " timestamped: " + String.valueOf(timestamp)
									+"\n lat/lng: " + String.valueOf(location.getLatitude()) + " / " + String.valueOf(location.getLongitude())
									+ "\n speed: " + String.valueOf(location.getSpeed())
									+ "\n bearing: " + String.valueOf(location.getBearing());
								 
								 
							
							// The first sentence is toasted. The next 20 go to the info log only
							// when debug bit 0x800000 is set, so a toast appears every 21
							// sentences. The counter is shared with processLocation, which also
							// decrements it when log flag 256 or 512 is on, so on the NMEA paths
							// toasts then come about twice as often.
							if ( m_showGpsCounter <= 0 )
							{
								RMLogger.getInstance().logDebugToast(this, nmeaStatus, RMLogger.DEBUG_CAT_NMEA_PARSER);
								m_showGpsCounter = s_maxShowNmeaCounter;
							}
							else{
								if ( (MainAnchorPoint.getAnchor().getConfigData().getDebugBits() & RMLogger.DEBUG_CAT_NMEA_PARSER) == RMLogger.DEBUG_CAT_NMEA_PARSER) 
									RMLogger.getInstance().i(this, nmeaStatus);
							}
							m_showGpsCounter--;
							

							return location;
						}
					}
				}
				return null;
			}
			

			private float latitude2Decimal(String value, String quadrant) {
				// 3059.898482 == 30 + 59.898482/60 = 30.998308
				float decimal = Float.parseFloat(value.substring(2)) / 60f;
				decimal += Float.parseFloat(value.substring(0, 2));
				if (quadrant.startsWith("S"))
					decimal = -decimal;
				return decimal;
			}

			private float longitude2Decimal(String value, String quadrant) {
				// 12117.397281 == 121 + 17.397281/60 = 121.289955
				float decimal = Float.parseFloat(value.substring(3)) / 60f;
				decimal += Float.parseFloat(value.substring(0, 3));
				if (quadrant.startsWith("W"))
					decimal = -decimal;
				return decimal;
			}

			
		    private void sendGPSInfo()
		    {
				m_AnchorPt.getTargetMgr().enqueueGPSInfo(m_oGPSInfo);
				RMLogger.getInstance().f(this.getClass(), "Sending GPSInfo: "+m_oGPSInfo.toString());

				// Auto arrive/depart gets the fix when the fleet enables it or the logon response
				// does. A missing logon response counts as not enabled.
				if (m_AnchorPt.isFleetAutoArriveDepartEnabled() ||
						(m_AnchorPt.getConfigData().getLogonResponse() != null && m_AnchorPt.getConfigData().getLogonResponse().isAutoArriveEnabled())) {
					m_TheGPSManager.getAutoArriveDepartManager().enqueueGPSInfo(m_oGPSInfo);
				}
				
				recalcOdometer ();
		    }
		    
		    private void recalcOdometer()
		    {
		    	// Only do this calculation when we have recorded a minimum of 5 entries. or when its been 4 seconds between
				// calcs.
		    	if ((m_CalcOdoCount >= ODO_CALC_COUNT) || ((getCurrentTime() - m_CalcOdoTime) > ODO_CALC_TIME))  
		    	{
		    		m_CalcOdoCount = 0;
		    		m_CalcOdoTime = getCurrentTime();
		    		
		    		// The first calculation only seeds the start point; distance counts from the
		    		// second one.
		    		if(m_TheGPSManager.getLastGPSForOdoCalc() == null)
		    		{
		    			RMLogger.getInstance().g(this,"GPSMgr doesn't have any record of a location that is saved for odometer location, so saving current location as the starting point.");
		    			m_TheGPSManager.setLastGPSForOdoCalc(m_oGPSInfo);
		    			
		    		}
		    		else
		    		{
		    		
			    		//adding the difference from the last GPS odometer count to the current one
			    		double deltaDistanceYds = m_TheGPSManager.distanceYrdsFromLatest(m_oGPSInfo);
			    		RMLogger.getInstance().g(this,"deltaDistanceYds: "+deltaDistanceYds);
			    		
			    		// Zero or negative distances are not passed on, but the start point below
			    		// moves anyway.
			    		if ( deltaDistanceYds > 0 )
			    			m_TheGPSManager.setDeltaOdoDistanceYds(deltaDistanceYds);
			    		
			    		//reset the last odo position
			    		m_TheGPSManager.setLastGPSForOdoCalc(m_oGPSInfo); 
		    			
		    		}
		    		
		    	} 
		    	else
		    	{
		    		m_CalcOdoCount++;
		    	}
		    }

			private GPSInfo getSatelliteGPSInfo(Location location) {

				GPSInfo curr = new GPSInfo();

				if (location != null) {
					curr.setStatus('b');

					curr.setLatitude(location.getLatitude() + "");

					curr.setLongitude(location.getLongitude() + "");

					try {
						curr.setDirection(Integer.toString((int) location.getBearing()));
						curr.setCourseMadeGood(curr.getDirection());
					} catch (Exception e) {
						RMLogger.getInstance().w(this, "Error getting the 'direction' from Android's location.getBearing(): "+e.toString());
						e.printStackTrace();
					}

					// getSpeed returns m/s
					float speed = location.getSpeed();
					// Property bit 0x1000 selects km/h, otherwise mph, truncated toward zero.
					// Example: 10 m/s gives "36" or "22" (22.37 truncated).
					if ( (m_AnchorPt.getConfigData().getDeviceProperties() & ConfigData.PROP_METRIC) == ConfigData.PROP_METRIC)
					{
						curr.setSpeed("" +(int)(speed * 3.6));
					} else
						curr.setSpeed("" + (int) (speed * 2.23693629));
						

					// The position time is the receive time on the app clock, not
					// location.getTime(). The inspection handler's age check therefore compares
					// times from the same clock.
					if (m_AnchorPt.isTimeSynchronizedWithServer())
						curr.setGPSPositionTime(AppClock.getCurrentMiliseconds());
					else
						curr.setGPSPositionTime(System.currentTimeMillis());
					
					RMLogger.getInstance().f(this.getClass(), "setting current GPS DateTime: "+curr.getGPSPositionTime());
					// Two fixes stamped in the same millisecond are logged as an error but still
					// used.
					if(previousTimeMilliSec != curr.getGPSPositionTime()){
						previousTimeMilliSec = curr.getGPSPositionTime();
					}else {
						RMLogger.getInstance().e(this.getClass(),"previous DateTime is the same as current DateTime; please seek dev attention.");
					}
					if(m_TheGPSManager.getLoginGPS() != null)
						RMLogger.getInstance().g(this,"getSatelliteGPSInfo - " + location.getTime() + "  System.currentTimeMillis: " + System.currentTimeMillis() + " saved Time: " + m_TheGPSManager.getLoginGPS().getGPSPositionTime());

				} else {
					RMLogger.getInstance().i(this, "Location is null!");
					curr = new GPSInfo().getEmptyGPSInfo();
					// A null location yields an empty info with status 'Z' and the current time,
					// stored as the last AVL.
					curr.setStatus('Z');
					if (m_AnchorPt.isTimeSynchronizedWithServer())
						curr.setGPSPositionTime(AppClock.getCurrentMiliseconds());
					else
						curr.setGPSPositionTime(System.currentTimeMillis());

					m_TheGPSManager.setLastAVL(curr);
				}

				return curr;

			}

			@Override
			public void onLocationChanged(Location location) {
				processLocation(location);
			}

			/**
			 * Registered as the API 24+ OnNmeaMessageListener through a method reference.
			 */
			public void onNmeaMessage (String s, long timestamp) {
		        Location location = parseNmeaSentence(s, timestamp);
		        if (location != null)
		        	onLocationChanged(location); 
			
			}

			private void processLocation (Location location)
			{
				if (location != null) {
					try
					{
					// m_oGPSInfo is assigned first because setLastAVL, the event and sendGPSInfo
					// below all read the field.
					m_oGPSInfo = getSatelliteGPSInfo(location);
					
					if (((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0) || ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)) {
						
						String logMsg = "GPS processLocation() info: " + m_oGPSInfo.toString();
						if ( m_showGpsCounter <= 0 )
						{
							RMLogger.getInstance().logDebugToast(this, logMsg, RMLogger.DEBUG_CAT_GPS);
							m_showGpsCounter = s_maxShowNmeaCounter;
						}
						else{
							RMLogger.getInstance().g(this, logMsg);
						}
						m_showGpsCounter--;
					}
					}
					catch (Exception e) {
						RMLogger.getInstance().g(this, "GPS processLocation() exception: " + e.toString());	
						UsefulTools.getExceptionStackTrace( e);
					}

		                    String msg = " Provider is: " + location.getProvider() + " Speed: " + String.valueOf(location.getSpeed()) + " Bearing: " + String.valueOf(location.getBearing());
		                    RMLogger.getInstance().g(this, msg);


		                    //first, check the Bundle for data
		                    Bundle extras = location.getExtras();
		                    if (extras != null) {
		                        // 1000000 is the fallback when the extras carry no "satellites"
		                        // entry, so that value in the log means no count was given.
		                        int numSatellites = extras.getInt("satellites", 1000000);
		                        RMLogger.getInstance().g(this, "Number of satellites which gave us this fix: " + numSatellites);
		                    }
		               
							if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
							RMLogger.getInstance().log(this,
										"GPS Accuracy 68% within: " + location.getAccuracy(), RMLogger.DEBUG_CAT_DEV_ONLY);
								// Accuracy is in metres. Fixes above 15 m are only logged, never
								// dropped.
								if (location.getAccuracy() > 15) {
									RMLogger.getInstance().log(this,
											"!!!GPS Accuracy radius is greater than 15 meters!!!  Should we trust this GPS?", RMLogger.DEBUG_CAT_DEV_ONLY);
								}
							}
					
					m_TheGPSManager.setLastAVL(m_oGPSInfo);
					GPSEventDispatcher.getInstance().fireGPSListener(new GPSEvent(m_TheGPSManager, m_oGPSInfo));
					sendGPSInfo();
					
				} else 
				{
					m_oGPSInfo = getSatelliteGPSInfo(location);
					m_TheGPSManager.setLastAVL(m_oGPSInfo);
					RMLogger.getInstance().g(this, "GPS onLocationChanged null: " + m_oGPSInfo.toString());
					GPSEventDispatcher.getInstance().fireGPSListener(new GPSEvent(m_TheGPSManager, m_oGPSInfo));
					RMLogger.getInstance().g(this, m_oGPSInfo.toString());
				}
			}
			@Override
			public void onProviderDisabled(String provider) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
					RMLogger.getInstance().log(this, "**** onProviderDisabled*****", RMLogger.DEBUG_CAT_INFO);
			}

			@Override
			public void onProviderEnabled(String provider) {

				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
					RMLogger.getInstance().log(this, "**** onProviderEnabled*****", RMLogger.DEBUG_CAT_INFO);

			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extra) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
					RMLogger.getInstance().log(this, "**** onStatusChanged*****", RMLogger.DEBUG_CAT_INFO);

			}
		}

	}
