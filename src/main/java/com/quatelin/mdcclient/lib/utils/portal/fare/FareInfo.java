package com.quatelin.mdcclient.lib.utils.portal.fare;

import android.util.Base64;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.RSAEncryptionUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;

/**
 * Fare record packed into an 83-byte big-endian capsule: a length byte, the major and minor
 * version, the fields in declaration order, a four-byte CRC32, then four trailing bytes that are
 * written as zero and never read. Parsing and getBytes must keep the same field order.
 */
public class FareInfo {
	/*
	 * originating company
	 *
	 * four bytes in the capsule
	 */
	private char originatorCode;

    /*
     * eight bytes in the capsule
     */
	private long type;

	/*
	 * two chars, four bytes each in the capsule
	 */
	private char[] deviceSerialNumber = new char[2];

	/*
	 * milliseconds since the epoch, eight bytes in the capsule
	 */
	private Date issueDate = new Date(0);

	/*
	 * eight bytes in the capsule
	 */
	private long id;

	/*
	 * milliseconds since the epoch, eight bytes in the capsule
	 */
	private Date expirationDate = new Date(0);
	/**
     * eight bytes in the capsule
     */
    private long userClass;
	/**
     * four bytes in the capsule
	 */
    private int route;
	/**
     * four bytes in the capsule
     */
    private int origin;
    /**
     * four bytes in the capsule
     */
    private int destination;
    /*
     * eight bytes in the capsule
     */
    private long options;
    /*
     * CRC32 over all preceding bytes of the capsule
     *
     * four bytes
     */
    private long checksum;

    //utils
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Written to byte 1. Parsing rejects any capsule whose version bytes differ.
     */
    public static final byte VERSION_MAJOR = 1;

    public static final byte VERSION_MINOR = 0;

    // length byte, version bytes, fields and checksum; the last four bytes stay unused
    private final static int TOTAL_BYTE_LENGTH = 83;

    /**
     * Base64 text is decoded, decrypted, then parsed. Malformed Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public void initFareInfoFromBase64EncodedEncryptedBytes( String strEncodedEncryptedString ) throws FareInfoChecksumMismatchException, FareInfoInvalidFormatException, FareInfoBridgeException, Exception {
        initFareInfoFromEncryptedBytes(base64Decode(strEncodedEncryptedString));
    }

    /**
     * decryptBytes returns null on a padding failure, which then surfaces as the "No data
     * provided." exception.
     */
    public void initFareInfoFromEncryptedBytes( byte[] encodedEncryptedBytes ) throws FareInfoChecksumMismatchException, FareInfoInvalidFormatException, FareInfoBridgeException, Exception {
        initFareInfoFromRawBytes( decryptBytes( encodedEncryptedBytes ) );
    }

