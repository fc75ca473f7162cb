/*
 * Location source that serves three independent requesters, each with its own flag: a one-shot
 * core request, periodic core tracking and real-time UI tracking. The core entry points post their
 * work to a Handler bound to the constructing thread's Looper, so their flag changes and client
 * control run there in order. Subclasses provide the real client through startLocClient,
 * restartLocClient, stopLocClient and changeLocationUpdating. Fixes given to useNewLocation are
 * filtered by quality, throttled for the core and forwarded to the UI. Each fix or release then
 * goes through deactivateLocationUpdating, which either retunes the interval or stops the client
 * once nothing wants tracking and the client has run at least 20 s.
 */
package com.milalia.eptt.android.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Date;
import java.util.List;

public abstract class GenericLocation implements Location {
	protected static final String TAG = "RL";
	
	/**
	 * Gap in ms past which isBetterLocation decides on time alone.
	 */
	protected static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Minimum run time before deactivateLocationUpdating may stop the client; it also sets the
	 * delay of that method's re-check.
	 */
	protected static final int MIN_LOCATION_UPDATE_TIME = 20 * 1000;
	/**
	 * Slack added to the interval before the watchdog timer restarts the client.
	 */
	protected static final int LOC_CHANGE_TIMEOUT = 5 * 1000;
	/**
	 * Interval in ms used while a one-shot or UI request is active. Writing it to samplePeriod
	 * marks the 1-second mode, which the start calls test.
	 */
	public static final int DEFAULT_LOCATION_SAMPLE_TIME = 1 * 1000;
	/**
	 * Degrees are multiplied by this and truncated to int, so latitude 48.1371234 becomes
	 * 48137123.
	 */
	public static final int MAP_SCALE = 1000000;
	
	protected Context ctx;
	protected Util util;
	
	/**
	 * Best fix since the last activation or the last time the provider was found off; null means
	 * any new fix is accepted.
	 */
	protected android.location.Location currentLocation = null;
	protected ServiceListener serviceListener = null;
	protected final Handler handler = new Handler();
	/**
	 * The client is meant to run while any of these three flags is true; isLocDesired tests
	 * exactly this.
	 */
	protected boolean coreWantsTracking = false;
	protected boolean coreActiveTracking = false;
	protected boolean uiWantsTracking = false;
	/**
	 * Interval last requested by the start calls; hasIntervalChanged compares it with getInterval.
	 */
	protected long samplePeriod; // milliseconds
	/**
	 * Period of periodic core tracking, 0 until startTracking sets it. It is used as the interval
	 * when no 1-second requester is active and to throttle core updates.
	 */
	protected long activeSamplePeriod;
	protected Util.Timer locChangeTimer;
	/**
	 * Time of the last fix sent to the core observer. It is reset to 0 when the period changes, so
	 * the next fix passes at once.
	 */
	protected long lastSampleTime;
	/**
	 * Set by realStop and never cleared in this class; once set, deactivateLocationUpdating no
	 * longer stops or retunes the client.
	 */
	protected boolean isStopping;
	/**
	 * Last reported provider state (1 on, 0 off), so the listener hears only transitions. Because
	 * it starts at 0, a first reading of off is not reported.
	 */
	protected int lastLocationState = 0;
	protected long currentUpdateStartTime = 0;

	/**
	 * The core observer gets throttled updates; the UI observer gets every accepted fix while UI
	 * tracking is on.
	 */
	protected Observer coreObserver = null;
	protected Observer uiObserver = null;
	
    public interface ServiceListener {
    	public void providerStateChange(boolean serviceOn);
    }
	
	/**
	 * Must be constructed on a thread with a Looper, because the Handler field binds to it.
	 */
	public GenericLocation(final Context c, final Util u) {
		ctx = c;
		util = u;
		
		Debugger.i(TAG, "RealLocation init");
	}

	@Override
	public void registerObserver(Observer obs) {
		coreObserver = obs;
	}
	
	public void registerUiObserver(Observer obs) {
		uiObserver = obs;
	}
	
	public void setServiceListener(ServiceListener listener) {
		serviceListener = listener;
	}
	
	/**
	 * Runs directly on the caller's thread. It cancels the timer, clears all three flags and stops
	 * the client.
	 */
	public synchronized void realStop() {
		Debugger.i(TAG, "realStop");
		stopLocChangeTimer();
		isStopping = true;
		uiWantsTracking = false;
		coreWantsTracking = false;
		coreActiveTracking = false;
		stopLocClient();
	}
	
