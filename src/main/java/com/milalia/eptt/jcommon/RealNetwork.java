/*
 * Implements the platform Network interface on standard java.net: HTTP(S) requests, UDP and TCP
 * packet sockets, and hostname lookups, all run on their own threads and reported through listener
 * callbacks. Status queries and error codes go through a registered Observer, which is also handed
 * the network-level listener. A socket is used in this order: registerListener, then connect,
 * which starts a sender thread that opens the socket, starts a receiver thread and signals
 * CONNECTED; sendPacket then queues data for the sender, and close stops both threads and closes
 * the socket. An HTTP socket is configured through setters, and startTransaction then runs one
 * request on a worker thread that reports through dataInd or error. Packets are plain new objects,
 * and every free method does nothing.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

public final class RealNetwork implements Network
{
    /**
     * Delay in milliseconds before each monitor check. Timer.schedule with a single delay runs a
     * task once, so the monitor schedules a new task after each check to keep repeating.
     */
    private static final int MONITOR_PERIOD = 1000;
    
    /**
     * Codes passed to Observer.error: the UDP and TCP codes come from the socket sender threads
     * when a socket cannot be created or connected, and the other two come from the monitor.
     */
    public enum Error {
        UDP_BIND_FAILURE,
        TCP_CONNECT_FAILURE,
        INET_ADDR_FAILURE,
        NETWORK_INTERFACE_FAILURE,
    }
    
    /**
     * Supplies link state, signal strength, network type and resend timing to this class and
     * receives its error codes; most status getters here forward to it and fall back to fixed
     * values when none is registered.
     */
    public interface Observer
    {
        boolean isLowerLayerUp(boolean refresh);
        int getSignalStrength();
        int getInitialResendTimeoutBoost();
        int getNetworkType();        
        void registerListener(Listener listener);
        void error(Error errCode);
    }
    
    //Class members
    private static int nextUdpId = 0;
    /**
     * This counter and the UDP one above are shared by all instances and give each new socket an
     * id; the ids only label debug output and thread names.
     */
    private static int nextTcpId = 0;
    
    //Object members
    private NetworkInterface networkInterface = null;
    /**
     * The address the monitor looks for among the live interfaces; while it is null no interface
     * address equals it, so every check reports INET_ADDR_FAILURE.
     */
    private InetAddress localAddress = null;
    
    /**
     * Its single background thread runs the monitor tasks one after another.
     */
    private Timer monitorTimer = new Timer();
    private TimerTask monitorTask = null;
    /**
     * Hostnames with a lookup in flight. A lookup thread delivers its result only if its name is
     * still listed, so removing a name silences that lookup. Vector methods are synchronized, so
     * lookup threads and callers can add and remove concurrently.
     */
    private Vector<String> ongoingResolveHostname = new Vector<String>(2);
    
    private Observer observer = null;
    /**
     * Receives hostname lookup results; resolveHostname refuses to start a lookup while it is
     * null.
     */
    private Listener listener = null;
    
    /**
     * isLowerLayerUp calls the observer directly, so one must be registered before that is used;
     * registerListener forwards its listener only to an observer already set here.
     */
    public void registerObserver(Observer obs) {
        observer = obs;
    }
    
    /**
     * Keeps the listener for lookup results and also hands it to the observer if one is
     * registered; an observer registered afterwards is not given it.
     */
    @Override
    public void registerListener(Listener listener) {
        this.listener = listener;
        if (observer != null) {
            observer.registerListener(listener);
        }
    }
    
    /**
     * Each call returns a new, independent HTTP socket; freeHttpSocket does nothing, so a socket
     * no longer referenced is left to garbage collection.
     */
    @Override
    public HttpSocket createHttpSocket() {
        return new RealHttpSocket();
    }

    @Override
    public void freeHttpSocket(HttpSocket socket) {
    }

    /**
     * The socket keeps a reference back to this network for packets and observer errors; no
     * operating-system socket exists until connect starts its sender thread.
     */
    @Override
    public UdpSocket createUdpSocket() {
        if (networkInterface != null) {
            return new RealUdpSocket(this);
        }
        else {
            return new RealUdpSocket(this);
        }
    }

    @Override
    public void freeUdpSocket(UdpSocket socket) {
    }

    /**
     * As with UDP, the java.net.Socket is only created later on the sender thread started by
     * connect.
     */
    @Override
    public TcpSocket createTcpSocket() {
        return new RealTcpSocket(this);
    }
    @Override
    public void freeTcpSocket(TcpSocket socket) {
    }

    /**
     * Packets are plain new objects and freePacket does nothing, so socket code may call it on any
     * packet it is finished with.
     */
    @Override
    public Packet allocatePacket() {
        return new Packet();
    }
    @Override
    public void freePacket(Packet packet) {
    }
    /**
     * refresh is passed through unchanged; the answer comes entirely from the observer.
     */
    @Override
    public boolean isLowerLayerUp(boolean refresh)
    {
        return(observer.isLowerLayerUp(refresh));
    }
    /**
     * Without an observer no extra resend timeout is added.
     */
    @Override
    public int getInitialResendTimeoutBoost()
    {
        if (observer != null) {
            return observer.getInitialResendTimeoutBoost();
        }
        else {
            return 0;
        }
    }
    /**
     * Starts the lookup on a new thread and returns at once; true only means the lookup was
     * started, and the result arrives later on that thread through listener.addressForHostname.
     */
    @Override
    public boolean resolveHostname(final String hostname)
    {
        if (listener == null) {
            return false;
        }
        
        // Registered before the thread starts, so a cancel issued right after this call already
        // suppresses the callback. Each call adds one entry, so two pending lookups of the same
        // name each remove one entry and each report.
        ongoingResolveHostname.add(hostname);
        
        (new Thread(new Runnable()
        {
            public void run()
            {
                // Values reported when the lookup fails: a null address with the IPv4 type.
                byte[] ret = null;
                int type = Network.IpAddressType.IPv4;

                try
                {
                    // getByName may block on DNS, which is why it runs on this thread; a literal
                    // address string is parsed without a DNS query.
                    InetAddress addr = InetAddress.getByName(hostname);

                    if (addr != null)
                    {
                        // Raw address bytes in network order, 4 for IPv4 and 16 for IPv6.
                        ret = addr.getAddress();
                        if (addr instanceof Inet6Address)
                            type = Network.IpAddressType.IPv6;
                    }
                }
                catch (Exception e){}

                // Any failure in the lookup, such as UnknownHostException, leaves ret null, so the
                // listener learns of the failure through a null address rather than an exception.
                if ((listener != null) && ongoingResolveHostname.contains(hostname))
                {
                    // Removed before the callback, so a later cancel of the same name cannot
                    // affect a lookup already answered.
                    ongoingResolveHostname.remove(hostname);
                    listener.addressForHostname(hostname, type, ret);
                }
            }
        })).start();

        return true;
    }

    /**
     * With a name, drops one pending entry for it so one lookup of that name stays silent; with
     * null, drops every pending lookup. The lookup threads keep running and their results are
     * discarded.
     */
    public void cancelResolveHostname(String hostname)
    {
        try
        {
            if (hostname != null)
                ongoingResolveHostname.remove(hostname);
            else
                ongoingResolveHostname.clear();
        }
        catch (Exception e){}
    }
    
    /**
     * One row of label and value for a debug display; the value is left null.
     */
    public String[][] getDebugInfo()
    {
        String[][] info = new String[1][2];
        info[0][0] = "Network";
        info[0][1] = null;
        
        return info;
    }
    
    //
    // The monitor - reschedules itself once per second and reports
    // an error when the last known local address is gone
    //
    private void monitor()
    {
        // Walks every interface and each address on it, comparing with localAddress by
        // InetAddress.equals.
        try
        {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        
            //See if our last known good interface is still up
            boolean found = false;
        
            // Both loops test found, so the scan stops at the first interface holding the address.
            while (!found && ifaces.hasMoreElements())
            {
                NetworkInterface iface = ifaces.nextElement();
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
            
                while (!found && addresses.hasMoreElements())
                {
                    InetAddress tmp = addresses.nextElement();
                    if (tmp.equals(localAddress))
                    {
                        found = true;
                        break;
                    }
                }
            }
        
            // Reported again on each check while the address stays missing, since the monitor
            // keeps rescheduling after this.
            if (!found)
            {
                Debug.debug0(Debug.DEBUG, "RN: InetAddrFailure");
                observer.error(Error.INET_ADDR_FAILURE);
            }

            // The next check is scheduled only after a scan completes; when either exception below
            // is caught, no new task is scheduled and monitoring stops.
            startMonitorTimer();
        }
        catch (SocketException se)
        {
            Debug.debug0(Debug.DEBUG, "RN: SocketException");
            observer.error(Error.NETWORK_INTERFACE_FAILURE);
        }
        catch (java.lang.NullPointerException npe)
        {
            // A NullPointerException during the scan is reported like the SocketException above
            // and likewise ends monitoring.
            Debug.debug0(Debug.DEBUG, "RN: SocketException");
            observer.error(Error.NETWORK_INTERFACE_FAILURE);
        }
    }
    
    /**
     * A new one-shot task is built for each run, because Timer rejects a TimerTask that has
     * already been scheduled once.
     */
    private void startMonitorTimer()
    {
        monitorTask = new TimerTask()
        {
            public void run()
            {
                monitor();
            }
        };
        
        monitorTimer.schedule(monitorTask, MONITOR_PERIOD);
    }

	/**
	 * Like getSignalStrength below, this returns a fixed fallback value when no observer is
	 * registered.
	 */
	@Override
    public int getNetworkType()
    {
        if (observer != null)
            return observer.getNetworkType();
        return 6;
    }

	@Override
    public int getSignalStrength()
    {
        if (observer != null)
            return observer.getSignalStrength();
        return 0;
    }
    
    //
    // HTTP Socket implementation
    //
    
    public final class RealHttpSocket implements Network.HttpSocket
    {
        /**
         * Each HTTP socket has its own listener, separate from the network-level one, and receives
         * exactly the callbacks of its own requests.
         */
        private Listener listener = null;
        private URL url = null;
        /**
         * Non-null while a request runs; startTransaction and the setters that check it refuse to
         * act until the worker clears it through transactionComplete.
         */
        private Transaction transaction = null;
        
        //Request Method
        private int method = Network.HttpSocket.RequestMethod.GET;
        private boolean followRedirects = true;
        
        //Request Properties
        private String[] properties = new String[8];
        /**
         * Parallel arrays of header names and values filled in order by setProperty; propertyCount
         * is how many slots are used, at most 8.
         */
        private String[] values = new String[8];
        private int propertyCount = 0;
        
        //Request Data
        private byte[] postData = null;
        /**
         * Form fields sent as URL-encoded name=value pairs, with values at the same index in
         * postDataValues; they are ignored when raw postData is set.
         */
        private Vector<String> postDataNames = new Vector<String>(8);
        private Vector<String> postDataValues = new Vector<String>(8);
        
        //Cancel flag
        private boolean canceled = false;
        
        
        //Default c'tor
        public RealHttpSocket()
        {
        }
        
        //Public methods
        
        //Listener registration
        @Override
        public void registerListener(Listener newListener)
        {
            listener = newListener;
        }
        
        //Start the request/response transaction
        @Override
        public boolean startTransaction()
        {
            // Only one request per socket at a time; a second call while one runs returns false
            // and changes nothing.
            if (transaction != null)
                return false;

            transaction = new Transaction(this);
            // Clears a cancel left over from an earlier request so it does not apply to this one.
            canceled = false;
            // The worker reads the url, method, headers and post data from this socket while it
            // runs, which is why the setters are locked out while transaction is set.
            new Thread(transaction).start();
            return true;
        }
        
        /**
         * Only sets a flag: the worker checks it after each blocking step and then reports
         * ERROR_TRANSACTION_CANCELED instead of its result. A connect or read already blocking is
         * not interrupted, so the callback can take up to the connect and read timeouts. Returns
         * true even when no request is running.
         */
        @Override
        public boolean cancelTransaction()
        {
            canceled = true;
            return true;
        }
        
        //Request URL
        public String urlEncodePart(String str)
        {
            // The one-argument URLEncoder.encode uses the platform default charset, while the form
            // fields sent by the worker are encoded as UTF-8.
            return URLEncoder.encode(str);
        }
        @Override
        public boolean setUrl(String urlString)
        {
            // The URL cannot change while a request is in progress.
            if (transaction != null)
                return false;
            
            try
            {
                // A malformed string throws before the assignment, so the previous url stays in
                // place and false is returned.
                url = new URL(urlString);
            }
            catch (MalformedURLException e)
            {
                Debug.debug1(Debug.WARN, "RN: BAD URL: ", e.toString());
                return false;
            }
            
            Debug.debug1(Debug.DEBUG, "URL: ", url);        
            return true;
        }

        //Request Method
        @Override
        public boolean setRequestMethod(int method)
        {
            if (transaction != null)
                return false;
            
            // The worker only tests for POST; any other value leaves HttpURLConnection at its
            // default GET.
            this.method = method;
            return true;
        }
        @Override
        public boolean setProperty(String property, String value)
        {
            if (transaction != null)
                return false;
            
            // Fixed room for eight headers; a ninth call returns false and the header is not
            // stored. Repeated names are applied in order, so the last value set wins.
            if (propertyCount == 8)
                return false;
            
            properties[propertyCount] = property;
            values[propertyCount] = value;
            ++propertyCount;
            
            return true;
        }
        //Request Data
        @Override
        public boolean setPostData(byte[] data)
        {
            if (transaction != null)
                return false;
            
            // Stored as given; it takes precedence over form fields from addPostData and is sent
            // with a Content-length header.
            postData = data;
            
            return true;
        }
        
        @Override
        public void setFollowRedirects(boolean follow)
        {
            // Read when the worker configures the connection, so it is not locked while a request
            // runs, and reset leaves it unchanged.
            followRedirects = follow;
        }

        private void transactionComplete()
        {
            // Clearing this before each listener callback lets the listener start the next request
            // from inside the callback.
            transaction = null;
        }

        /**
         * Runs one request: configure, connect, write the body, check the status code, read the
         * body, report. Every failure path clears the transaction first and then reports one
         * error, which becomes ERROR_TRANSACTION_CANCELED when cancelTransaction was called; the
         * finally block disconnects on every path.
         */
        private final class Transaction implements Runnable
        {
            /**
             * The socket that started this request; it is always the enclosing instance, so fields
             * used without socket refer to the same object.
             */
            private RealHttpSocket socket = null;
            
            public Transaction(RealHttpSocket s)
            {
                socket = s;
            }
            
            public void run()
            {
                HttpURLConnection connection = null;
                
                // openConnection does no network I/O yet; the cast assumes an http or https URL.
                try
                {
                    //Get a connection to the url
                    connection = (HttpURLConnection) socket.url.openConnection();
                
                    if (connection != null)
                    {
                        Debug.debug1(Debug.DEBUG, "RN: Got an URL connection: ", socket.url.toString());
                    
                        //Configure the HttpSocket instance
                        connection.setConnectTimeout(10000);
                        // With the 10-second connect timeout above, each read may block up to 60
                        // seconds before a timeout IOException ends the request.
                        connection.setReadTimeout(60000);
                        connection.setDoInput(true);
                        // With redirects off, a 3xx response reaches the status check below and is
                        // reported as an HTTP error.
                        connection.setInstanceFollowRedirects(followRedirects);
                        Debug.debug1(Debug.DEBUG, "RN: Set method: ", (socket.method == Network.HttpSocket.RequestMethod.POST) ? "POST" : "GET");
                    
                        if (socket.method == Network.HttpSocket.RequestMethod.POST)
                        {
                            // Output has to be enabled before connect so the body can be written
                            // afterwards.
                            connection.setDoOutput(true);

                            try
                            {
                                connection.setRequestMethod("POST");
                            }
                            catch (ProtocolException e)
                            {
                                Debug.debug1(Debug.DEBUG, "RN: ProtocolException: ", e);
                            
                                socket.transactionComplete();
                                // This ends the request before any connection is made; the finally
                                // block still runs.
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_SOCKET_CLOSED, 0, e.toString());

                                return;
                            }
                        }
                    
                        Debug.debug0(Debug.DEBUG, "RN: Set properties");
                        // Set before the caller's headers so a caller-supplied User-Agent replaces
                        // it.
                        connection.setRequestProperty("User-Agent", "android");
                        
                        for (int loop = 0; loop < socket.propertyCount; ++loop)
                            connection.setRequestProperty(socket.properties[loop], socket.values[loop]);

                        // Content-length is set only for raw post data; form fields are sent
                        // without it.
                        if (socket.postData != null)
                        {
                            String dataLen = String.valueOf(socket.postData.length);
                            Debug.debug1(Debug.DEBUG, "RN: PostDataLen: ", dataLen);
                            
                            connection.setRequestProperty("Content-length", dataLen);
                        }
                    
                        //Connect to the internet
                        
                        Debug.debug1(Debug.DEBUG, "RN: Using protocol ", socket.url.getProtocol());
                        
                        // For https the connection is an HttpsURLConnection, so the casts hold;
                        // the hostname check and cipher setup must be applied before connect to
                        // take effect.
                        if (socket.url.getProtocol().compareToIgnoreCase("https") == 0)
                        {
                        	((HttpsURLConnection)connection).setHostnameVerifier(new RealHostnameVerifier());
                        	PreferredCipherSuiteSSLSocketFactory.configureCipher((HttpsURLConnection)connection);
                        }

                        Debug.debug0(Debug.DEBUG, "RN: Connect");
                        
                        try
                        {
                            // SSLHandshakeException is an IOException subclass, so it is caught
                            // first and reported as a security violation rather than a closed
                            // socket.
                            connection.connect();
                        }
                        catch (SSLHandshakeException e)
                        {
                            Debug.debug1(Debug.DEBUG, "RN: SSLHandshakeException: ", e);

                            socket.transactionComplete();
                        
                            if (canceled)
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                            else
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_SECURITY_VIOLATION, 0, e.toString());
                            return;
                        }
                        catch (IOException e)
                        {
                            Debug.debug1(Debug.DEBUG, "RN: IOException: ", e);

                            //Duplicate the IOException handling below
                            socket.transactionComplete();
                        
                            if (canceled)
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                            else
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_SOCKET_CLOSED, 0, e.toString());
                            return;
                        }
                    
                        //Send the post data if present
                        if ((socket.postData != null) || (postDataNames.size() > 0))
                        {
                            // The body is written after connect; getResponseCode below completes
                            // the send and waits for the reply.
                            try {
                                Debug.debug6(Debug.DEBUG, "RN: Sending post data: ", socket.postData, " [", (socket.postData != null) ? socket.postData.length : 0, " bytes], postDataNames: [", postDataNames.toString(), "]");
                                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                                // Form fields are written only when no raw data is set. Example:
                                // names a and b with values "x y" and "1" are written as
                                // a=x+y&b=1.
                                if (socket.postData == null) {
                                    for (int loop = 0; loop < postDataNames.size(); ++loop) {
                                        String data = "";
    
                                        // The first pair has no leading separator, later ones
                                        // start with an ampersand.
                                        if (loop > 0)
                                            data = "&";
    
                                        // writeBytes keeps only the low byte of each char, which
                                        // is enough because URL-encoded text is plain ASCII.
                                        data += URLEncoder.encode(postDataNames.elementAt(loop), "UTF-8") + "=" + URLEncoder.encode(postDataValues.elementAt(loop), "UTF-8");
                                        output.writeBytes(data);
                                    }
                                } else {
                                    Debug.debug0(Debug.DEBUG, "RN: Sending post data: socket.postData ! null");
                                    output.write(socket.postData);
                                }
                            }
                            catch (IOException e)
                            {
                                Debug.debug1(Debug.DEBUG, "RN: IOException: ", e);
                                socket.transactionComplete();
                            
                                if (canceled)
                                    socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                                else
                                    socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_SOCKET_CLOSED, 0, e.toString());
                                return;
                            }
                        }
                        
                        //Get the response code
                        int responseCode = 0;
                        Debug.debug0(Debug.DEBUG, "RN: Get response code");
                    
                        try
                        {
                            // Sends any buffered body if not yet sent and blocks until the status
                            // line arrives.
                            responseCode = connection.getResponseCode();
                        }
                        catch (IOException e)
                        {
                            Debug.debug1(Debug.DEBUG, "RN: IOException: ", e);
                            socket.transactionComplete();
                        
                            if (canceled)
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                            else
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_SOCKET_CLOSED, 0, e.toString());
                            return;
                        }

                        // First cancel checkpoint once the server has answered.
                        if (canceled)
                        {
                            socket.transactionComplete();            
                            socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                            return;
                        }                    
                    
                        Debug.debug1(Debug.DEBUG, "RN: Response code: ", responseCode);
                    
                        // Only 200 counts as success; any other code, including other 2xx codes,
                        // goes to the listener as ERROR_HTTP_RETURN_CODE with the code itself.
                        if (responseCode != HttpURLConnection.HTTP_OK)
                        {
                            Debug.debug1(Debug.DEBUG, "RN: HttpTransactionFailure: ", responseCode);
                            socket.transactionComplete();
                        
                            if (canceled)
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                            else
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_HTTP_RETURN_CODE, responseCode, "HTTP error");
                            return;
                        }
                    
                        Debug.debug0(Debug.DEBUG, "RN: Read data");
                    
                        //Read the response into a buffer of up to 1MB (or the
                        //content length, if larger) and fail with too much data
                        //if anything is left over
                        InputStream stream = null;
                    
                        try
                        {
                            stream = connection.getInputStream();
                        }
                        catch (IOException e)
                        {
                            Debug.debug1(Debug.DEBUG, "RN: IOException: ", e);
                            socket.transactionComplete();
                        
                            if (canceled)
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                            else
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_SOCKET_CLOSED, 0, e.toString());
                            return;
                        }

                        // -1 when the server sends no Content-Length header.
                        int len = connection.getContentLength();
                        Debug.debug1(Debug.DEBUG, "RN: ContentLength: ", len);
                    
                        // The limit is 1 MiB, or the advertised length when that is larger.
                        // Example: a Content-Length of 3,000,000 raises the limit to 3,000,000,
                        // while an unknown length of -1 keeps 1,048,576.
                        int maxLen = 1024*1024;
                        if (len > maxLen)
                            maxLen = len;
                        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                        int count = 0;

                        try
                        {
                            int tmpByte;

                            // Reads one byte per call until the limit or end of stream.
                            while ((count < maxLen) && ((tmpByte = stream.read()) != -1))
                            {
                                tmp.write(tmpByte & 0xFF);
                                ++count;
                            }

                            // One extra read shows whether data remains past the limit; when the
                            // loop stopped at end of stream this read returns -1 again.
                            if (stream.read() != -1)
                            {
                                Debug.debug2(Debug.DEBUG, "RN: More data than", Integer.toString(maxLen), " bytes");
                                socket.transactionComplete();
                            
                                if (canceled)
                                    socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                                else
                                    socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_NO_DATA, 0, "Too much data");
                                return;
                            }
                        }
                        catch (IOException e)
                        {
                            Debug.debug1(Debug.DEBUG, "RN: IOException: ", e);
                            socket.transactionComplete();
                        
                            if (canceled)
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                            else
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_SOCKET_CLOSED, 0, e.toString());
                            return;
                        }
                        // An empty body is reported as ERROR_NO_DATA instead of an empty dataInd.
                        if (count <= 0)
                        {
                            socket.transactionComplete();
                            if (canceled)
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                            else
                                socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_NO_DATA, 0, null);
                            return;
                        }

                        byte[] data = tmp.toByteArray();

                        Debug.debug0(Debug.DEBUG, "RN: Done");                    
                    
                        // Same object as socket.transactionComplete, since socket is the enclosing
                        // instance.
                        transactionComplete();
                    
                        // Last cancel checkpoint; a fully read response is dropped if a cancel
                        // arrived meanwhile.
                        if (canceled)
                            socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                        else
                            socket.listener.dataInd(data);
                    }                    
                }
                catch (IOException e)
                {
                    // Reached when openConnection fails; the nested handlers above cover the later
                    // steps.
                    Debug.debug1(Debug.DEBUG, "RN: IOException: ", e);
                    socket.transactionComplete();

                    if (canceled)
                        socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED, 0, null);
                    else
                        socket.listener.error(Network.HttpSocket.Listener.Error.ERROR_SOCKET_CLOSED, 0, e.toString());
                }
                finally
                {
                    //Close connection if still open
                    if (connection != null)
                        connection.disconnect();
                }
            }
            
            /**
             * Hands the decision to the default hostname verifier and adds only a debug line, so
             * https hosts are checked as on a default connection.
             */
            final class RealHostnameVerifier implements HostnameVerifier
            {
           	public boolean verify(String hostname, SSLSession session)
              {
                  Debug.debug1(Debug.DEBUG, "RN: Verifying hostname: ", hostname);
                  return(HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));
              }
            }
        }
        
        /**
         * Appends one form field; a null name or value is refused. Fields accumulate until reset
         * and are sent only when no raw post data is set.
         */
        @Override
        public boolean addPostData(String attrName, String value)
        {
            Debug.debug3(Debug.DEBUG, "RN: addPostData: ", attrName, ":", value);
            if (attrName == null || value == null) {
                Debug.debug3(Debug.WARN, "RN: Fail addPostData: ", attrName, ":", value);
                return(false);
            }

            try
            {
                postDataNames.addElement(attrName);
                postDataValues.addElement(value);

                return(true);
            }
            catch (Exception e)
            {
                Debug.debug0(Debug.ERROR, "RN: failed to set property");                                    
                return(false);
            }        
        }

        /**
         * Returns the request settings to their defaults so the socket can be reused: clears url,
         * headers, form fields and raw data and sets GET. The listener, followRedirects and any
         * running transaction are left as they are.
         */
        @Override
        public void reset()
        {
            url = null;
            method = Network.HttpSocket.RequestMethod.GET;
            canceled = false;
            postDataNames.removeAllElements();
            postDataValues.removeAllElements();
            postData = null;
            propertyCount = 0;
        }
    }
    
    //
    // UDP Socket implementation
    //
    
    public final class RealUdpSocket implements UdpSocket
    {
        /**
         * Back-reference used for allocating and freeing packets.
         */
        private RealNetwork network = null;
        private Network.Socket.Listener listener = null;
        /**
         * Created by the sender thread in run; null before then and after close, which the workers
         * and getters check.
         */
        private DatagramSocket socket = null;
        /**
         * Destination: connect by name sets host and clears hostIp, connect by address does the
         * reverse, and the sender uses whichever host is non-null.
         */
        private String host;
        private byte[] hostIp;
        private int remotePort;
        /**
         * Thread priority given to both the sender and receiver threads.
         */
        private int priority;
        
        private Thread senderThread = null;
        private Thread receiverThread = null;
        private int id;
        
        /**
         * Both workers are created with the socket; connect starts the sender, and the sender
         * starts the receiver once the socket is connected.
         */
        private Sender sender;
        private Receiver receiver;
        
        /**
         * Creates and connects the DatagramSocket, starts the receiver, then drains a queue of
         * datagrams. The queue is both the data and the lock on which sendPacket, stop and run
         * synchronize and wait.
         */
        private final class Sender implements Runnable
        {
            private Vector queue = new Vector();
            /**
             * Cleared by stop, by an interrupt or by a write failure; any of these ends the send
             * loop.
             */
            private boolean running = true;
            
            public Sender()
            {
                Debug.debug2(Debug.DEBUG, "RN[", id, "]: Sender new'd");
            }
            
            /**
             * notifyAll under the queue lock wakes the sender from queue.wait so it sees running
             * false and exits.
             */
            public void stop()
            {
                Debug.debug2(Debug.DEBUG, "RN[", id, "]: Sender.stop");
                running = false;
                synchronized (queue)
                {
                    queue.notifyAll();
                }
            }
            
            /**
             * Queues the datagram and wakes the sender; always returns true, even before connect
             * or after close, and a packet queued after the sender has stopped is never sent.
             */
            public boolean sendPacket(Packet packet)
            {
                // The datagram has no destination of its own, so it goes to the address the socket
                // is connected to; it refers to packet.data, which must stay unchanged until the
                // send.
                DatagramPacket d = new DatagramPacket(packet.data, packet.len);
                synchronized (queue)
                {
                    queue.addElement(d);
                    queue.notifyAll();
                }
                // freePacket does nothing here, so the packet data stays valid for the queued
                // datagram.
                network.freePacket(packet);
                
                return true;
            }

            public void run()
            {
                try
                {    
                    Debug.debug2(Debug.DEBUG, "RN[", id, "]: connect()");
                    // Binds to any free local port, which getPort reports afterwards.
                    socket = new DatagramSocket();
                    Debug.debug2(Debug.DEBUG, "RN[", id, "]: post new DatagramSocket()");
                }
                catch (SocketException se)
                {
                    Debug.debug3(Debug.DEBUG, "RN[", id, "]:    SocketException: ", se.toString());
                    // Errors are reported only while a listener is set; after close the listener
                    // is null and failures go unreported.
                    if (listener != null)
                    {
                        observer.error(Error.UDP_BIND_FAILURE);
                        listener.error(Network.Socket.Listener.Error.ERROR_SOCKET_CLOSED, se.toString());
                    }
                    return;
                }
            
                try
                {
                    InetAddress addr;
                    // A hostname is resolved here on the sender thread, so connect itself does not
                    // block on DNS.
                    if (host != null)
                        addr = InetAddress.getByName(host);
                    else
                        addr = InetAddress.getByAddress(hostIp);

                    Debug.debug5(Debug.DEBUG, "RN[", id, "]: Connect to ", addr, ":", remotePort);
                    // Connecting a datagram socket fixes the remote peer: send uses it as the
                    // destination and receive only delivers datagrams from it.
                    socket.connect(addr, remotePort);
                }
                catch (UnknownHostException uhe)
                {
                    Debug.debug3(Debug.DEBUG, "RN[", id, "]: UnknownHostException: ", uhe.toString());
                    if (listener != null)
                    {
                        observer.error(Error.UDP_BIND_FAILURE);
                        listener.error(Network.Socket.Listener.Error.ERROR_SOCKET_CLOSED, uhe.toString());
                    }
                    return;
                }
            
                try
                {
                    // The receiver starts only after a successful connect, and not at all if
                    // close() already ran. asyncStatusInd(CONNECTED) then signals that the socket
                    // is ready.
                    if (!running)
                    {
                        // Closes a socket created after close ran, since close can only close a
                        // socket it already sees.
                        DatagramSocket s = socket;
                        if (s != null)
                            s.close();
                    }
                    if (running)
                    {
                        receiverThread = new Thread(receiver, "RealUdpReceiver" + id);
                        receiverThread.setPriority(priority);
                        receiverThread.start();

                        Debug.debug2(Debug.DEBUG, "RN[", id, "]: Post receiver start");

                        if (listener != null)
                            listener.asyncStatusInd(Network.Socket.Listener.Status.CONNECTED);
                    }
                
                    // The lock is held for the whole loop; wait releases it, so sendPacket and
                    // stop can still get in.
                    synchronized (queue)
                    {
                        while (running)
                        {
                            // Looping on the condition handles wake-ups with an empty queue, such
                            // as the one from stop.
                            while (queue.isEmpty() && running)
                            {
                                try
                                {
                                    queue.wait();
                                }
                                catch (InterruptedException e)
                                {
                                    Debug.exception(e);
                                    running = false;
                                }
                            }
                        
                            if (running && !queue.isEmpty())
                            {
                                try
                                {
                                    // Packets are sent in queue order, oldest first.
                                    DatagramPacket d = (DatagramPacket)queue.firstElement();
                                    queue.removeElement(d);
                                    // socket becomes null once close has run.
                                    if (socket != null) {
                                        Debug.debug4(Debug.DEBUG, "RN[", id, "]: send ", d.getLength(), " byte packet");
                                        socket.send(d);
                                    } else {
                                        Debug.debug2(Debug.WARN, "RN[", id, "]: socket null in send");
                                    }
                                }
                                catch (IOException e)
                                {
                                    Debug.debug2(Debug.WARN, "RN[", id, "]: ERROR_WRITE_FAILED");
                                    if (listener != null)
                                        listener.error(Network.Socket.Listener.Error.ERROR_WRITE_FAILED, e.toString());
                                    // A write failure ends the sender, so packets still queued are
                                    // not sent.
                                    running = false;
                                }
                            }
                        }
                    }

                    Debug.debug2(Debug.DEBUG, "RN[", id, "]: Exiting UDP sender thread");
                }
                catch (Exception e)
                {
                    Debug.exception(e);
                    // Other exceptions are reported only while still running, so failures caused
                    // by close stay silent.
                    if (running && listener != null)
                        listener.error(Network.Socket.Listener.Error.ERROR_SOCKET_CLOSED, e.toString());
                }
            }
        }

        /**
         * Blocks on receive in a loop and passes each datagram to the listener as a Packet; it is
         * started by the sender after connect and ends on stop or a read failure.
         */
        private final class Receiver implements Runnable
        {
            /**
             * Cleared by stop; a receive blocked at that moment ends when close closes the socket.
             */
            private boolean running = true;
            
            Receiver()
            {
                Debug.debug2(Debug.DEBUG, "RN[", id, "]: Receiver new'd");
            }
            
            public void stop()
            {
                Debug.debug2(Debug.DEBUG, "RN[", id, "]: Receiver.stop");
                running = false;
            }

            public void run()
            {
                while (running)
                {
                    try
                    {
                        // A new packet for every datagram, because ownership passes to the
                        // listener, or the packet is freed when there is none.
                        Packet p = network.allocatePacket();
                        // DatagramPacket requires p.data to hold at least 1500 bytes; a longer
                        // incoming datagram is cut to 1500 bytes.
                        DatagramPacket d = new DatagramPacket(p.data, 1500);
                        if (socket != null && p != null)
                        {
                            socket.receive(d);
                            // getLength is the size of the datagram just received, at most 1500.
                            p.len = d.getLength();
                            Debug.debug4(Debug.DEBUG, "RN[", id, "]: Got ", p.len, " byte packet");
                            if (listener != null)
                            {
                                listener.packetInd(p);
                            }
                            else
                            {
                                network.freePacket(p);
                            }
                        }
                    }
                    catch (InterruptedIOException iioe)
                    {
                        // SocketTimeoutException is an InterruptedIOException, so a receive
                        // timeout is logged and receiving goes on.
                        Debug.debug2(Debug.DEBUG, "RN[", id, "]: Timeout");
                    }
                    catch (IOException e)
                    {
                        Debug.debug2(Debug.WARN, "RN[", id, "]: Socket Read Failure");
                        // After close, receive fails on the closed socket; running is then false,
                        // so this is not reported.
                        if (running)
                        {
                            if (listener != null)
                            {
                                listener.error(Network.Socket.Listener.Error.ERROR_READ_FAILED, e.toString());
                            }
                        }
                        running = false;
                    }
                }
                Debug.debug2(Debug.DEBUG, "RN[", id, "]: Exiting UDP receiver thread");
            }
        }
        
        //Public methods

        public RealUdpSocket(RealNetwork network)
        {
            this.network = network;
            // Ids only label debug output and thread names.
            id = nextUdpId++;
            sender = new Sender();
            receiver = new Receiver();
        }
        
        @Override
        public void registerListener(Network.Socket.Listener newListener)
        {
            listener = newListener;
        }

        /**
         * Stores the destination and starts the sender thread, which does the socket work; returns
         * true at once, and the outcome arrives later as asyncStatusInd(CONNECTED) or
         * listener.error.
         */
        @Override
        public boolean connect(String host, int remotePort, int localPort, int priority)
        {
            Debug.debug2(Debug.DEBUG, "RN[", id, "]: connect");

            this.host = host;
            this.hostIp = null;
            this.remotePort = remotePort;
            this.priority = priority;
            
            senderThread = new Thread(sender, "RealUdpSender" + id);
            senderThread.setPriority(priority);
            senderThread.start();

            Debug.debug2(Debug.DEBUG, "RN[", id, "]: Post sender start");

            return true;
        }

        @Override
        public boolean connect(int addressType, byte[] address, int remotePort, int priority)
        {
            Debug.debug2(Debug.DEBUG, "RN[", id, "]: connect");

            this.host = null;
            // For IPv4 the first four bytes of address are copied, so the array must hold at least
            // four; other types keep the caller's array as given.
            if (addressType == Network.IpAddressType.IPv4)
            {
                this.hostIp = new byte[4];
                for (int loop = 0; loop < 4; ++loop)
                    hostIp[loop] = address[loop];
            }
            else
            {
                this.hostIp = address;
            }
            this.remotePort = remotePort;
            this.priority = priority;            

            senderThread = new Thread(sender, "RealUdpSender" + id);
            senderThread.setPriority(priority);
            senderThread.start();

            Debug.debug2(Debug.DEBUG, "RN[", id, "]: Post sender start");                

            return true;
        }

        /**
         * Clears the listener first so failures the workers hit while shutting down are not
         * reported, then stops both workers and closes the socket, which also ends a pending
         * receive.
         */
        @Override
        public void close()
        {
            Debug.debug2(Debug.DEBUG, "RN[", id, "]: close");
            listener = null;

            if (receiver != null)
            {
                Debug.debug2(Debug.DEBUG, "RN[", id, "]: Stop receiver");
                receiver.stop();
            }

            if (sender != null)
            {
                Debug.debug2(Debug.DEBUG, "RN[", id, "]: Stop sender");
                sender.stop();
            }

            if (socket != null)
            {
                Debug.debug2(Debug.DEBUG, "RN[", id, "]: Close socket");
                try
                {
                    socket.close();
                }
                catch (Exception e)
                {}
                // null tells the workers and the getters that the socket is gone.
                socket = null;
            }
            else
            {
                Debug.debug2(Debug.DEBUG, "RN[", id, "]: No socket to close");
            }
        }

        /**
         * Queues for the sender thread and returns before the datagram is actually sent.
         */
        @Override
        public boolean sendPacket(Packet packet)
        {
            return sender.sendPacket(packet);
        }

        /**
         * Local address bytes of the socket, or null before the sender has created it and after
         * close.
         */
        @Override
        public byte[] getIpAddress()
        {
            byte[] ipAddress = null;

            if (socket != null)
            {
                InetAddress addr = socket.getLocalAddress();
                if (addr != null)
                    ipAddress = addr.getAddress();
            }

            return ipAddress;
        }

        /**
         * Local port, or 0 while no socket exists.
         */
        @Override
        public int getPort()
        {
            if (socket != null)
                return socket.getLocalPort();
            else
                return 0;
        }
    }

    //
    // TCP Socket implementation
    //
    
    public final class RealTcpSocket implements Network.TcpSocket
    {
        /**
         * Back-reference used to free a partly received packet.
         */
        private RealNetwork network = null;
        private Network.Socket.Listener listener = null;
        /**
         * Created by the sender thread; null before then and after close.
         */
        private java.net.Socket socket = null;
        private Thread senderThread = null;
        private Thread receiverThread = null;
        private int id;
        private String host;
        private byte[] hostIp;
        private int port;
        private int priority;
        
        private Sender sender;
        private Receiver receiver;
        
        /**
         * Creates and connects the TCP socket, starts the receiver, then writes queued packets as
         * frames. Unlike the UDP sender, its queue holds packets and it waits on a separate
         * threadLock.
         */
        private final class Sender implements Runnable
        {
            private OutputStream outputStream = null;
            /**
             * Packets waiting to be framed and written, oldest first.
             */
            private Vector queue = new Vector();
            /**
             * Object the sender waits on; sendPacket and stop notify it to wake the sender.
             */
            private Object threadLock = new Object();
            private boolean running = true;
            
            public Sender()
            {
                Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Sender new'd");
            }
            
            public void stop()
            {
                Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Sender.stop");
                running = false;
                synchronized (threadLock)
                {
                    threadLock.notifyAll();
                }
            }
            
            /**
             * Adds under the queue lock, then notifies under threadLock; returns true regardless
             * of whether the packet is ever written.
             */
            public boolean sendPacket(Packet packet)
            {
                Debug.debug3(Debug.DEBUG, "RN[T", id, "]: sendPacket: ", packet.len);
                synchronized (queue)
                {
                    queue.addElement(packet);
                }
                
                synchronized (threadLock)
                {
                    threadLock.notifyAll();
                }
                return true;
            }

            public void run()
            {
                try
                {
                    // Created unconnected so the connect below can use a timeout.
                    socket = new java.net.Socket();
                }
                catch (Exception se)
                {
                    Debug.debug3(Debug.DEBUG, "RN[T", id, "]:    SocketException: ", se.toString());
                    if (listener != null)
                    {
                        observer.error(Error.TCP_CONNECT_FAILURE);
                        listener.error(Network.Socket.Listener.Error.ERROR_SOCKET_CLOSED, se.toString());
                    }
                    return;
                }

                try
                {
                    InetSocketAddress addr;
                    // InetSocketAddress resolves a hostname when it is built, on this thread; an
                    // unresolvable name leaves it unresolved, connect then throws, and that is
                    // reported as TCP_CONNECT_FAILURE.
                    if (host != null)
                        addr = new InetSocketAddress(host, port);
                    else
                        addr = new InetSocketAddress(InetAddress.getByAddress(hostIp), port);

                    Debug.debug3(Debug.DEBUG, "RN[T", id, "]: Connect to ", addr);
                    // Waits up to 10 seconds for the connection; any failure is reported to both
                    // the observer and the listener.
                    socket.connect(addr, 10000);
                }
                catch (Exception se)
                {
                    Debug.debug3(Debug.DEBUG, "RN[T", id, "]:    SocketException: ", se.toString());
                    if (listener != null)
                    {
                        observer.error(Error.TCP_CONNECT_FAILURE);
                        listener.error(Network.Socket.Listener.Error.ERROR_SOCKET_CLOSED, se.toString());
                    }
                    return;
                }

                try
                {
                    // Closes a socket created after close ran, as in the UDP sender.
                    if (!running)
                    {
                        java.net.Socket s = socket;
                        if (s != null)
                            s.close();
                    }
                    if (running)
                    {
                        receiverThread = new Thread(receiver, "RealTcpReceiver" + id);
                        receiverThread.setPriority(priority);
                        receiverThread.start();

                        // Logs the keep-alive setting as it was before it is switched on below.
                        if (socket.getKeepAlive())
                            Debug.debug2(Debug.DEBUG, "RN[T", id, "]: SO_KEEPALIVE enabled");
                        // TCP_NODELAY sends small frames at once instead of batching them, and
                        // keep-alive has the system probe an idle connection.
                        socket.setTcpNoDelay(true);
                        socket.setKeepAlive(true);


                        // The receiver starts before this, so a frame may arrive before CONNECTED
                        // is signalled.
                        outputStream = socket.getOutputStream();

                        if (listener != null)
                            listener.asyncStatusInd(Network.Socket.Listener.Status.CONNECTED);
                    }

                    Debug.debug2(Debug.DEBUG, "RN[T", id, "]: enter run loop");
                    while (running)
                    {
                        synchronized (threadLock)
                        {
                            // The check and the wait both happen under threadLock, and sendPacket
                            // notifies under that lock after adding, so a packet added during the
                            // check still wakes the sender; the outer loop re-checks after any
                            // wake-up.
                            if (queue.isEmpty() && running)
                            {
                                try
                                {
                                    Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Sender wait");
                                    threadLock.wait();
                                }
                                catch (InterruptedException e)
                                {
                                    Debug.exception(e);
                                    running = false;
                                }
                            }
                        }

                        Debug.debug4(Debug.DEBUG, "RN[T", id, "]: Sender wake-up to send ", queue.size(), " items.");

                        // Drains every queued packet before waiting again.
                        while (running && !queue.isEmpty())
                        {
                            try
                            {
                                Packet p = (Packet)queue.firstElement();
                                queue.removeElement(p);
                                // Frame layout: two 0xFE marker bytes, a two-byte big-endian
                                // length, then the payload. Example: a 300-byte packet gets the
                                // header FE FE 01 2C and makes a 304-byte frame. The length field
                                // holds 0 to 65535.
                                byte[] data = new byte[p.len + 4];

                                data[0] = (byte) 0xFE;
                                data[1] = (byte) 0xFE;
                                data[2] = (byte)((p.len >> 8) & 0xFF);
                                data[3] = (byte)(p.len & 0xFF);
                                for (int loop = 0; loop < p.len; ++loop)
                                    data[loop + 4] = p.data[loop];

                                // One write per frame, so header and payload go out together.
                                outputStream.write(data);
                            }
                            catch (Exception e)
                            {
                                Debug.debug2(Debug.WARN, "RN[T", id, "]: ERROR_WRITE_FAILED");
                                // A failed write is reported, and the loop carries on with the
                                // next packet; the sender keeps running.
                                if (listener != null)
                                {
                                    listener.error(Network.Socket.Listener.Error.ERROR_WRITE_FAILED, e.toString());
                                }
                            }
                        }
                    }

                    Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Exiting TCP sender thread");
                }
                catch (Exception e)
                {
                    Debug.exception(e);
                    // Reported only while running, so a failure caused by close stays silent.
                    if (running && listener != null)
                        listener.error(Network.Socket.Listener.Error.ERROR_SOCKET_CLOSED, e.toString());
                }
            }
        }

        /**
         * Reads frames byte by byte from the socket, rebuilds each packet and hands it to the
         * listener; any read error or end of stream ends the thread.
         */
        private final class Receiver implements Runnable
        {
            private InputStream inputStream = null;
            private boolean running = true;
            /**
             * The packet being filled; the finally block frees it when the loop ends in the middle
             * of a frame.
             */
            private Packet currentPacket = null;
            
            Receiver()
            {
                Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Receiver new'd");
            }
            
            public void stop()
            {
                Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Receiver.stop");
                running = false;
            }

            public void run()
            {
                try
                {
                    // The socket is connected before the sender starts this thread, so the stream
                    // is available.
                    inputStream = socket.getInputStream();

                    while (running)
                    {
                        int tmpByte = -1;
                        int len1 = -1;
                        int len2 = -1;
                        int discardCount = -1;

                        //Skip ahead to the first 0xFE
                        do 
                        {
                            // Bytes before a 0xFE are discarded; discardCount starts at -1 so it
                            // counts only the skipped bytes, not the marker.
                            tmpByte = inputStream.read();
                            ++discardCount;
                        }
                        while ((tmpByte >= 0) && (tmpByte != 0xFE));

                        // read returns -1 at end of stream when the peer has closed; this is
                        // turned into an IOException so the shared handler reports it.
                        if (tmpByte < 0)
                        {
                            Debug.debug3(Debug.WARN, "RN[T", id, "]: Read byte fail H1. Discards ",
                                Integer.toString(discardCount));
                            throw new IOException();
                        }

                        //Skip ahead to the next 0xFE
                        discardCount = -1;
                        // The second marker need not follow the first directly: bytes in between
                        // are skipped, so FE 00 FE is also taken as a header.
                        do
                        {
                            tmpByte = inputStream.read();
                            ++discardCount;
                        }
                        while ((tmpByte >= 0) && (tmpByte != 0xFE));

                        if (tmpByte < 0)
                        {
                            Debug.debug3(Debug.WARN, "RN[T", id, "]: Read byte fail H2. Discards ",
                                Integer.toString(discardCount));
                            throw new IOException();
                        }

                        // Two length bytes follow the second marker.
                        len1 = inputStream.read();                
                        len2 = inputStream.read();                
                        if (len1 < 0 || len2 < 0)
                        {
                            Debug.debug5(Debug.WARN, "RN[T", id, "]: Read byte fail L: ",
                                Integer.toString(len1), ": ", Integer.toString(len2));
                            throw new IOException();
                        }

                        // Length is big-endian: bytes 0x01 and 0x2C give 1*256 + 44 = 300.
                        currentPacket = new Packet(len1*256 + len2);
                        currentPacket.len = len1*256 + len2;

                        // Reads exactly len payload bytes; end of stream midway raises
                        // IOException.
                        for (int loop = 0; loop < currentPacket.len; ++loop)
                        {
                            tmpByte = inputStream.read();
                            if (tmpByte >= 0)
                            {
                                currentPacket.data[loop] = (byte)tmpByte;
                            }
                            else
                            {
                                Debug.debug3(Debug.WARN, "RN[T", id, "]: Read byte fail D", loop);
                                throw new IOException();
                            }
                        }

                        Debug.debug4(Debug.DEBUG, "RN[T", id, "]: Got ", currentPacket.len, " byte packet");
                        if (listener != null)
                        {
                            // Ownership passes to the listener; without a listener the packet is
                            // dropped.
                            listener.packetInd(currentPacket);
                        }
                        // Cleared so the finally block does not free a packet already handed over.
                        currentPacket = null;
                    }

                    Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Exiting TCP receiver thread");
                }                
                catch (Exception e)
                {
                    Debug.debug3(Debug.WARN, "RN[T", id, "]: Socket read failure: ", e.toString());
                    // After close, the read fails on the closed socket; running is false, so it is
                    // not reported.
                    if (running)
                    {
                        if (listener != null)
                        {
                            listener.error(Network.Socket.Listener.Error.ERROR_READ_FAILED, e.toString());
                        }
                    }
                }
                finally
                {
                    // Frees a packet left half-filled when the loop ended in the middle of a
                    // frame.
                    if (currentPacket != null)
                    {
                        network.freePacket(currentPacket);
                    }
                }
            }
        }
        
        //Public methods

        public RealTcpSocket(RealNetwork network)
        {
            this.network = network;
            // Ids only label debug output and thread names.
            id = nextTcpId++;
            
            sender = new Sender();
            receiver = new Receiver();
        }
        
        @Override
        public void registerListener(Network.Socket.Listener newListener)
        {
            listener = newListener;
        }

        /**
         * Stores the destination and starts the sender, which connects; returns true at once, and
         * CONNECTED or an error follows through the listener.
         */
        @Override
        public boolean connect(String host, int port, int priority)
        {
            Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Connect");
            
            this.host = host;
            this.port = port;
            this.priority = priority;
            
            senderThread = new Thread(sender, "RealTcpSender" + id);
            senderThread.setPriority(priority);
            senderThread.start();

            return true;
        }

        @Override
        public boolean connect(int addressType, byte[] address, int port, int priority)
        {
            Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Connect");

            this.host = null;
            // For IPv4 the first four bytes of address are copied, so the array must hold at least
            // four; other types keep the caller's array as given.
            if (addressType == Network.IpAddressType.IPv4)
            {
                this.hostIp = new byte[4];
                for (int loop = 0; loop < 4; ++loop)
                    hostIp[loop] = address[loop];
            }
            else
            {
                this.hostIp = address;
            }
            this.port = port;
            this.priority = priority;            

            senderThread = new Thread(sender, "RealUdpSender" + id);
            senderThread.setPriority(priority);
            senderThread.start();

            return true;
        }

        /**
         * Clears the listener first, stops both workers, then closes the socket, which makes a
         * read blocked in the receiver fail and end.
         */
        @Override
        public void close()
        {
            Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Close");
            listener = null;
            
            if (receiver != null)
            {
                Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Stop receiver");
                receiver.stop();
            }

            if (sender != null)
            {
                Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Stop sender");
                sender.stop();
            }

            if (socket != null)
            {            
                Debug.debug2(Debug.DEBUG, "RN[T", id, "]: Close socket");
                try
                {
                    socket.close();
                }
                catch (IOException ioe)
                {}
                // null tells the workers and the getters that the socket is gone.
                socket = null;
            }
            else
            {
                Debug.debug2(Debug.DEBUG, "RN[T", id, "]: No socket to close");
            }
        }

        /**
         * Queues for the sender thread and returns before the frame is written.
         */
        @Override
        public boolean sendPacket(Packet packet)
        {
            return sender.sendPacket(packet);
        }

        /**
         * Local address bytes of the socket, or null before the sender has created it and after
         * close.
         */
        @Override
        public byte[] getIpAddress()
        {
            byte[] ipAddress = null;

            if (socket != null)
            {
                InetAddress addr = socket.getLocalAddress();
                if (addr != null)
                    ipAddress = addr.getAddress();
            }

            return ipAddress;
        }

        /**
         * Local port, or 0 while no socket exists.
         */
        @Override
        public int getPort()
        {
            if (socket != null)
                return socket.getLocalPort();
            else
                return 0;
        }
    }
}
