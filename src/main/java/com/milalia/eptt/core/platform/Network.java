/*
 * Defines the networking contract between core and platform: connectivity queries and events,
 * hostname resolution, TCP, UDP and HTTP sockets created and freed here, and the Packet buffer
 * that carries binary messages. A Packet is written by pack methods, which append big-endian
 * values at len, and read by unpack methods, which advance loc toward len, so one packet can be
 * built, parsed and rewound with reset. Socket results arrive through each socket's Listener, and
 * resolved addresses through Network.Listener.
 */
package com.milalia.eptt.core.platform;

public interface Network {

    /**
     * A packet container implementation is provided with the Platform classes.
     * A simple pack/unpack routine is provided but can/should be modified by
     * platform if more optimized solution is available.
     */
    class Packet {
        /**
         * Number of current holders; use raises it and unUse lowers it, throwing rather than going
         * below zero.
         */
        private int useCount = 0;

        public int pktNum = 0;  //for debug
        public boolean signed = false;
        /**
         * Read cursor: every unpack starts here and advances it; pack methods never move it.
         */
        public int loc = 0;
        /**
         * Write end and readable limit: pack methods append at len, and unpack methods refuse to
         * read past it.
         */
        public int len = 0;

        public byte[] data;

        /**
         * Constructor for core-initiated allocation
         */
        public Packet() {
            // Every pack method checks its room against PACKET_SIZE, which is this array's length.
            data = new byte[PACKET_SIZE];
        }

        /**
         * Constructor for platform-initiated allocation (e.g. incoming packet creation)
         *
         * @param size
         */
        public Packet(int size) {
            // len still starts at 0, so every unpack call throws until len is set to the number of
            // bytes present.
            data = new byte[size];
        }

        public int getUseCount() {
            return useCount;
        }

        /**
         * Appends the low 16 bits big-endian: 0x12345 becomes 0x23, 0x45.
         */
        public void pack16(int val) {
            if ((len + 2) > PACKET_SIZE) {
                throw new IndexOutOfBoundsException();
            }

            data[len++] = (byte) (val >>> 8);
            data[len++] = (byte) val;
        }

        /**
         * Appends all 32 bits big-endian, 0x01020304 as 01 02 03 04; the room check runs first, so
         * a full packet is left unchanged.
         */
        public void pack32(int val) {
            if ((len + 4) > PACKET_SIZE) {
                throw new IndexOutOfBoundsException();
            }

            data[len++] = (byte) (val >>> 24);
            data[len++] = (byte) (val >> 16);
            data[len++] = (byte) (val >> 8);
            data[len++] = (byte) (val);
        }

        /**
         * Keeps only the low byte, so 0x1FF is stored as 0xFF.
         */
        public void pack8(int val) {
            if ((len + 1) > PACKET_SIZE) {
                throw new IndexOutOfBoundsException();
            }
            data[len++] = (byte) val;
        }

        public void packData(byte[] bytes, int offset, int length) {
            int i;
            if (len + length > PACKET_SIZE) {
                throw new IndexOutOfBoundsException();
            }
            for (i = 0; i < length; i++) {
                data[len++] = bytes[offset + i];
            }
        }

        /**
         * Packs the string to the fixed length indicated by fixedLength parameter.
         * This function will terminate on either end of string or when fixed length
         * is hit.  This will ensure that a packed string will not bleed into the next
         * field.
         *
         * @param payload
         * @param fixedLength
         */
        public void packFixedString(String payload, int fixedLength) {
            int i;
            // getBytes uses the platform default charset, so non-ASCII text may take more bytes
            // than characters.
            byte[] bytes = payload.getBytes();
            int length = bytes.length;

            if (len + fixedLength > PACKET_SIZE) {
                throw new IndexOutOfBoundsException();
            }

            // Longer input is cut to fixedLength with no terminator; shorter input is zero-padded,
            // so "ab" with fixedLength 4 gives a, b, 0, 0. The packet always grows by exactly
            // fixedLength.
            length = (length > fixedLength) ? fixedLength : length;

            for (i = 0; i < length; i++) {
                data[len++] = bytes[i];
            }

            for (; i < fixedLength; i++) {
                data[len++] = 0;
            }


        }

        /**
         * Writes no terminating zero, while unpackString reads up to one, so a reader using
         * unpackString needs a following pack8(0).
         */
        public void packString(String payload) {
            int i;
            byte[] bytes = payload.getBytes();
            int length = bytes.length;

            if ((len + length) > PACKET_SIZE) {
                throw new IndexOutOfBoundsException();
            }

            for (i = 0; i < length; i++) {
                data[len++] = bytes[i];
            }
        }

        /**
         * Rewinds only the read cursor; len and data stay, so the same contents can be parsed
         * again. Always returns true.
         */
        public boolean reset() {
            loc = 0;
            return true;
        }

