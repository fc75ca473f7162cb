/*
 * Sorts the device's connectivity into one status code and stores it on the main anchor via
 * runConnectivityTests. It first needs a connected network with a local IP address, then a
 * complete configuration, then a server time sync taken as proof that RMGate is reachable. The IP
 * helpers read the Wi-Fi manager or walk the network interfaces, and return an empty string when
 * nothing is found or lookup fails.
 */
package com.quatelin.mdcclient.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobileActivity;
import com.quatelin.mdcclient.debug.RMLogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public class RMConnectivityStatusUtils {
	
	/**
	 * Failures 1 and 2 are positive like the success code 100, so the sign alone does not separate
	 * success from failure.
	 */
	public static final int ALL_CHECKS_PASSED = 100;
    public static final int CONFIG_NOTCOMPLETE = -1;
    public static final int NETWORK_UNAVAILABLE = 1;
    public static final int RMGATE_UNAVALABLE = 2;
    
    private static RMConnectivityStatusUtils m_Instance;
    private static RMLogger logger = RMLogger.getInstance();
    
    private RMConnectivityStatusUtils()
    {
    	// Do nothing - singleton
    }

    /**
     * Get instance of RMConnectivityStatusUtils
     * 
     * @return the singleton instance
     */
    public static RMConnectivityStatusUtils getInstance()
    { 
        if (m_Instance == null)
        {
            synchronized(RMConnectivityStatusUtils.class)
            {
                // The second null test inside the lock stops two threads that both saw null from
                // each creating an instance.
                if (m_Instance == null)
                {
                    m_Instance = new RMConnectivityStatusUtils();
                }
            }
        }

        return m_Instance;
    }
    
    //--------------------------------------------------------------------------------
    /*
     * Runs the connectivity checks and stores the result on the anchor.
     */
    public static void runConnectivityTests()
    {     	
    	MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
    	
		// A missing IP address or no active connection yields NETWORK_UNAVAILABLE, and only then
		// are configuration and reachability skipped.
		if (hasIpAddress() && isDeviceOnline())
		{
    		// Configuration is checked before reachability, so an incomplete configuration reports
    		// CONFIG_NOTCOMPLETE even when the server is also unreachable.
    		if (!hasRMGateConfig())
    		{
    			anchor.setConnectivityTestResult(CONFIG_NOTCOMPLETE);
    		}
    		else if (!canReachRMGate())
    		{
    			anchor.setConnectivityTestResult(RMGATE_UNAVALABLE);
    		}
    		else
    		{
    			// All good: network is up, RMGate is reachable and the configuration is complete.
    			anchor.setConnectivityTestResult(ALL_CHECKS_PASSED);
    		}
		}
		else
		{
			anchor.setConnectivityTestResult(NETWORK_UNAVAILABLE);
		}
    }

  //-----------------------------------------------------------------
    public static boolean hasIpAddress()
    {
    	// Uses the anchor's activity, while isDeviceOnline and the IP helpers use
    	// RMMobileActivity.currentActivity, so both must be set before these checks run.
    	final ConnectivityManager connMgr = (ConnectivityManager) MainAnchorPoint.getAnchor().getRMMobileActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	final NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
    	
    	if(activeNetInfo != null &&
    	   activeNetInfo.isConnected())
    	{
    		if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
    		{
    			return (!checkForWifiIPAddress().isEmpty() || !checkForWifiIPAddress().equals("")) ? true : false;
    		}
    		else
    		{
    			return (!checkForMobileIPAddress().isEmpty() || !checkForMobileIPAddress().equals("")) ? true : false;
    		}
    	}
    	
    	return false;
    }
	
	//-----------------------------------------------------------------
	public static boolean isDeviceOnline()
    {
		final ConnectivityManager connMgr = (ConnectivityManager) RMMobileActivity.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo connection = connMgr.getActiveNetworkInfo(); 
	  	return connection != null && connection.isConnected();
    }
    
    //-----------------------------------------------------------------
    public static boolean canReachRMGate()
    {
    	// Reachability comes from the stored time-sync state, not from a new network request.
    	return MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer();
    }
        
    //-----------------------------------------------------------------
    public static boolean hasRMGateConfig()
    {
    	return MainAnchorPoint.getAnchor().getConfigData().isConfigurationComplete();
    }

    //-----------------------------------------------------------------  
	public static String checkForWifiIPAddress()
	{
		String ipAddressString = "";
		Context ctx = RMMobileActivity.currentActivity.getApplicationContext();
		
		try {
			try {	
				WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
				
		    	int ipAddress = wm.getConnectionInfo().getIpAddress();
		    	
		    	// The int holds the address lowest byte first, so 0x0100A8C0 formats as
		    	// 192.168.0.1.
		    	ipAddressString = String.format(Locale.ENGLISH, "%d.%d.%d.%d", 
		    									(ipAddress & 0xff), 
		    									(ipAddress >> 8 & 0xff), 
		    									(ipAddress >> 16 & 0xff), 
		    									(ipAddress >> 24 & 0xff));
			}
			catch (Exception e) {
				logger.i(RMConnectivityStatusUtils.class, "Error while obtaining WiFi IP address " + e.getMessage());
			}
			
			return ipAddressString;
		}
		catch (Throwable t) {
			return ipAddressString;
		}
	}
	
    //-----------------------------------------------------------------  
	public static String checkForMobileIPAddress()
	{
		String ipAddress = "";
		
		try {
			try {
				// Each non-loopback address on each interface overwrites the previous one, so the
				// last one enumerated wins, IPv6 included; none found leaves the empty string.
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						
						if (!inetAddress.isLoopbackAddress()) {
							ipAddress  = inetAddress.getHostAddress();
						}
					}
				}
			}
			catch (SocketException ex) {
				logger.i(RMConnectivityStatusUtils.class, "Error while obtaining mobile IP address " + ex.getMessage());
			}
			
			return ipAddress;
        }
        catch (Throwable t) {
        	return ipAddress;
        }
	}
}
