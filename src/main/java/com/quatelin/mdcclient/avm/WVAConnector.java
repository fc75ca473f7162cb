/*
 * Connects to a WVA device at the IP address from the config, sets HTTPS basic authentication,
 * creates an EngineSpeed alarm and opens the event channel, whose listener keeps the WVAdead flag
 * current. Subscriptions, HTTP server configuration and data fetches run asynchronously and report
 * through WvaCallback, mostly by logging. The one result used elsewhere is the odometer: a
 * successful TotalDistance subscription triggers a fetch that stores the value on MainAnchorPoint.
 */
package com.quatelin.mdcclient.avm;

import com.digi.wva.WVA;
import com.digi.wva.async.AlarmType;
import com.digi.wva.async.EventChannelStateListener;
import com.digi.wva.async.VehicleDataResponse;
import com.digi.wva.async.WvaCallback;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.io.IOException;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the WVA connector between the MDC device and the WVA module.
 */

public class WVAConnector {

	private static final String DEFULT_IP = "203.0.113.10";
	private static final String FAIL_IP = "0.0.0.0";

	private String m_wva_ip = null;
	
	private RMLogger m_logger = RMLogger.getInstance();
	
	/**
	 * Starts true, so isWVAdead reports the device as dead until the event channel's onConnected
	 * callback clears it.
	 */
	private boolean WVAdead = true; 
	 
	private WVA m_wva;

	public WVAConnector() {
		m_wva_ip = MainAnchorPoint.getAnchor().getConfigData().getWVAIP();
		
		// A null or empty configured IP falls back to FAIL_IP, so the WVA object is never built
		// with a missing address.
		if ("".equals(m_wva_ip) || m_wva_ip == null) {
			m_wva_ip = FAIL_IP;
		}
		
		m_wva = new WVA(m_wva_ip);
	    // Authentication and HTTPS are set before the alarm request below, so that request already
	    // uses them.
	    m_wva.useBasicAuth("admin", "WVA_PASSWORD_PLACEHOLDER").useSecureHttp(true);
	    
	    
	    m_wva.createVehicleDataAlarm ("EngineSpeed", AlarmType.ABOVE,1000f, 10, new WvaCallback<Void>() {
            public void onResponse(Throwable error, Void noValue) {
                if (error != null) {
                	error.printStackTrace();
                } else {
                	m_logger.f(this,"Created alarm on EngineSpeed");
                }
            }
        });
		
	    
	    // Called last, after the WVA object is fully configured, because setListener also opens
	    // the event channel.
	    setListener();
	}

	
	public WVA getWVA() {
		return m_wva;
	}
	
	private void setListener() {
		m_wva.setEventChannelStateListener(new EventChannelStateListener() {
	    	public void onConnected(WVA device) {
	    		m_logger.f(this,"Event channel connected!");
	    		WVAdead= false;
	    	}
	    	
	    	public void onError(WVA device, IOException e)
	    	{
	    		m_logger.e(this,"Listener set failed: " + e.toString());
	    		// A channel error disconnects and marks the device dead without retrying.
	    		device.disconnectEventChannel(true);
	    		WVAdead = true;
	    	}
	    	public void onRemoteClose(WVA device, int port)
	    	{
				m_logger.f(this,"Event channel closed on remote side. Reconnecting...");
	    		// Only a remote close schedules a reconnect, after 15000 ms on the same port;
	    		// onFailedConnection below does not retry.
	    		reconnectAfter(device, 15000, port);
	    		WVAdead = true;
	    	}
	    	public void onFailedConnection(WVA device, int port)
	    	{
	    		m_logger.f(this,"Could not connect to event channel");
	    		WVAdead = true;
	    	}
	    });
		
		// The state listener is registered above before the channel is opened, so the connect
		// outcome reaches it.
		m_wva.connectEventChannel(5000);
	}	
	
	public void subscribeToEngineSpeed() {
	    m_wva.subscribeToVehicleData("EngineSpeed", 15, new WvaCallback<Void>() {
           public void onResponse(Throwable error, Void noValue) {
               if(error != null) {
            	   m_logger.e(this,"Subscription failed " + error.toString());
               } else {
            	   m_logger.f(this,"Subscribed to EngineSpeed");
               }
           }
		});
	}
	