    /**
     * Fields are assigned before the checksum is checked. After a
     * FareInfoChecksumMismatchException, this object therefore holds the rejected values.
     */
    public void initFareInfoFromRawBytes( byte[] decodedBytes ) throws Exception {
        // Make sure we have some data to work with
        if (decodedBytes == null) {
            throw new Exception("No data provided.");
        }

        // Check size
        if ( decodedBytes.length != TOTAL_BYTE_LENGTH ) {
            throw new FareInfoInvalidFormatException(
                "received a capsule of "
                + decodedBytes.length
                +" bytes in length, but "
                + TOTAL_BYTE_LENGTH
                +" are required."
            );
        }
        // 83 fits in a signed byte (max 127), so this compares without masking.
        if ( decodedBytes[ 0 ] != TOTAL_BYTE_LENGTH ) {
            throw new FareInfoInvalidFormatException(
                "payment capsule specifies "
                + decodedBytes[ 0 ]
                + " byte length, but "
                + TOTAL_BYTE_LENGTH
                +" are required."
            );
        }
        if ( decodedBytes[ 0 ] != decodedBytes.length ) {
            throw new FareInfoInvalidFormatException(
                "payment capsule specifies "
                + decodedBytes[ 0 ]
                + " byte length, but the capsule is "
                + decodedBytes.length
                +" bytes in length."
            );
        }
        // Track position
        int[] i = new int[] { 1 }; // skip the first byte -> i == 1
        // Check the version of the data
        if ( decodedBytes[ i[ 0 ]++ ] != VERSION_MAJOR
            || decodedBytes[ i[ 0 ]++ ] != VERSION_MINOR )
        {
            // Indexes 1 and 2 are read directly because the || stops after a major mismatch, so i
            // has advanced by one or two.
            throw new FareInfoInvalidFormatException(
                "capsule version is '"
                + decodedBytes[ 1 ]
                + "."
                + decodedBytes[ 2 ]
                + "'; this class can only parse version '"
                + VERSION_MAJOR
                + "."
                + VERSION_MINOR
                + "'"
            );
        }
        // Parse fields out of the data
        originatorCode = (char) byteArrayToInt(decodedBytes, i);
        type = byteArrayToLong(decodedBytes, i);
		// The (char) cast keeps only the low 16 bits of each four-byte slot. This also applies to
		// originatorCode above.
		this.deviceSerialNumber[0] = (char) byteArrayToInt(decodedBytes, i);
		this.deviceSerialNumber[1] = (char) byteArrayToInt(decodedBytes, i);
		// Milliseconds since the epoch. A stored 0 reads back as the epoch itself.
		issueDate = new Date (byteArrayToLong(decodedBytes, i));
        id = byteArrayToLong(decodedBytes, i);
        expirationDate = new Date(byteArrayToLong(decodedBytes, i));
        userClass = byteArrayToLong(decodedBytes, i);
        route = byteArrayToInt(decodedBytes, i);
        origin = byteArrayToInt(decodedBytes, i);
        destination = byteArrayToInt(decodedBytes, i);
        options = byteArrayToLong(decodedBytes, i);
        // Read unsigned so it matches CRC32.getValue(), which ranges over 0..4294967295.
        // byteArrayToInt would turn values at or above 2^31 negative.
        checksum = fourByteArrayToLong(decodedBytes, i);
        // Validate checksum on fields
        // The checksum covers everything before the checksum field
        CRC32 checksum2 = new CRC32();
        // 83 - 8 = 75 bytes, covering bytes 0..74. That excludes the checksum at 75..78 and the
        // unused 79..82.
        checksum2.update(decodedBytes, 0, TOTAL_BYTE_LENGTH - 8);
        if ( checksum != checksum2.getValue() ) {
            // If the checksum doesn't match, we can't use the data
            throw new FareInfoChecksumMismatchException(
                "the provided checksum value was "
                + checksum
                + ", but the calculated checksum "
                + "of the given fields is "
                + checksum2.getValue()
            );
        }
    }

    /**
     * gets 4 bytes of the byte array as an unsigned int
     *
     * @param dBytes byte array
     * @param i array containing offset
     */
    private static long fourByteArrayToLong( byte[] dBytes, int[] i) {
        // Big-endian; advances i[0] by 4. Example: bytes 80 00 00 01 give 2147483649, not a
        // negative value.
        int maxShift = i[ 0 ] + 4; // 4 bytes per long
        long value = 0;
        while (i[0] < maxShift) {
            value <<= 8;
            // we need to prevent having the sign loaded
            value |= (short)dBytes[ i[ 0 ] ] & 0xFF;
            i[ 0 ]++;
        }
        return value;
    }

    public String getBase64EncodedEncryptedString() throws FareInfoBridgeException {
        return base64Encode(getEncryptedBytes());
    }

    public byte[] getEncryptedBytes() throws FareInfoBridgeException {
        return encryptBytes(getBytes());
    }

    /**
     * As a side effect this stores the freshly computed CRC in checksum; getChecksum and toString
     * rely on that. The last four bytes keep their zero from array creation.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[TOTAL_BYTE_LENGTH];
        // Keep track of the last added index
        int i = 0;
        // Set the length byte
        bytes[i++] = TOTAL_BYTE_LENGTH;
        // Set the version byte
        bytes[i++] = VERSION_MAJOR;
        bytes[i++] = VERSION_MINOR;
        // Add each value to the byte array, track position with 'i'
        i = addIntToByteArray(   originatorCode,   bytes, i);
        i = addLongToByteArray(  type,             bytes, i);
        i = addIntToByteArray(   deviceSerialNumber[0], bytes, i);
        i = addIntToByteArray(   deviceSerialNumber[1], bytes, i);
        i = addLongToByteArray(  issueDate.getTime(),        bytes, i);
        i = addLongToByteArray(  id,               bytes, i);
        i = addLongToByteArray(  expirationDate.getTime(),        bytes, i);
        i = addLongToByteArray(  userClass,             bytes, i);
        i = addIntToByteArray(   route,            bytes, i);
        i = addIntToByteArray(   origin,           bytes, i);
        i = addIntToByteArray(   destination,      bytes, i);
        i = addLongToByteArray(  options,          bytes, i);
        // Iterate over what we just added to bytes, update checksum.
        CRC32 checksum2 = new CRC32();
        // Must run after every field is written and before the checksum is added, over the same 75
        // bytes the parser checks.
        checksum2.update(bytes, 0, TOTAL_BYTE_LENGTH - 8);
        checksum = checksum2.getValue();
        // Add the checksum
        i = add4BytesLongToByteArray(checksum,        bytes, i);
        // Package it up!
        return bytes;
    }

    /**
     * Adds a signed int as a four-byte unsigned integer to the given byte array at the given offset
     *
     * @return offset after the written bytes
     */
    private static int addIntToByteArray( int value, byte[] bytes, int offset ) {
        byte[] tmp = intToByteArray(value);
        bytes[offset++] = tmp[0];
        bytes[offset++] = tmp[1];
        bytes[offset++] = tmp[2];
        bytes[offset++] = tmp[3];
        return offset;
    }

