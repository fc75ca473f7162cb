package com.quatelin.mdcclient.gps.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

/**
 * TcpGpsClient is sort of like GPS Device. It listens to NMEA strings over TCP, 
 * and passes them out via the listener.
 * 
 */
public class NmeaTcpClient implements Runnable {

	public static final String SERVERIP = "203.0.113.47";
	public static final int SERVERPORT = 9901;
	
	 //< The OnNmeaMessageTcpListener reference
	private OnNmeaMessageTcpListener mNmeaMessageListener = null;

	 //< Last line read from the server
	private String serverMessage;

	 //< BufferedReader to read data from server.
	BufferedReader in;

	 //< IP address of the external NMEA server
	private String m_nmeaServerIP = null;
	
	 //< The Port for the externally hooked up software to send the data
	private int m_nmeaServerPort;
	

	/**
	 *  Constructor of the class. Sets listener so messages can be passed back.
	 *  
	 */
	public NmeaTcpClient(OnNmeaMessageTcpListener listener) {
		// This constructor leaves the IP null, so run() logs "NMEA IP not valid" and returns
		// without connecting.
		mNmeaMessageListener = listener;
	}
	
	/**
	 *  Constructor of the class. Sets listener and nmea config data
	 *  
	 */
	public NmeaTcpClient(OnNmeaMessageTcpListener listener, String nmeaIP, int nmeaPort) {
		mNmeaMessageListener = listener;
		m_nmeaServerIP = nmeaIP;
		m_nmeaServerPort = nmeaPort;
	}

	/**
	 * Connects once and forwards RMC lines to the listener until the anchor's NMEA-running flag
	 * clears. Any failure ends the thread with no reconnect.
	 */
	public void run() {
		String msg = "TcpGpsClient: Connecting to External NMEA IP: "
				+ String.valueOf(m_nmeaServerIP) + " Port: " + String.valueOf(m_nmeaServerPort);
		RMLogger.getInstance().logDebugToast(this, msg, RMLogger.DEBUG_CAT_GPS);

		// A missing IP, a failed lookup or a failed connect returns before the second try block,
		// so the finally below only runs with a connected socket.
		Socket socket = null;
		
		try {
			// Here we check if the the IP address is valid, if not then we return out of thread
			if(m_nmeaServerIP == null || m_nmeaServerIP.equals("") || m_nmeaServerIP.isEmpty())
			{
				RMLogger.getInstance().logDebugToast(this, "NMEA IP not valid", RMLogger.DEBUG_CAT_ERROR);
				return;
			}
			
			//get the IP of the TCP server name
			InetAddress serverAddr = InetAddress.getByName(m_nmeaServerIP);

			// create a socket to make the connection with the server
			socket = new Socket(serverAddr, m_nmeaServerPort);
		} catch (Exception exp) {
			RMLogger.getInstance().logDebugToast(this, exp.toString(), RMLogger.DEBUG_CAT_ERROR);
			return;
		}
		
		// readLine blocks, so the running flag is rechecked only after the next line arrives. A
		// stop request takes effect only on the next received line or on a socket error.
		try {
			// Create a new reader that can read from the stream
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// Loop, as long as the NMEA thread is running
			while (MainAnchorPoint.getAnchor().isNmeaThreadRunning() == true) {

				// Read the next message in from the stream
				// This is a blocking method that won't return until a message
				// comes in from the server
				serverMessage = in.readLine();
				if (serverMessage == null) {
					break;
				}

				// Notify the listener that we received a server message
				if (serverMessage != null && mNmeaMessageListener != null) {
					// Only pass on the NMEA sentences we are interested in
					if (isNmeaSentenceOfInterest(serverMessage)) {
						mNmeaMessageListener.nmeaMessageReceived(serverMessage);
					}
				}

				// Mark the server message to null
				serverMessage = null;

			} // end of while

			RMLogger.getInstance().logDebugToast(this, "TcpGpsClient: Stopped ", RMLogger.DEBUG_CAT_GPS);

		} catch (Exception e) {
			RMLogger.getInstance().logDebugToast(this, "TcpGpsClient: Socket Error: ", RMLogger.DEBUG_CAT_ERROR);
		} finally {
            // the socket must be closed. It is not possible to reconnect to this socket
            // after it is closed,which means a new socket instance has to be created.
            try {
                socket.close();
            } catch (IOException e) {
            	RMLogger.getInstance().logDebugToast(this, "Exception closing NMEA socket", RMLogger.DEBUG_CAT_ERROR);
            }
        }
	
	} // end of run

	/**
	 * Checks whether the sentence is an RMC sentence (starts with '$' and its
	 * first comma-separated token ends with "RMC").
	 */
	public boolean isNmeaSentenceOfInterest(String nmeaSentence) {
		
		// These are the nmea sentences that we are looking for
		boolean sentenceOfInterestFound = false;

		// NMEA sentences start with $
		if (nmeaSentence.startsWith("$")) {
			// Only the end of the first token is checked, so any talker prefix passes, such as
			// "$GPRMC" or "$GNRMC". A line with no comma is tested as one whole token.
			String[] tokens = nmeaSentence.split(",");
			if (tokens[0].endsWith("RMC")) {
				sentenceOfInterestFound = true;
			}
		}// end of if

		return sentenceOfInterestFound;

	}

} // end of TcpGpsClient Class
