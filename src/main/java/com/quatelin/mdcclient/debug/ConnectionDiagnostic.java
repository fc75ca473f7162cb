package com.quatelin.mdcclient.debug;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Connection Diagnostic methods for testing connectivity from the MDC to
 * various servers and send the results to the log file.
 */
public class ConnectionDiagnostic {
    /**
     * These are the possible enumerated results for the TestResult test
     * @see canReachRMGateAddress()
     */
    public enum TestResult {
        /**
         * Test passed, the test server is reachable
         */
        REACHABLE,
        /**
         * Test passed, however the connection to the server was refused, this
         * usually is a firewall port issue with the server.
         */
        CONNECTION_REFUSED,
        /**
         * Test Failed, the test server is not reachable, this usually indicates
         * a network routing issue or a node issue to any point past the 
         * carrier's cellular entry point.
         */
        UNREACHABLE,
        /**
         * Test Failed, the test server could not be resolved, this usually 
         * indicates a DNS or DNS host setting issue. 
         */
        UNKNOWN_HOST,
        /**
         * Test Failed, an unknown condition during the test was encountered.
         */
        UNKNOWN_ERROR
    }
    
    /**
     * Test to determine whether or not the RMGate address can be reached.
     * @return The TestResult of the test.
     */
    public static TestResult canReachRMGateAddress() {
        String serverAddress = MainAnchorPoint.getAnchor().getConfigData()
                .getServerIP();
        int serverPort = Integer.valueOf(MainAnchorPoint.getAnchor()
                .getConfigData().getServerPort()).intValue();
        return testConnection(serverAddress, serverPort);
    }
    
    /**
     * Test to determine whether or not the vendor web site can be reached.
     * @return The TestResult of the test.
     */
    public static TestResult canReachRouteMatchDotCom() {
        return testConnection("www.vendor-site.example", 80);
    }
    
    /**
     * Test to determine whether or not a server, given it's retrievable name 
     * or IP is reachable on it's TCP port.
     * @return The TestResult of the test.
     */    
    private static TestResult testConnection(String hostOrIP, int port) {
        Socket socket = null;
        TestResult result = TestResult.UNKNOWN_ERROR;
        
        try {
            // The connect has no explicit timeout, so it can block for the system connect timeout.
            // The socket is only opened to test reachability and is closed in finally.
            socket = new Socket(hostOrIP, port);
            result = TestResult.REACHABLE;
        }
        catch (UnknownHostException e) {
            // UnknownHostException is itself an IOException, so it must be caught before the
            // general IOException handler.
            result = TestResult.UNKNOWN_HOST;
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
                RMLogger.getInstance().log(ConnectionDiagnostic.class,"Unknown Host Exception during Connection Diagnostics, " +
                    "this is normal." + e.getMessage()+UsefulTools.getExceptionStackTrace(e) , RMLogger.DEBUG_CAT_INFO);
            }
        }
        catch (IOException e) {
            // The result is classified by errno text in the exception message. Any other text,
            // such as a timeout, gives UNKNOWN_ERROR.
            if (e.getMessage().contains("EHOSTUNREACH")) {
                result = TestResult.UNREACHABLE;
            }
            else if (e.getMessage().contains("ECONNREFUSED")) {
                result = TestResult.CONNECTION_REFUSED;
            }
            else {
                result = TestResult.UNKNOWN_ERROR;
            }
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
                RMLogger.getInstance().log(ConnectionDiagnostic.class,"IO Excpetion during Connection Diagnostics, " +
                    "this is normal." + e.getMessage()+UsefulTools.getExceptionStackTrace(e) , RMLogger.DEBUG_CAT_INFO);
            }
        }
        finally {
            try {
                // A failure to close is ignored because the result is already decided.
                if (socket != null) {
                    socket.close();
                }
            }
            catch (IOException e) {
                // do nothing
            }
        }
        return result;
    }
    
    /**
     * Attempts to capture and return the IP address the device is using.
     * @return Returns the IP address as a comma delimited string, an empty
     * string is returned if no IP can be found.
     */
    public static String getIPAddresses() {
    	StringBuffer addressString = new StringBuffer();
    	try {
            // A SocketException ends the scan and keeps whatever was gathered, which may be
            // nothing.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface network = networkInterfaces.nextElement();
                Enumeration<InetAddress> addresses = network.getInetAddresses();
                // Only interfaces that are up and not loopback count. Link-local addresses are
                // skipped, while other IPv4 and IPv6 addresses are both kept.
                if (network.isUp() && true != network.isLoopback()) {
                    while (addresses.hasMoreElements()) {
                        InetAddress add = addresses.nextElement();
                        if (!add.isLinkLocalAddress()) {
                            addressString.append(add.getHostAddress() + ",");
                        }
                    }
                }
            }
    	} catch (SocketException e) {
        }

        if (addressString.length() > 0) {
        	return addressString.toString().substring(0, addressString.length() - 1);
        }
        return addressString.toString();
    }
    
    public static List<String> getTraceRoute() {
        return new ArrayList<String>();
    }
}