    /**
     * Adds a signed long as an eight-byte unsigned long to the given byte array at the given offset
     *
     * @return offset after the written bytes
     */
    private static int addLongToByteArray( long value, byte[] bytes, int offset ) {
        byte[] tmp = longToByteArray(value);
        bytes[offset++] = tmp[0];
        bytes[offset++] = tmp[1];
        bytes[offset++] = tmp[2];
        bytes[offset++] = tmp[3];
        bytes[offset++] = tmp[4];
        bytes[offset++] = tmp[5];
        bytes[offset++] = tmp[6];
        bytes[offset++] = tmp[7];
        return offset;
    }

    /**
     * Adds a signed long as a four-byte unsigned integer to the given byte array at the given offset
     *
     * @return offset after the written bytes
     */
    private static int add4BytesLongToByteArray( long value, byte[] bytes, int offset ) {
        // Only the low 32 bits are written. CRC32 values never exceed 32 bits, so nothing is lost.
        byte[] tmp = longToByteArray(value);
        bytes[offset++] = tmp[4];
        bytes[offset++] = tmp[5];
        bytes[offset++] = tmp[6];
        bytes[offset++] = tmp[7];
        return offset;
    }

    /**
     * Most significant byte first. Example: 0x01020304 becomes 01 02 03 04.
     */
    private static byte[] intToByteArray(int value) {
        return new byte[] {
            (byte)(value >>> 24),
            (byte)(value >>> 16),
            (byte)(value >>> 8),
            (byte)value
        };
    }

    /**
     * Most significant byte first, matching the order byteArrayToLong reads back.
     */
    private static byte[] longToByteArray(long value) {
        return new byte[] {
            (byte)(value >>> 56),
            (byte)(value >>> 48),
            (byte)(value >>> 40),
            (byte)(value >>> 32),
            (byte)(value >>> 24),
            (byte)(value >>> 16),
            (byte)(value >>> 8),
            (byte)value
        };
    }

    /**
     * gets 4 bytes of the byte array as a signed int
     *
     * @param dBytes byte array
     * @param i array containing offset
     */
    private static int byteArrayToInt( byte[] dBytes, int[] i) {
        // Big-endian; advances i[0] by 4. A first byte of 0x80 or above gives a negative int, e.g.
        // FF FF FF FE gives -2.
        int maxShift = i[ 0 ] + 4; // 4 bytes per int
        int value = 0;
        while (i[0] < maxShift) {
            value <<= 8;
            // we need to prevent having the sign loaded
            value |= (short)dBytes[i[ 0 ] ] & 0xFF;
            i[ 0 ]++;
        }
        return value;
    }

    /**
     * gets 8 bytes of the byte array as a signed long
     *
     * @param dBytes byte array
     * @param i array containing offset
     */
    private static long byteArrayToLong(byte[] dBytes, int[] i) {
        // Big-endian; advances i[0] by 8, so callers must read fields in capsule order.
        int maxShift = i[ 0 ] + 8; // 8 bytes per long
        long value = 0;
        while (i[0] < maxShift) {
            value <<= 8;
            // we need to prevent having the sign loaded
            value |= (short)dBytes[i[ 0 ] ] & 0xFF;
            i[ 0 ]++;
        }
        return value;
    }