        /**
         * If loc != len return TRUE.  Loc will be incremented for the data
         * that we attempt to unpack and loc will continue to be incremented.
         * If len is not updated after the last call to pack() and loc is only
         * updated during actual unpacking then we have the semantics we need (the
         * idea is to check the loc and len before attempting to unpack again).
         *
         * @return
         */
        public boolean room() {
            return loc < len;
        }

        /**
         * Synchronized with use so the count stays consistent across threads; a call with the
         * count at 0 throws with pktNum instead of going negative.
         */
        public synchronized void unUse() {
            if (useCount <= 0) {
                throw new RuntimeException("Double Free Packet: " + pktNum);
            }
            useCount--;
            Debug.debug3(Debug.DEBUG, "UnUse(", Integer.toString(useCount), "): ", Integer.toString(pktNum));
        }

        /**
         * Reads two bytes big-endian as an unsigned value from 0 to 65535.
         */
        public int unpack16() {

            if ((loc + 2) > len) {
                throw new IndexOutOfBoundsException();
            }

            return ((data[loc++] & 0xFF) << 8) + (data[loc++] & 0xFF);
        }

        /**
         * Rebuilds the value as ((b0*256 + b1)*256 + b2)*256 + b3, relying on Java's left-to-right
         * evaluation of the four loc++ reads; 01 02 03 04 gives 0x01020304 and FF FF FF FF wraps
         * to -1.
         */
        public int unpack32() {

            if ((loc + 4) > len) {
                throw new IndexOutOfBoundsException();
            }

            return ((int) (
                    (((data[loc++] & 0xFF) << 8) +
                            ((data[loc++] & 0xFF)) << 8) +
                            ((data[loc++] & 0xFF)) << 8) +
                    (data[loc++] & 0xFF));
        }

        /**
         * Returns the byte unsigned, 0 to 255.
         */
        public int unpack8() {
            if ((loc + 1) > len) {
                throw new IndexOutOfBoundsException();
            }

            return (data[loc++] & 0xFF);
        }

        public byte[] unpackData(int length) {
            if ((loc + length) > len) {
                throw new IndexOutOfBoundsException();
            }

            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = data[loc++];
            }
            return bytes;
        }

        /**
         * Reads up to the first zero inside the field but always advances loc by the full
         * fixedLength, so a field a, b, 0, 0 of length 4 returns "ab". Decoding uses the default
         * charset.
         */
        public String unpackFixedString(int fixedLength) {
            String tempstring = null;
            int i = loc;

            if ((loc + fixedLength) > len) {
                throw new IndexOutOfBoundsException();
            }

            while (i < (loc + fixedLength) && data[i] != 0) {
                i++;
            }
            tempstring = new String(data, loc, i - loc);
            loc += fixedLength;
            return tempstring;
        }


        /**
         * Reads from loc to the next zero byte and moves loc past that zero; if no zero lies
         * before len it throws and leaves loc where it was.
         */
        public String unpackString() {
            String tempstring = null;
            int i = loc;

            while (i < len && data[i] != 0) {
                i++;
            }

            if (i >= len) {
                throw new IndexOutOfBoundsException();
            }
            tempstring = new String(data, loc, i - loc);
            loc = i + 1;
            return tempstring;
        }


