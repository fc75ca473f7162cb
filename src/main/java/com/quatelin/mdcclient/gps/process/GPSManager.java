/*
 * Holds one process-wide instance that owns the GPS device object, the auto arrive-depart manager,
 * the periodic report timer, and an optional recorder and target analyzer, and registers itself
 * for system GPS setting changes when first created. Other classes read and update shared state
 * kept here: the latest fix, the last fix sent, an idle counter and a stack of crossed
 * speed-threshold labels. It also keeps odometer state, a current reading never below the login or
 * departure readings. That reading grows by straight-line geodesic distance between successive
 * address positions, buffered in yards and applied in steps of at least 0.1 mile or kilometre.
 * Config data must be loaded before the GPS object is built, which the constructor ensures.
 */
package com.quatelin.mdcclient.gps.process;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.GPSSettingObserver;
import com.quatelin.mdcclient.gps.AndroidGPSSettingAdapter;
import com.quatelin.mdcclient.gps.AndroidGPSSettingToggler;
import com.quatelin.mdcclient.gps.analysis.AutoArriveDepartManager;
import com.quatelin.mdcclient.gps.device.GPS;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.ui.UIController;

import java.util.Stack;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GeodeticCurve;
import org.gavaghan.geodesy.GlobalCoordinates;

/**
 * Main interface point with GPS. It is a singleton so that there is just one
 * reference to call GPS related functions (changing setting, etc.).
 */
public class GPSManager implements GPSSettingObserver{

	public   static final int       gpsMinTime		 = 1000;
	public   static final int       gpsMinDistance 	 = 0;
	
	private AutoArriveDepartManager m_oGPSAutpArriveDepartManager;
	private GPS 					m_oGPS;
	private GPSRecorder 			m_GPSRecorder;
	private boolean                 m_GPSUserEnabled = true;
	private MainAnchorPoint         m_AnchorPt;
    	/**
    	 * Latest fix stored by setLastAVL; stays null until the first non-null fix arrives.
    	 */
    	private GPSInfo 		m_LastGPSInfo;
	private GPSReportTimer          m_GPSReportTimer; //sends GPS reports at specific time intervals
	private GPSInfo                 m_LastSentGPSInfo; //holds the GPS info last sent
	/**
	 * Changed only through incrementIdleCount and resetIdleCount, which callers drive.
	 */
	private int                     m_idleCount;
	
	//stores the speed thresholds crossed
	private Stack 			m_speedThresholdStack;
	
	//lock guarding creation of the singleton instance
	private static final Object       m_singltonInstanceLock = new Object();
	/**
	 * Volatile so the unlocked first null check in getInstance never sees a partly constructed
	 * instance.
	 */
	private static volatile GPSManager 	  m_singletonInstance = null;
	private GPSTargetCheckAnalysis    m_targetAnalyzer;  // Not created unless needed
	private GPSInfo m_LastGPSForOdoCalc; // Holds the last GPS used for Odometer calculation
	private GPSInfo m_loginGPS; //holds the login session gpsinfo...
	private double m_loginOdometer; //hold the login odometer reading
	private double m_departureOdometer; //holds the odometer reading at the time of last departure...
	private double m_currentOdometer; //holds the current overall odometer reading for the login session...
	/**
	 * Yards travelled but not yet added to the odometer, because their converted value is still
	 * below UPDATE_ODOMETER_THRESHOLD.
	 */
	private double m_deltaOdoDistanceYds; //delta GPS distance between current loc and last location...
	/**
	 * Both geodesy objects are created lazily on the first getDistanceInYards call and then
	 * reused.
	 */
	private Ellipsoid m_EllipsoidReference;
	private GeodeticCalculator m_GeoCalc;
	
	/**
	 * One mile is 1760 yards, so one yard is about 1/1760 = 0.000568182 miles.
	 */
	private static final double YARDS_TO_MILES= 0.000568182;
	/**
	 * One yard is 0.9144 metres, so one yard is 0.0009144 km.
	 */
	private static final double YARDS_TO_KILOMETERS= 0.0009144;
	/**
	 * Minimum converted distance, in miles or kilometres depending on the metric property, before
	 * buffered yards are added to the odometer.
	 */
	private static final double UPDATE_ODOMETER_THRESHOLD= 0.1d;
	