    @Override
    public String toString() {
        // The checksum shown comes from getChecksum, which rebuilds the whole byte array.
        return ""
        + "{\r\n"
        + "\toriginatorCode: "
        + "'"
        + originatorCode
        + "',\r\n"
        +"\ttype: "
        + type
        + ",\r\n"
        +"\tdeviceSerialNumber: "
        + "'"
        + new String(deviceSerialNumber)
        + "',\r\n"
        +"\tissueDate: "
        + "'"
        + sdf.format(issueDate)
        + "',\r\n"
        +"\tid: "
        + id
        + ",\r\n"
        +"\texpirationDate: "
        + "'"
        + sdf.format(expirationDate)
        + "',\r\n"
        +"\tuserClass: "
        + userClass
        + ",\r\n"
        + "\troute: "
        + route
        + ",\r\n"
        + "\torigin: "
        + origin
        + ",\r\n"
        + "\tdestination: "
        + destination
        + ",\r\n"
        + "\toptions: "
        + options
        + ",\r\n"
        + "\tchecksum: "
        + this.getChecksum ()
        + "\r\n"
        + "}";
    }

    private static byte[] base64Decode( String str ) throws FareInfoBridgeException {
        byte[] decodedBytes = Base64.decode( str, Base64.DEFAULT );
        return decodedBytes;
    }

    /**
     * With DEFAULT the output is wrapped into lines and ends with a newline.
     */
    private static String base64Encode(byte[] bytes) throws FareInfoBridgeException {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * A failed encryption, which encryptBlocksWithPadding reports as null, or any exception is
     * thrown as a FareInfoBridgeException.
     */
    private static byte[] encryptBytes( byte[] clearByteData ) throws FareInfoBridgeException {
        byte[] xb;
        try {
            xb = RSAEncryptionUtil.getInstance().encryptBlocksWithPadding( clearByteData, MainAnchorPoint.getAnchor().getConfigData().getPublicKey() );
        }catch( Exception e ) {
            e.printStackTrace();
            throw new FareInfoBridgeException( "encryption failed", e );
        }
        if( xb == null ) {
            throw new FareInfoBridgeException( "encryption failed" );
        }
        return xb;
    }

    /**
     * Only BadPaddingException is caught; it yields null, which initFareInfoFromRawBytes rejects.
     */
    private static byte[] decryptBytes( byte[] xb ) throws FareInfoBridgeException {
        try {
            return RSAEncryptionUtil.getInstance().decryptDataWithPadding( xb, MainAnchorPoint.getAnchor().getConfigData().getPrivateKey() );
        }catch( BadPaddingException e ) {
            e.printStackTrace();
        }
        return null;
    }

    public char getOriginatorCode() {
        return originatorCode;
    }

    public void setOriginatorCode(char originatorCode) {
        this.originatorCode = originatorCode;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    /**
     * The stored array itself is returned, so changing it changes this FareInfo.
     */
    public char[] getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    /**
     * Exactly two chars are required because getBytes writes indices 0 and 1 into fixed four-byte
     * slots. The array is kept by reference.
     */
    public void setDeviceSerialNumber(char[] deviceSerialNumber) throws FareInfoInvalidFormatException {
        if(deviceSerialNumber == null || deviceSerialNumber.length != 2) {
            throw new FareInfoInvalidFormatException( "deviceSerialNumber must be exactly 2 chars");
        }
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    /**
     * Null is refused because getBytes calls getTime on this value.
     */
    public void setIssueDate(Date issueDate) throws FareInfoInvalidFormatException {
        if(issueDate == null) {
            throw new FareInfoInvalidFormatException( "issueDate must not be null");
        }
        this.issueDate = issueDate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Null is refused because getBytes calls getTime on this value.
     */
    public void setExpirationDate(Date expirationDate) throws FareInfoInvalidFormatException {
        if(expirationDate == null) {
            throw new FareInfoInvalidFormatException( "expirationDate must not be null");
        }
        this.expirationDate = expirationDate;
    }

    public long getUserClass() {
        return userClass;
    }

    public void setUserClass(long userClass) {
        this.userClass = userClass;
    }

    public int getRoute() {
        return route;
    }

    public void setRoute(int route) {
        this.route = route;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getDestination() {
        return destination;
    }

    public void setDestination(int destination) {
        this.destination = destination;
    }

    public long getOptions() {
        return options;
    }

    public void setOptions(long options) {
        this.options = options;
    }

    /**
     * The value is recomputed from the current fields, not the one last read from a capsule. After
     * a successful parse the two agree.
     */
    public long getChecksum() {
        getBytes(); // that will generate a checksum
        return checksum;
    }

};