        /**
         * The count is only tracked and logged here; nothing in Packet releases the data when it
         * falls back to 0.
         */
        public synchronized void use() {
            useCount++;
            Debug.debug3(Debug.DEBUG, "Use(", Integer.toString(useCount), "): ", Integer.toString(pktNum));
        }
    }

    /**
     * Codes are matched by value, not position: EVDO_B is 3 although listed after EVDO_A.
     */
    final class NetworkType {
        public static final int UNKNOWN = 0;
        public static final int WIFI = 1;
        public static final int LTE = 2;
        public static final int HSPAP = 4;
        public static final int HSDPA = 5;
        public static final int HSPA = 6;
        public static final int HSUPA = 7;
        public static final int EVDO_0 = 8;
        public static final int EVDO_A = 9;
        public static final int EVDO_B = 3;
        public static final int UMTS = 10;
        public static final int EHRPD = 11;
        public static final int ONE_X_RTT = 12;
        public static final int EDGE = 13;
        public static final int CDMA = 14;
        public static final int GPRS = 15;
        public static final int IDEN = 16;
        public static final int WIMAX = 17;
        public static final int BROADBAND = 18;
    }

    final class NetworkSpeedType {
        public static final int NETWORK_BROADBAND = 0;
        public static final int NETWORK_WIFI = 1;
        public static final int NETWORK_4G = 2;
        public static final int NETWORK_3G = 3;
        public static final int NETWORK_2G = 4;
        public static final int NETWORK_1G = 5;
        public static final int NETWORK_UNKNOWN = 6;
    }

    /**
     * These numbers differ from Listener.Reason, where NETWORK_OFFLINE is 0 rather than 2, so the
     * two sets cannot be swapped.
     */
    final class NetworkFailureReason {
        public static final int PACKET_TIMEOUT = 0;
        public static final int SOCKET_FAILURE = 1;
        public static final int NETWORK_OFFLINE = 2;
        public static final int NETWORK_OFFLINE_VOICECALL = 3;
        public static final int NETWORK_OFFLINE_RADIO_OFF = 4;
    }

    final class IpAddressType {
        public static final int IPv4 = 0;
        public static final int IPv6 = 1;
    }

    /**
     * Generic events that can be connected to multiple sockets
     */
    interface Listener {
        void networkChanged();

        void lowerLayerDown(int reason);

        void lowerLayerUp();

        /**
         * resolveHostname only returns a boolean, so the resolved address arrives here, with type
         * one of IpAddressType and address as raw bytes.
         */
        void addressForHostname(String hostname, int type, byte[] address);


        final class Reason {
            public static final int NETWORK_OFFLINE = 0;
            public static final int NETWORK_OFFLINE_VOICECALL = 1;
            public static final int NETWORK_OFFLINE_RADIO_OFF = 2;
        }
    }

    /**
     * Base for all sockets
     */
    interface Socket {
        /**
         * Listener for async updates
         * to Socket status, connection state, etc
         */
        interface Listener {
            void asyncStatusInd(int status);

            void error(int errCode, String errMesg);

            void packetInd(Packet packet);

            final class Status {
                public static final int CONNECTED = 0;
            }

            final class Error {
                public static final int ERROR_SOCKET_CLOSED = 0;
                public static final int ERROR_WRITE_FAILED = 1;
                public static final int ERROR_READ_FAILED = 2;
            }
        }

        void registerListener(Listener listener);

        boolean sendPacket(Packet packet);

        void close();

        int getPort();

        byte[] getIpAddress();
    }

    interface TcpSocket extends Socket {
        boolean connect(String ip, int port, int priority);

        /**
         * Takes the address as raw bytes, with ipAddressType one of IpAddressType, instead of a
         * string.
         */
        boolean connect(int ipAddressType, byte[] ipAddress, int port, int priority);
    }

    interface UdpSocket extends Socket {
        /**
         * Only the string form takes a localPort; the byte-address form has remotePort alone.
         */
        boolean connect(String host, int remotePort, int localPort, int priority);

        boolean connect(int ipAddressType, byte[] ipAddress, int remotePort, int priority);
    }

    /**
     * HTTP Layer Definitions
     */


    interface HttpSocket {
        /**
         * Listener for async updates
         * to HTTP status, connection state, etc
         */
        interface Listener {
            void dataInd(byte[] data);

            void error(int errCode, int httpErrCode, String errMesg);

            final class Error {
                public static final int ERROR_SOCKET_CLOSED = 0;
                public static final int ERROR_SECURITY_VIOLATION = 1;
                public static final int ERROR_NO_DATA = 2;
                public static final int ERROR_TRANSACTION_CANCELED = 3;
                public static final int ERROR_HTTP_RETURN_CODE = 4;
            }
        }

        void registerListener(Listener listener);

        boolean setProperty(String name, String value);

        void setFollowRedirects(boolean follow);

        boolean setRequestMethod(int method);

        boolean setUrl(String url);

        boolean addPostData(String postKey, String value);

        boolean setPostData(byte[] data);

        String urlEncodePart(String message);

        /**
         * Replies come back through the registered Listener, as data in dataInd or a failure in
         * error, which carries both an Error code and an HTTP code.
         */
        boolean startTransaction();

        boolean cancelTransaction();

        void reset();

        final class RequestMethod {
            public static final int GET = 0;
            public static final int POST = 1;
        }
    }

    /**
     * Bounds every pack method and sizes packets made with the no-argument constructor.
     */
    int PACKET_SIZE = 1500;

    int getSignalStrength();

    int getNetworkType();

    int getInitialResendTimeoutBoost();

    void registerListener(Listener listener);

    boolean isLowerLayerUp(boolean excludeWifi);

    boolean resolveHostname(String hostname);

    void cancelResolveHostname(String hostname);

    TcpSocket createTcpSocket();

    void freeTcpSocket(TcpSocket tcpSocket);

    UdpSocket createUdpSocket();

    void freeUdpSocket(UdpSocket udpSocket);

    HttpSocket createHttpSocket();

    void freeHttpSocket(HttpSocket httpSocket);

    // caching/pooling is allowed but not required
    Packet allocatePacket();

    void freePacket(Packet packet);

}