	//first instance - singleton instance needs a reference to 
	//MainAnchorPoint...
	private GPSManager( MainAnchorPoint anchor )
	{
		m_AnchorPt = anchor;
		m_LastGPSInfo = null;
		m_GPSReportTimer = null;
		m_speedThresholdStack = new Stack();
		//ensure configData is loaded before creating the GPS instance
		m_AnchorPt.getConfigData();
		//create ths automatic arrive-depart manager
		m_oGPSAutpArriveDepartManager = new AutoArriveDepartManager( m_AnchorPt );
		// The GPS object gets a reference to this manager and is created only after config data
		// has been loaded.
		m_oGPS = new GPS ( m_AnchorPt, this );
		//start the target GPS analyzer thread
		try {
			// A failure here is only logged, so the manager is still constructed without the
			// target analyzer thread.
			m_AnchorPt.getTargetMgr().startTargetsGPSAnalyzerThread();
		} catch( Exception e) {
			if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 ) {
				RMLogger.getInstance().log( this, "Error starting target gps analyzer thread.", RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}

	/**
	 * Returns the singleton instance, creating it with the given anchor if needed.
	 * @return the singleton instance of GPSManager
	 */
	static public GPSManager getInstance(MainAnchorPoint anchor )
	{
		// Double-checked locking: the lock is taken only while no instance exists, and the second
		// check stops two racing threads from both constructing one.
		if ( m_singletonInstance  == null ) {
			synchronized (m_singltonInstanceLock) {
				if( m_singletonInstance == null ) {
					m_singletonInstance = new GPSManager( anchor  );
					// Registration happens inside the lock, once per created instance. Any anchor
					// passed to later calls is ignored, because the first caller of either
					// getInstance decides the anchor.
					AndroidGPSSettingAdapter.getInstance().registerGPSSettingListener(m_singletonInstance);
				}
			}
		}
			
		return m_singletonInstance;
	}
	
	/**
	 * Returns the singleton instance, creating it with the main anchor if needed.
	 * @return the singleton instance of GPSManager
	 */
	public static GPSManager getInstance() {
		
		if ( m_singletonInstance  == null ) {
			synchronized (m_singltonInstanceLock) {
				if( m_singletonInstance == null ) {
					// Shares the lock and field with the anchor-taking overload, so only one
					// instance is ever created whichever overload runs first.
					m_singletonInstance = new GPSManager( MainAnchorPoint.getAnchor() );
					AndroidGPSSettingAdapter.getInstance().registerGPSSettingListener(m_singletonInstance);
				}
			}
		}
		
		return m_singletonInstance;
	}
	
	/**
	 * Method to get the GPS device object
	 * @return GPS device object
	 */
	public GPS getGPS(){
		return this.m_oGPS;
	}
	
	public static GPSInfo getLatestGPS() {
		
		return GPSManager.getLatestGPS(MainAnchorPoint.getAnchor());
	}
	
	public static GPSInfo getLatestGPS(MainAnchorPoint anchor) {

		try {
			// Returns null, not the fallback below, when an instance exists but no fix has been
			// stored yet.
			return GPSManager.getInstance(anchor).getLastAVL();
		} catch (Exception e) {
			if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN ) != 0 ) {
				RMLogger.getInstance().log ( GPSManager.class, "NO GPS!!!!", RMLogger.DEBUG_CAT_WARN );
			}
		}

		// Fallback used only when getting the instance throws: an empty fix with status 'a',
		// stamped with the server-synchronized clock when available, else device time.
		GPSInfo fail = new GPSInfo().getEmptyGPSInfo();
		fail.setStatus('a');
		if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer()) {
			fail.setGPSPositionTime(AppClock.getCurrentMiliseconds());	
		} else {	
			fail.setGPSPositionTime(System.currentTimeMillis());
		}
		return fail;
	}
		

	public GPSTargetCheckAnalysis getTargetCheckAnalyzer( ManifestUnitOfWorkDO muw ){
		// Created and registered as a GPS event listener only once; later calls return the
		// existing analyzer and ignore muw, unlike startGPSTargetCheckAnalyzer.
		if ( m_targetAnalyzer == null ){
			m_targetAnalyzer = new GPSTargetCheckAnalysis( muw );
			GPSEventDispatcher.getInstance().addGPSEventListener( m_targetAnalyzer );
		}
		
		return m_targetAnalyzer;
	}

	static public void stopGPSManager() {
					
	}
	
	/**
	 * This starts the GPS location update thread.
	 * @throws WirelessClientException 
	 * 
	 */
	public void startGPSThread() throws WirelessClientException{

		String deviceId = m_AnchorPt.getConfigData().getDeviceID();
		// A null device ID means config data is not initialized, so nothing is started and the
		// caller gets a WirelessClientException.
		if ( deviceId == null ) {
			throw new WirelessClientException("Cannot startGPSTimerTask - deviceId is null; configData has not been initialized.");
		}else {
			try {
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
					RMLogger.getInstance().log ( this, "Starting GPS processing thread - "
							+ " new GPSProcessor().", RMLogger.DEBUG_CAT_INFO );					
				}
				// Any exception from starting the location updates is wrapped in a
				// WirelessClientException carrying its text.
				m_oGPS.startLocationUpdateThread();
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					RMLogger.getInstance().log ( this, "Thread returned control to GPSManager.", RMLogger.DEBUG_CAT_FLOW );					
				}
				
			} catch (IllegalArgumentException e) {
				throw new WirelessClientException("Caught IllegalArgumentException in startGPSTimerTask - " + e.toString());
			} catch (Exception e) {
				throw new WirelessClientException("Caught Exception in startGPSTimerTask - " + e.toString());
			}
		} 
	}
	
	
	public void enableSystemGPSSetting() {

		// Only ever turns the system GPS on, and only when it is off and the user option allows
		// it; it never turns it off.
		if( !AndroidGPSSettingToggler.getInstance().isGPSEnabled() && m_GPSUserEnabled == true  ) {
			
			AndroidGPSSettingToggler.getInstance().enableGPS();
		}
		
	}

	public void setUserGPSOption( boolean option ) {
		
		m_GPSUserEnabled = option;
	}

	public boolean getUserGPSOption() {
		
		return m_GPSUserEnabled;
	}
	
	public void startGPSRecorder(){
		
        // The recorder is created at most once per manager, and only when recording is enabled. If
        // construction throws, the field stays null and a later call tries again.
        if(m_GPSRecorder == null && MainAnchorPoint.getAnchor().isGPSRecordingEnabled()){        	        	
            try {          	
               m_GPSRecorder = new GPSRecorder();
               m_GPSRecorder.start();         
            } catch (Exception e) {
              e.printStackTrace(); 
            } 
        }   
	}
	
	/**
	 * This starts the GPS report timer thread.
	 * It sends GPS location messages OTA at regular user defined time intervals. 
	 * @param lGpsInterval interval in seconds when to send GPS position reports...
	 * @throws WirelessClientException 
	 * 
	 */
	public void startGPSReportThread( long lGpsInterval ) throws WirelessClientException{
			try {			
				
				// The interval is in seconds. Zero or negative means no periodic reports, and any
				// timer already running is left as it is.
				if(lGpsInterval<=0){
					RMLogger.getInstance().log ( this, "LoginResponse from rmgate indicates that gpsTimeInterval is '0' i.e. don't send gps info "
							+ "messages at regular time intervals at all. So rmmobile is not starting the timerTask to send gps messages at regular intervals."
							, RMLogger.DEBUG_CAT_INFO );	
				}else{
					
					// Seconds to milliseconds; for example 30 becomes 30000.
					long intervalMillis = lGpsInterval*1000;
					RMLogger.getInstance().log ( this, "Will be sending GPS reports every: "+intervalMillis/1000 +" seconds.", RMLogger.DEBUG_CAT_INFO );					
					
					// A live timer gets the new interval instead of a second timer thread being
					// started.
					if ( m_GPSReportTimer != null && m_GPSReportTimer.isAlive()) {
						m_GPSReportTimer.setGPSInterval(intervalMillis);
					} else {
						m_GPSReportTimer = new GPSReportTimer( m_AnchorPt, this, intervalMillis );
						m_GPSReportTimer.start();
					} 
				}
									
			} catch (IllegalArgumentException e) {
				throw new WirelessClientException("Caught IllegalArgumentException in startGPSTimerTask - " + e.toString());
			} catch (Exception e) {
				throw new WirelessClientException("Caught Exception in startGPSTimerTask - " + e.toString());
			}
	}

	
	public void resetGPSThread() throws WirelessClientException
	{		
		String deviceId = m_AnchorPt.getConfigData().getDeviceID();
		if ( deviceId == null ) {
			throw new WirelessClientException("Cannot resetGPSTimerTask - deviceId is null; configData has not been initialized.");
		}else {
			try {

				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
					RMLogger.getInstance().log ( this, "Starting GPS processing thread - "
							+ " new GPSProcessor().", RMLogger.DEBUG_CAT_INFO );					
				}
				
				// Resets the device first, then rebuilds the report timer from the configured
				// interval.
				m_oGPS.resetGPS();

				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
					RMLogger.getInstance().log ( this, "Thread returned control to GPSManager.", RMLogger.DEBUG_CAT_INFO );					
				}
				
				int lGpsInterval;
					
				// An interval below 1 second is replaced by the 60-second default, which is also
				// written back to config; for example 0 becomes 60000 ms and 15 becomes 15000 ms.
				if ( m_AnchorPt.getConfigData().getGPSInterval()<1 ) {
					lGpsInterval = 60000;
					m_AnchorPt.getConfigData().setGPSInterval(60); // set back to default, 60 sec.
				} else {
					lGpsInterval = (m_AnchorPt.getConfigData().getGPSInterval())*1000; // in mili-seconds...
				}
										
				if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0 ) {
					RMLogger.getInstance().log (this, "reset - lGpsInterval: "+lGpsInterval, RMLogger.DEBUG_CAT_GPS );
				}
				
				// Unlike startGPSReportThread, this always replaces the timer with a new thread,
				// even when one is alive.
				resetGPSTimerTask( lGpsInterval );
									
			} catch (IllegalArgumentException e) {
				throw new WirelessClientException("Caught IllegalArgumentException in resetGPSTimerTask - " + e.toString());
			} catch (Exception e) {
				throw new WirelessClientException("Caught Exception in resetGPSTimerTask - " + e.toString());
			}
		} 
	}

	
	
	
	/**
	 * This stops the GPS report timer thread...
	 * 
	 */
	public void stopGPSThread(){
		
		if ( m_GPSReportTimer != null ) {
			m_GPSReportTimer.terminate();
			// Clearing the field lets a later startGPSReportThread create a fresh timer instead of
			// reusing a terminated one.
			m_GPSReportTimer = null;
		}
	}
	
	/**
	 * newInterval is already in milliseconds and is passed on without conversion. Any existing
	 * timer is terminated before the replacement starts.
	 */
	public void resetGPSTimerTask( long newInterval ) throws WirelessClientException{
		
		try {				
			if ( m_GPSReportTimer != null ) {
				m_GPSReportTimer.terminate();
			}
			m_GPSReportTimer = new GPSReportTimer( m_AnchorPt, this, newInterval );			
			m_GPSReportTimer.start();
		} catch (IllegalArgumentException e) {
			throw new WirelessClientException("Caught IllegalArgumentException in startGPSTimerTask - " + e.toString());
		} catch (Exception e) {
			throw new WirelessClientException("Caught Exception in startGPSTimerTask - " + e.toString());
		}
	}
	
	public void startGPSTargetCheckAnalyzer( ManifestUnitOfWorkDO muw ){
		// The first call creates and registers the analyzer; later calls only point the existing
		// one at the new unit of work.
		if ( m_targetAnalyzer== null ){
			m_targetAnalyzer = new GPSTargetCheckAnalysis( muw );
			GPSEventDispatcher.getInstance().addGPSEventListener( m_targetAnalyzer );
		} else {
			m_targetAnalyzer.setMUW(muw);
		}
	}
	
	/**
	 * Wrapper call that just updates real-time GPSInfo electronic data
	 * @param oGPSInfo the newly polled LastGPSInfo
	 */
	public void setLastAVL( GPSInfo oGPSInfo ) {
				
		// Null fixes are ignored, so the last good fix is kept.
		if( oGPSInfo != null)
		   m_LastGPSInfo = oGPSInfo;
	}
	/**
	 * Gets the last real-time GPSInfo electronic data
	 * @return GPSInfo data 
	 */
	public GPSInfo getLastAVL() {
		
		if( m_LastGPSInfo != null )
			  
			  return m_LastGPSInfo;
			else 		
			return null;
	}
	
	public static boolean isRunning()
	{

		// True once either getInstance has created the instance; nothing in this class sets it
		// back to null.
		return (m_singletonInstance != null );
	}

	public GPSInfo getLastSentGPSInfo() {
		return m_LastSentGPSInfo;
	}
	public void setLastSentGPSInfo(GPSInfo newval) {
		// Logging happens only when GPS debug logging is on and a value is given; the field is set
		// either way, including to null.
		if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0 ) {				
			if ( newval != null ) { // If provided, then log the last GPSInfo sent!							
				RMLogger.getInstance().log( this, "Setting setLastSengGPSInfo - time - " + newval.getGPSPositionTime(), RMLogger.DEBUG_CAT_GPS );
			}
		}

		m_LastSentGPSInfo = newval;
	}

	public int getIdleCount() {
		return m_idleCount;
	}
	public void resetIdleCount(){
		m_idleCount = 0;
	}
	public void incrementIdleCount(){
		
		m_idleCount++;
	}

	public MainAnchorPoint getAnchorPoint() {
		return m_AnchorPt;
	}

	/**
	 * Each crossing above a threshold pushes its label and each belowThreshold pops the newest
	 * one, so the top is the highest threshold still exceeded. A pop on an empty stack is skipped.
	 */
	public void aboveThreshold(String threshold) {
		this.m_speedThresholdStack.push( threshold );
	}

	public void belowThreshold() {
				
		if ( !this.m_speedThresholdStack.isEmpty() ) {
			this.m_speedThresholdStack.pop();
		}
	}

	public String getLastThresholdCrossed() {
		
		if( !this.m_speedThresholdStack.isEmpty() )
			{
			return (String) this.m_speedThresholdStack.peek();
		    }
		else{
			// An empty string, not null, signals that no threshold is currently crossed.
			return "";
		}
	}

	public boolean isThresholdStackEmpty() {
	
		return this.m_speedThresholdStack.isEmpty();
	}
	
	public void clearThreshHoldCrossedStack() {
		while ( !m_speedThresholdStack.isEmpty() ) {
			m_speedThresholdStack.pop();
		}
	}

	
	public void setLoginGPS( GPSInfo oGPSInfo ){
		if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 ) {
				// When flow logging is on, oGPSInfo must be non-null because its position time is
				// read here.
				RMLogger.getInstance().log( this, "Setting setLoginGPS - time - " + oGPSInfo.getGPSPositionTime(), RMLogger.DEBUG_CAT_FLOW );				
		}
		m_loginGPS = oGPSInfo;
	}
	public GPSInfo getLoginGPS(){return m_loginGPS;}
	
	
	public void setLoginOdometer( double odometer ){ this.m_loginOdometer = odometer; }
	public double getLoginOdometer(){ return this.m_loginOdometer; }
	
	public void setDepartureScrOdometer( double odometer ){
		this.m_departureOdometer = odometer;
		// Raises the current reading to at least the departure reading; for example current 100
		// and departure 120 give current 120.
		if ( m_currentOdometer < m_departureOdometer ) {
			this.m_currentOdometer = this.m_departureOdometer;
		}
	}

	public double getLastDepartureScrOdometer(){ return this.m_departureOdometer; }
	public void setCurrentOdometer(double odometer) { this.m_currentOdometer = odometer; }
	//this updates the current overall odometer reading of the vehicle...
	public void updateCurrentOdometer(double odometer) {
		// Stores the value and then calls getCurrentOdometer so it is clamped and pushed to the
		// anchor point.
		setCurrentOdometer(odometer);
		getCurrentOdometer(); //call method with checks...
	}
	public String getCurrentOdometerStr(){
		// Called first so the anchor's stored odometer is up to date before its string form is
		// read.
		getCurrentOdometer(); //make sure odometer reading is uptodate...
		return m_AnchorPt.getLastOdometerString();
	}
	public double getCurrentOdometer(){ 
		// The reading is clamped to the largest of current, login and departure, then stored on
		// the anchor on every call. For example current 50, login 80 and departure 70 return 80.
		if( m_currentOdometer < m_loginOdometer ) {
			m_currentOdometer= m_loginOdometer;
		}
			
		if( m_currentOdometer < m_departureOdometer ) {
			m_currentOdometer= m_departureOdometer;
		}
		m_AnchorPt.setOdometer( m_currentOdometer );
		return m_currentOdometer;		
	}
	
	public GPSInfo getLastGPSForOdoCalc() {
		return m_LastGPSForOdoCalc;
	}
	public void setLastGPSForOdoCalc(GPSInfo lastGPSForOdoCalc) {
		m_LastGPSForOdoCalc = lastGPSForOdoCalc;
	}

	public double getDeltaOdoDistanceYds(){ return this.m_deltaOdoDistanceYds; }
	/**
	 * Builds a synthetic fix with status 'Z', the current time and the address coordinates, and
	 * that fix always becomes the new baseline. When the address, the previous baseline or its
	 * coordinates are missing, no distance is counted. Only a positive distance is passed on, so
	 * the -1 error value and zero are dropped.
	 */
	public void estimateAsTheCrowFliesOdometer( AddressDO currentAddress ){

		//let us create a fake GPS to calculate distance...
		GPSInfo latestGPSLocation=  GPSInfo.getEmptyInfo();
		latestGPSLocation.setStatus('Z');
		latestGPSLocation.setGPSPositionTime(getCurrentTime());

		//address null make sure we log it ..

		if(currentAddress == null )
		{
			RMLogger.getInstance().w(this, "Unable to estimate odometer because current address is null");
			setLastGPSForOdoCalc(latestGPSLocation);
			return;
		}
		latestGPSLocation.setLatitude(currentAddress.getLatitude());
		latestGPSLocation.setLongitude(currentAddress.getLongitude());

        //just getting our last GPS
        
		GPSInfo lastLocation=getLastGPSForOdoCalc();
		
		if ( lastLocation == null ) {
			RMLogger.getInstance().w(this, "unable to estimate odometer because last location is null");
			setLastGPSForOdoCalc(latestGPSLocation);
			return;				
		}

		//if the last location is valid, let us calculate distance...
		if( !((lastLocation.getLatitude().indexOf(".")>0) && (lastLocation.getLongitude().indexOf(".")>0)))
		{
			RMLogger.getInstance().w(this, "unable to estimate odometer because last location is Invalid");
			setLastGPSForOdoCalc(latestGPSLocation);
			return;
		}
		double deltaDistanceYds=distanceYrdsFromLatest(latestGPSLocation);
		if( deltaDistanceYds > 0 ){
			setDeltaOdoDistanceYds( deltaDistanceYds );
		} 
		//lets update ourlast location...
		setLastGPSForOdoCalc(latestGPSLocation);
	}

  
	//Utility method to get the current time - server synchronized or Android..
	private long getCurrentTime() {
		long currentTime;
		// Prefers the server-synchronized clock so odometer fixes carry the same time base as
		// fixes from getLatestGPS.
		if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer()) {
			currentTime = AppClock.getCurrentMiliseconds();	
		} else {	
			currentTime = System.currentTimeMillis();
		}
		return currentTime;
	}
	/**
	 * Returns 0 when there is no baseline or either position lacks a decimal point in its
	 * coordinates. Otherwise it returns the geodesic distance in yards, or -1 when the coordinates
	 * cannot be parsed.
	 */
	public double distanceYrdsFromLatest(GPSInfo latestGPSLocation)
	{
		double deltaDistanceYds=0.0;
		GPSInfo lastLocation=  getLastGPSForOdoCalc();
		if (lastLocation==null)
			return deltaDistanceYds;
		if( (lastLocation.getLatitude().indexOf(".")>0) && (lastLocation.getLongitude().indexOf(".")>0))
		{
			if( !((latestGPSLocation.getLatitude().indexOf(".")>0) && (latestGPSLocation.getLongitude().indexOf(".")>0)))
			{
				RMLogger.getInstance().w(this, "Can not make odometer estimate as current GPS location has no Longitude information");
			}
			else
			{

				deltaDistanceYds=getDistanceInYards(lastLocation.getLatitude(),lastLocation.getLongitude(),latestGPSLocation.getLatitude(),latestGPSLocation.getLongitude());
			}
		}
		else
			RMLogger.getInstance().w(this, "Can not make odometer estimate as last GPS location has no Latitude information");
		return deltaDistanceYds;

	}
	
	//Uses the gavaghan geodesy API to get the distance in meters between two geo locations and returns yards.
	public double getDistanceInYards(String lastlat, String lastlon, String currlat, String currlon )
	{
		// Ellipsoidal distance on the WGS84 ellipsoid in metres, times 1.09361 to give yards; for
		// example 1000 m becomes 1093.61 yards. Any parse or calculation exception is logged and
		// -1 is returned.
		try {
			if( m_GeoCalc == null ) {
				m_GeoCalc = new GeodeticCalculator();
			}
			if( m_EllipsoidReference == null ){
				m_EllipsoidReference = Ellipsoid.WGS84;
			}
			GeodeticCurve geoCurve = m_GeoCalc.calculateGeodeticCurve(m_EllipsoidReference, 
					new GlobalCoordinates(Double.parseDouble(lastlat), Double.parseDouble( lastlon )), 
					new GlobalCoordinates(Double.parseDouble(currlat), Double.parseDouble( currlon )));
			RMLogger.getInstance().g( this, "Distance calculated btw last location  "+lastlat+"/"+lastlon+" and current location: " + currlat+"/"+currlon+ " is "+geoCurve.getEllipsoidalDistance() +" meters; "+(geoCurve.getEllipsoidalDistance() *1.09361)+" yards");
			return(geoCurve.getEllipsoidalDistance() * 1.09361); // convert to Yards...
			
		} catch (Exception e) {
			if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0 ) {
				RMLogger.getInstance().log( this, "calculating distance In yards resulted in exception: "+e.toString(), RMLogger.DEBUG_CAT_WARN );
			}
			
			e.printStackTrace();
		}
			
		return -1.0d; // Error !
	}
	
	public void setDeltaOdoDistanceYds( double deltaOdoDistanceYds ){
		
		//if WVA is enabled and alive, do not calculate the deltaOdoDistance based on GPS movement..
		if(	!MainAnchorPoint.getAnchor().getConfigData().isWVAEnabled() 
				||  MainAnchorPoint.getAnchor().getRMMobileActivity().isWVAdead() ) {
			
			if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 ) {
				RMLogger.getInstance().log( this, "setDeltaOdoDistanceYds - m_deltaOdoDistanceYds: "+m_deltaOdoDistanceYds+
						" deltaOdoDistanceYds: "+deltaOdoDistanceYds+ " current odometer value is: "+m_currentOdometer, RMLogger.DEBUG_CAT_FLOW );				
			}
			
			// The buffer keeps growing across calls until its converted value reaches the
			// threshold. For example 150 yards is about 0.085 miles and is held; another 30 yards
			// makes 180 yards, about 0.102 miles, which is applied.
			m_deltaOdoDistanceYds += deltaOdoDistanceYds; //accumulate deltaOdoDistance...

			double valueToSubmit = 0d;
			String headerString = "";

			// device property bit 0x1000 selects odometer in kilometers
			if ( (m_AnchorPt.getConfigData().getDeviceProperties()&ConfigData.PROP_METRIC) == ConfigData.PROP_METRIC ) { // is bit set??
				 // In metric mode 110 yards is about 0.1006 km, just enough to be applied.
				 valueToSubmit = m_deltaOdoDistanceYds*YARDS_TO_KILOMETERS;
				 headerString = " (kms) is %s 1km; so%sadding it to current odometer value; making the current odometer: %f kms.";
			} else {
				 valueToSubmit = m_deltaOdoDistanceYds*YARDS_TO_MILES;
				 headerString = " (miles) is %s 1mile; so%sadding it to current odometer value; making the current odometer: %f miles.";
			}
			
			if(valueToSubmit >= UPDATE_ODOMETER_THRESHOLD){
				 // The buffer is cleared before the odometer is updated, so the log below always
				 // shows 0 yards remaining.
				 m_deltaOdoDistanceYds = 0d;
				 // Goes through updateCurrentOdometer so the new value is also clamped against the
				 // login and departure readings and stored on the anchor.
				 updateCurrentOdometer( m_currentOdometer + valueToSubmit );
				 if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 ) {
					 RMLogger.getInstance().log(this, "deltaOdoDistance(yards): "+m_deltaOdoDistanceYds+ " - "+valueToSubmit + String.format(headerString, ">", " ", m_currentOdometer), RMLogger.DEBUG_CAT_FLOW);
				 }
			}else{
				if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 ) {
					RMLogger.getInstance().log(this, "deltaOdoDistance(yards): "+m_deltaOdoDistanceYds+ " - "+valueToSubmit + String.format(headerString, "<", " NOT ", m_currentOdometer), RMLogger.DEBUG_CAT_FLOW);
				}
			}
		
			
		}
		
	}
	
	@Override
	public void onGPSEnabled() {
		// Called when the system GPS setting turns on; only informs the user.
		UIController.getInstance().showOKDialog("GPS Status Change", "GPS is now enabled");
	}

	@Override
	public void onGPSDisabled() {
		// Called when the system GPS setting turns off; asks the user to re-enable it.
		UIController.getInstance().showGPSEnableDialog();
	}

	/**
	 * start the auto arrive-depart manager
	 */
	public void startAutoArriveDepartAnalyzer() throws Exception{

		// Recreated here if null, so start, stop and get all work on a manager even if the field
		// was cleared.
		if( m_oGPSAutpArriveDepartManager == null ){
			m_oGPSAutpArriveDepartManager = new AutoArriveDepartManager( m_AnchorPt );
		}
		m_oGPSAutpArriveDepartManager.startAutoArriveDepartAnalyzerThread();		
	}

	/**
	 * stop the auto arrive-depart manager
	 */
	public void stopAutoArriveDepartAnalyzer() throws Exception{

		if( m_oGPSAutpArriveDepartManager == null ){
			m_oGPSAutpArriveDepartManager = new AutoArriveDepartManager( m_AnchorPt );
		}
		m_oGPSAutpArriveDepartManager.stopAutoArriveDepartAnalyzerThread();		
	}
	
	/**
	 * get the auto arrive-depart manager
	 */
	public AutoArriveDepartManager getAutoArriveDepartManager(){
		
		if( m_oGPSAutpArriveDepartManager == null ){
			m_oGPSAutpArriveDepartManager = new AutoArriveDepartManager( m_AnchorPt );
		}
		return m_oGPSAutpArriveDepartManager;
	}
	
}