	/**
	 * Unlike the core calls, this runs on the caller's thread and returns false without a UI
	 * observer. If another requester already keeps the client running, the interval is changed
	 * only when samplePeriod was not already 1000; for example, after startTracking(1) nothing is
	 * reissued.
	 */
	public boolean startRealTimeTracking() {
		if (uiObserver == null) {
			return false;
		}

		if (!uiWantsTracking) {
			boolean wasEver1SecondDesired = samplePeriod == DEFAULT_LOCATION_SAMPLE_TIME;
			samplePeriod = DEFAULT_LOCATION_SAMPLE_TIME;
			uiWantsTracking = true;
			if (coreWantsTracking || coreActiveTracking) {
				if (!wasEver1SecondDesired) {
					changeLocationUpdating();
				}
			}
			else {
				activateLocationUpdating();
			}
		}
		return true;
	}

	/**
	 * Clears only the UI flag. The deactivate check then either stops the client or falls back to
	 * the periodic interval.
	 */
	public void stopRealTimeTracking() {
		uiWantsTracking = false;
		deactivateLocationUpdating();
	}
	
	/**
	 * Only the latitude and longitude bits are tested; the bits for accuracy and the other fields
	 * do not matter.
	 */
	public static boolean coordinatesValid(LocationInfo loc) {
		return loc != null 
			&& (loc.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE
			&& (loc.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE;
	}
	
	@Override
	public boolean updateCurrentLocation() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Debugger.i(TAG, "updateCurrentLocation: core=" + coreWantsTracking + ", coreActive=" + coreActiveTracking + ", ui=" + uiWantsTracking);
				if (!coreWantsTracking) {
					boolean wasEver1SecondDesired = samplePeriod == DEFAULT_LOCATION_SAMPLE_TIME;
					samplePeriod = DEFAULT_LOCATION_SAMPLE_TIME;
					coreWantsTracking = true;
					if (uiWantsTracking || coreActiveTracking) {
						if (!wasEver1SecondDesired) {
							changeLocationUpdating();
						}
					}
					else {
						activateLocationUpdating();
					}
				}
			}
		});
		
		return true;
	}

	@Override
	public LocationInfo getCurrentLocation(final boolean disableUpdating) {
		Debugger.i(TAG, "getCurrentLocation: disable=" + disableUpdating + ", ui=" + uiWantsTracking);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (disableUpdating) {
					coreWantsTracking = false;
				}
				deactivateLocationUpdating();
			}
		});

		return createLocationInfo(currentLocation);
	}
	
	@Override
	public boolean startTracking(final int sampleTimeSeconds) {
		if (coreObserver == null) {
			Debugger.w(TAG, "Fail startTracking: no observer");
			return false;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				Debugger.i(TAG, "startTracking: " + sampleTimeSeconds + " <- " + samplePeriod/1000 + ", core=" + coreWantsTracking + ", coreActive=" + coreActiveTracking + ", ui=" + uiWantsTracking);
				// For example, 30 sets both periods to 30000 ms, while 255 or more stops periodic
				// tracking.
				if (sampleTimeSeconds < 255) {
					boolean periodUnchanged = samplePeriod == sampleTimeSeconds * 1000;
					if (!periodUnchanged) {
						lastSampleTime = 0;
					}

					activeSamplePeriod = sampleTimeSeconds * 1000;
					samplePeriod = sampleTimeSeconds * 1000;
					// If periodic tracking is already active, a new period alone reissues the request.
					if (!coreActiveTracking) {
					    coreActiveTracking = true;
					    if (uiWantsTracking || coreWantsTracking) {
						    if (!periodUnchanged) {
						    	changeLocationUpdating();
						    }
					    }
					    else {
						    activateLocationUpdating();
					    }
					}
					else if (!uiWantsTracking && !coreWantsTracking && !periodUnchanged) {
						changeLocationUpdating();
					}
				}
				else {
					// stopTracking posts again, so the stop runs after this runnable returns.
					stopTracking();
				}
			}
		});
		return true;
	}
	
	@Override
	public boolean stopTracking() {
		// Clears only the periodic flag; the client keeps running while a 1-second requester
		// remains.
		Debugger.i(TAG, "stopTracking: core=" + coreWantsTracking + ", coreActive=" + coreActiveTracking + ", ui=" + uiWantsTracking);
		handler.post(new Runnable() {
			@Override
			public void run() {
				coreActiveTracking = false;
				deactivateLocationUpdating();
			}
		});		
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isLocationEnabled(final Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// API 19+: new API
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				locationMode = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE);
			}
			catch (final Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			
			Debugger.i(TAG, "isLocationEnabled: " + Build.VERSION.SDK_INT + ": locationMode<" + locationMode + ">");
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		}
		else {
			// API < 19: older API
			final String locationProviders = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			Debugger.i(TAG, "isLocationEnabled: " + Build.VERSION.SDK_INT + ": locationProviders<" + locationProviders + ">");
			return !(locationProviders == null || locationProviders.isEmpty());
		}
	}
	
	public List<String> getLocationProviders() {
		final LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			// Lists only enabled providers.
			return lm.getProviders(true);
		}
		return null;
	}
	
	protected LocationInfo createLocationInfo(android.location.Location loc) {
		// A null fix yields valid == 0, so coordinatesValid fails on it. Otherwise latitude and
		// longitude are always flagged, and each optional field is flagged only when present.
		final LocationInfo location = new LocationInfo();
		location.valid = 0;
		if (loc != null) {
			location.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
			location.latitude = (int)(loc.getLatitude() * MAP_SCALE);
			location.longitude = (int)(loc.getLongitude() * MAP_SCALE);
			
			if (loc.hasAccuracy()) {
				location.accuracy = (int)loc.getAccuracy();
				location.valid |= LocationInfo.IS_VALID_ACCURACY;
			}
			if (loc.hasSpeed()) {
				// Truncated after scaling, so 2.6 m/s becomes 10.
				location.speed = (int)(4 * loc.getSpeed()); // multiply 4 for core
				location.valid |= LocationInfo.IS_VALID_SPEED;
			}
			if (loc.hasAltitude()) {
				location.altitude = (int)loc.getAltitude();
				location.valid |= LocationInfo.IS_VALID_ALTITUDE;
			}
			if (loc.hasBearing()) {
				location.heading = (int)loc.getBearing();
				location.valid |= LocationInfo.IS_VALID_HEADING;
			}
			
			// Whole seconds since the epoch, truncated to int.
			location.timestamp = (int)(loc.getTime() / 1000);
		}
		
		return location;
	}
	
	protected void useNewLocation(final android.location.Location newLocation) {
		if (isBetterLocation(newLocation, currentLocation)) {
			currentLocation = newLocation;
			printLocation("newLocation set", currentLocation);
			
			final LocationInfo location = createLocationInfo(currentLocation);
			if (coreObserver != null) {
				// A fix goes to the core only once 90% of the period has passed since the last one
				// sent. With 30000 ms, a fix 27000 ms later passes, while one 26000 ms later is
				// skipped for the core but still stored and shown to the UI.
				if (currentLocation.getTime() >= lastSampleTime + (activeSamplePeriod * 9 / 10)) {
					lastSampleTime = currentLocation.getTime();
					coreObserver.locationUpdate(location);
				}
				else {
					Debugger.i(TAG, "useNewLocation: Skip location update too early: " + currentLocation.getTime() + " > " + lastSampleTime + " + " + (activeSamplePeriod * 9/10));
				}
			}
			if (uiWantsTracking && uiObserver != null) {
				uiObserver.locationUpdate(location);
			}
		}
		else {
			Debugger.i(TAG, "newLocation: keep old one");
		}
		// Runs for every fix, accepted or not, and so also cancels the watchdog timer.
		deactivateLocationUpdating();
	}
	
	/**
	 * While location is off, the stored fix is dropped on every call, so the next fix is accepted
	 * whatever its quality.
	 */
	protected void updateServiceState() {
		final boolean locationEnabled = isLocationEnabled(ctx);
		Debugger.i(TAG, "updateServiceState locationEnabled=: " + locationEnabled);

		if (locationEnabled) {
			if (lastLocationState != 1) {
				lastLocationState = 1;
				if (serviceListener != null) {
					Debugger.i(TAG, "notify listener location service is on");
					serviceListener.providerStateChange(true);
				}
			}
		}
		else {
			currentLocation = null; // on a provider change disregard the last location
			if (lastLocationState != 0) {
				lastLocationState = 0;
				if (serviceListener != null) {
					Debugger.i(TAG, "notify listener location service is off");
					serviceListener.providerStateChange(false);
				}
			}
		}
	}
	
	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected static boolean isBetterLocation(android.location.Location location, android.location.Location currentBestLocation) {
		printLocation("isBetterLocation: location", location);
		printLocation("isBetterLocation: currentBestLocation", currentBestLocation);
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		final long timeDelta = location.getTime() - currentBestLocation.getTime();
		final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		final boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
		} // If the new location is more than two minutes older, it must be worse
		else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		final int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
		final boolean isLessAccurate = accuracyDelta > 0;
		final boolean isMoreAccurate = accuracyDelta < 0;
		final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		final boolean isFromSameProvider = isSameProvider(location.getProvider(),
														  currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			return true;
		} 
		else if (isNewer && !isLessAccurate) {
			return true;
		} 
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/** Checks whether two providers are the same */
	protected static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
	
	protected long getInterval() {
		// 1000 ms while any 1-second requester is active, otherwise the periodic period.
		return (coreWantsTracking || uiWantsTracking) ? DEFAULT_LOCATION_SAMPLE_TIME : activeSamplePeriod;
	}
	
	protected boolean hasIntervalChanged() {
		return samplePeriod != getInterval();
	}

	abstract protected boolean changeLocationUpdating();
	
	protected void startLocChangeTimer() {
		// For a 30 s period the timer is set to 35000 ms.
		final long timerExpiration = getInterval() + LOC_CHANGE_TIMEOUT;
		Debugger.i(TAG, "startLocChangeTimer: " + locChangeTimer + ", " + timerExpiration);
		// A pending timer is kept; one that fired clears itself and, while tracking is wanted,
		// schedules the next.
		if (locChangeTimer == null) {
			locChangeTimer = new Util.Timer() {
				@Override
				public void expired() {
					locChangeTimer = null;
					restartLocClient();
					if (isLocDesired()) {
						startLocChangeTimer();
					}
				}
			};
			util.scheduleTimer(locChangeTimer, timerExpiration);
		}
	}
	
	protected void stopLocChangeTimer() {
		Debugger.i(TAG, "stopLocChangeTimer: " + locChangeTimer);
		if (locChangeTimer != null) {
			util.cancelTimer(locChangeTimer);
			locChangeTimer = null;
		}
	}
	
	abstract protected void startLocClient();
	
	abstract protected void restartLocClient();
	
	abstract protected void stopLocClient();
	
	protected boolean isLocDesired() {
		Debugger.i(TAG, "isLocDesired: " + coreWantsTracking + ", " + coreActiveTracking + ", " + uiWantsTracking);
		return coreWantsTracking || coreActiveTracking || uiWantsTracking;
	}
	
	protected static final void printLocation(final String text, final android.location.Location loc) {
		Debugger.i(TAG, (text != null ? text : "") + ": " + (loc != null ? (new Date(loc.getTime()) + " ") : "") + (loc != null ? loc.toString() : "null"));
	}
	
	/**
	 * Clears the stored fix so the first new one is accepted, and stamps the start time for the
	 * minimum-run rule. It then refreshes provider state and starts the client. The old timer is
	 * cancelled first because startLocChangeTimer keeps a pending one, and the new timer should
	 * use the current interval.
	 */
	private synchronized void activateLocationUpdating() {
		Debugger.i(TAG, "activateLocationUpdating: core=" + coreWantsTracking + ", coreActive=" + coreActiveTracking + ", ui=" + uiWantsTracking);
		currentLocation = null;
		currentUpdateStartTime = System.currentTimeMillis();
		updateServiceState();
		stopLocChangeTimer();
		startLocClient();
		startLocChangeTimer();
	}
	
	private synchronized void deactivateLocationUpdating() {
		// Cancelling first means that a fix, or any release, ends the current watchdog.
		stopLocChangeTimer();

		if (!isStopping) {
			final long lastStartTimeDiff = System.currentTimeMillis() - currentUpdateStartTime; 
			
			// The client is only stopped once it has been running for at least MIN_LOCATION_UPDATE_TIME
			Debugger.i(TAG, "deactivateLocationUpdating? core=" + coreWantsTracking + ", coreActive=" + coreActiveTracking + ", ui=" + uiWantsTracking + ", diff=" + lastStartTimeDiff);
			// Within the first 20 s the client keeps running; this check runs again once that time
			// has passed, and on each later fix.
			if (!coreWantsTracking && !coreActiveTracking && !uiWantsTracking && lastStartTimeDiff > MIN_LOCATION_UPDATE_TIME) {
				Debugger.i(TAG, "disconnect from google play services");
				stopLocClient();
			}
			else if (coreWantsTracking || coreActiveTracking || uiWantsTracking) {
				// check to see if user adjusted milliseconds for core in the interim
				if (hasIntervalChanged()) {
					changeLocationUpdating();
				}
			}
			else {
				// The re-check waits out the remaining time plus 1 ms; for example, after 12000 ms
				// of running the delay is 8001 ms.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isLocDesired()) {
							deactivateLocationUpdating();
						}
					}
				}, MIN_LOCATION_UPDATE_TIME - lastStartTimeDiff + 1);
			}
		}
	}	
}