	public void subscribeToOdometer() {
		
		int defaultSubTime = 25;
		
		
		 m_wva.subscribeToVehicleData("TotalDistance", defaultSubTime, new WvaCallback<Void>() {
             public void onResponse(Throwable error, Void noValue) {
                 if(error != null) {
                	 m_logger.e(this,"Subscription failed " + error.toString());
                 } else {
					 m_logger.f(this,"Subscribed to Odometer");
					 // Chained after a successful subscription so the odometer gets a value at
					 // once instead of waiting for the next update.
					 fetchOdometer();
                 }
             }
 		});
	}
	
	public void disableHttpServer() {
			// Builds {"enable":"off","port":80} for the "http" configuration; enableHttpServer
			// sends the same object with "on".
			JSONObject json = new JSONObject();

			try {
				json.put("enable", "off");
				json.put("port", 80);
			} catch (JSONException e) {
				e.printStackTrace();

				// Returns on a JSON error so configure is never sent a half-built object.
				return;
			}

			

			m_wva.configure("http", json, new WvaCallback<Void>() {
				public void onResponse(Throwable error, Void configureComplete) {
					if (error != null) {
						m_logger.e(this,"failed to configure: " + error.toString());
					} else {
						m_logger.f(this,"Disabled HTTP server");
					}
				}

			});
	}
	
	public void enableHttpServer() {
		
			JSONObject json = new JSONObject();

			try {
				json.put("enable", "on");
				json.put("port", 80);
			} catch (JSONException e) {
				e.printStackTrace();
				m_logger.e(this,"Error while setting port: " + UsefulTools.getExceptionStackTrace(e));
				return;
			}

			

			m_wva.configure("http", json, new WvaCallback<Void>() {
				public void onResponse(Throwable error, Void configureComplete) {
					if (error != null) {
						error.printStackTrace();
					} else {
						m_logger.f(this,"Enabled HTTP server");
					}
				}

			});
	}
		
	
	@SuppressWarnings("unused")
	private void fetchEngineSpeed() {
		String endpoint = "EngineSpeed";

		m_wva.fetchVehicleData(endpoint, new WvaCallback<VehicleDataResponse>(){
		         @Override
		         public void onResponse(Throwable error, VehicleDataResponse data){
		         if(error != null) {
		        	 m_logger.e(this,"Error while obtaining engine speed: " + error.toString());
		         }
		         else {
		        	 @SuppressWarnings("unused")
					String value = Double.toString(data.getValue()) ;
		             }
		         }
		});
		}
	
	private void fetchOdometer() {
		    String endpoint = "TotalDistance";

		    m_wva.fetchVehicleData(endpoint, new WvaCallback<VehicleDataResponse>() {
		       @Override
		       public void onResponse(Throwable error, VehicleDataResponse data){
		       if(error != null) {
		    	   error.printStackTrace();
		       } else {
		    	   Double odometer = data.getValue();
			       // Makes the fetched TotalDistance value available to the rest of the client
			       // through the anchor.
			       MainAnchorPoint.getAnchor().setOdometer(odometer);
			       RMLogger.getInstance().f(this, "fetchOdometer returned " + odometer);
		       }
		       
		       
		       }
		       
		    });

	}

private void setDeviceTime() {
    DateTime now = new DateTime();

    // Sends the current local time; a success result is ignored and only errors are printed.
    m_wva.setTime(now, new WvaCallback<DateTime>() {
        @Override
        public void onResponse(Throwable error, DateTime time){
            if(error != null) {
            	error.printStackTrace();
            }
        }
    });

}

//call this to remove the data listener
public void removeDataListener() {
	// Removes the TotalDistance listener only; the EngineSpeed subscription and the alarm stay in
	// place.
	m_wva.removeVehicleDataListener("TotalDistance");
}

public void setDead(boolean b) {
	// Manual override; the next event-channel callback sets the flag again.
	this.WVAdead = b;
}


public boolean isWVAdead() {
	return this.WVAdead;
}
}
