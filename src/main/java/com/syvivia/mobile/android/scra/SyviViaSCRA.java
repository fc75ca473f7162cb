/*
 * Drives a magnetic card reader attached through the audio jack or over Bluetooth, and turns each
 * reader response into values that the getters expose. Bluetooth bytes travel from ConnectedThread
 * through bluetoothHandler into onDataReceived, which buffers chunks until a carriage return and
 * then calls parseResponse. Audio responses arrive already framed from AudioLink through
 * callbackHandler and MessageCallback, which also call parseResponse. parseResponse splits a
 * Bluetooth response on pipes into responseFields, or cuts hex TLV blocks out of an audio response
 * into statusTlv, dataTlv, encryptedCardData and related fields; the getters read only that shared
 * state for the current deviceType. Callers must set the device type, and for Bluetooth the
 * address, before openDevice; audio configuration is only accepted while not connected.
 */
package com.syvivia.mobile.android.scra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One instance serves one reader. Parsing runs on the main looper through bluetoothHandler or
 * callbackHandler, so getters called on the main thread see a finished parse. formatCode and
 * CARDDATA_FORMATINDEX are static, so every instance shares them.
 */
public class SyviViaSCRA {

    /**
     * Tag passed to DebugMessage.debugMsg by every log line in this class and in its nested
     * Bluetooth service classes.
     */
    public final static String DEBUG_ID = "SyviVia.SCRA";
    /**
     * Event bits are combined with OR into eventMask through listenForEvents. onDataReceived and
     * MessageCallback test a bit with AND before posting the matching message to the client
     * handler. For example, 0x0001 | 0x0004 = 0x0005 enables both the data-change and the
     * start-of-data messages.
     */
    public final static long DEVICE_EVENT_DATA_CHANGE = 0x0001;
    public final static long DEVICE_EVENT_DATA_ERROR = 0x0002;
    public final static long DEVICE_EVENT_DATA_START = 0x0004;
    /**
     * Sent as reader-type property 3 in configuration requests, and compared by
     * setConfigurationParams with the version that a server configuration demands.
     */
    public final static String SDK_VERSION = "101.20";

    /// <summary>
    /// Handler instance to dispatch messages from device
    /// </summary>
    private Handler eventHandler;

    /**
     * Codes carried in Message.what. bluetoothHandler reads 1, 4, 5 and 6 as Bluetooth service
     * messages, MessageCallback reads 2 through 7 as audio link messages, and the client handler
     * receives 1, 2, 3, 4 and 5 from this class. The meaning of a number therefore depends on
     * which handler receives it.
     */
    public final static int DEVICE_MESSAGE_STATE_CHANGE = 1;
    public final static int DEVICE_MESSAGE_READ = 4;
    public final static int DEVICE_MESSAGE_WRITE = 5;
    public final static int DEVICE_MESSAGE_DEVICE_NAME = 6;
    public final static int DEVICE_MESSAGE_TOAST = 7;
    /**
     * These reach the client handler as swipe events. DATA_CHANGE carries the complete response
     * string in obj, and DATA_START carries an empty string.
     */
    public final static int DEVICE_MESSAGE_DATA_START = 2;
    public final static int DEVICE_MESSAGE_DATA_CHANGE = 3;
    public final static int DEVICE_MESSAGE_DATA_ERROR = 4;
    /**
     * Sent to the client only from MessageCallback, when the audio link reports
     * DEVICE_MESSAGE_TOAST with arg1 equal to DEVICE_STATE_CANNOT_CONNECT.
     */
    public final static int DEVICE_INACTIVITY_TIMEOUT = 5;

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "syvivia_device_name";

    // Name of the connected device
    private String deviceName = "";
    /**
     * Accumulates Bluetooth chunks in onDataReceived until the text ends in a carriage return. An
     * empty buffer marks the start of a new response, which is when the start-of-data event is
     * raised.
     */
    private String receiveBuffer = "";
    /**
     * Bluetooth hardware address handed to BluetoothAdapter.getRemoteDevice in openDevice.
     * setDeviceID stores it only when deviceType is already Bluetooth.
     */
    private String deviceId = "";
    /**
     * Values accepted by setDeviceType. Any other value makes most getters return their empty
     * default, because each of them branches only on audio or Bluetooth.
     */
    public static final int DEVICE_TYPE_NONE = 0;
    public static final int DEVICE_TYPE_AUDIO = 1;
    public static final int DEVICE_TYPE_BLUETOOTH = 2;
    /**
     * Indices into responseFields, the pipe-separated fields of a Bluetooth response. The literal
     * 13 checked by parseResponse and the getters equals CARDDATA_MIN_FIELDCOUNT. Field 0 holds
     * the masked tracks, fields 2 to 4 the encrypted tracks, and field 10 the CRC in hex.
     */
    public static final int CARDDATA_FORMATCODE = 11;
    public static final int CARDDATA_CRC = 10;
    public static final int CARDDATA_MIN_FIELDCOUNT = 13;
    public static final int CARDDATA_MASKEDTRACKS = 0;
    public static final int CARDDATA_DEVICE_ENCRYPTION_STATUS = 1;
    public static final int CARDDATA_ENCRYPTED_TRACK1 = 2;
    public static final int CARDDATA_ENCRYPTED_TRACK2 = 3;
    public static final int CARDDATA_ENCRYPTED_TRACK3 = 4;
    public static final int CARDDATA_MAGNEPRINT_STATUS = 5;
    public static final int CARDDATA_ENCRYPTED_MAGNEPRINT = 6;
    public static final int CARDDATA_DEVICE_SERIAL_NUMBER = 7;
    public static final int CARDDATA_ENCRYPTED_SESSIONID = 8;
    /**
     * Index 9 is shared by the KSN, hash and session-counter names; within this class only getKSN
     * reads that field.
     */
    public static final int CARDDATA_DEVICE_KSN = 9;
    public static final int CARDDATA_HASHOFPAN = 9;
    public static final int CARDDATA_ENCRYPTED_SESSIONCOUNTER = 9;

    /**
     * Values sent to the client in arg1 of DEVICE_MESSAGE_STATE_CHANGE. bluetoothHandler maps the
     * Bluetooth service's own CPS_STATE values onto these, and CANNOT_CONNECT is posted only by
     * openDevice.
     */
    public static final int DEVICE_STATE_DISCONNECTED = 0;
    public static final int DEVICE_STATE_CONNECTED = 1; //The reader is connected, and ready to get commands.
    public static final int DEVICE_STATE_CONNECTING = 2;
    public static final int DEVICE_STATE_CANNOT_CONNECT = 3;  //Fires up if the device cannot connect upon startup.

    /**
     * Becomes true once the link is usable: directly in openDevice for audio, or in
     * bluetoothHandler when the service reports CPS_STATE_CONNECTED. onDataReceived discards input
     * while it is false, and the configuration setters act only while it is false.
     */
    private boolean connected = false;
    /** Indicates if the device has been opened */
    private boolean opened = false;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Created by the first Bluetooth openDevice and reused afterwards. sendCommandToDevice and
     * closeDevice tolerate it being null, because their calls sit inside a try block or behind a
     * null check.
     */
    private BluetoothService btService = null;
    /**
     * Last complete response text. For Bluetooth it still ends in the carriage return.
     * getResponseType takes its first four characters as the audio response type.
     */
    String responseData = "";
    String rawMaskedTracks = "";
    /**
     * Static, so the last parsed format code is shared by every instance. clearBuffers empties it
     * at the start of each parse.
     */
    static String formatCode = "";
    /**
     * responseFields is the pipe split of a Bluetooth response, and trackSegments is field 0 split
     * on '?', so no masked track segment keeps its end sentinel. Both are null after clearBuffers
     * and until a response with at least 13 fields and a non-empty field 0 is parsed.
     */
    String[] responseFields = null;
    String[] trackSegments = null;
    /**
     * Hex TLV blocks cut out of an audio response by parseResponse: C202 into encryptedCardData,
     * C201 into statusTlv, C203 into dataTlv, C302 into deviceInfoTlv, C303 into auxTlv and C304
     * into configTlv. The getters then search them again with getTagValue. A block is empty when
     * its tag is absent.
     */
    String encryptedCardData;
    String statusTlv;
    String dataTlv;
    String deviceInfoTlv;
    String auxTlv;
    String configTlv;
    /**
     * Four-digit expiry followed by the service code. It is built only on the pre-version-3 audio
     * path and is used to synthesise the masked tracks there.
     */
    String expDateServiceCode;
    /**
     * Account number as exposed here. It is taken from the masked tracks for Bluetooth and for
     * version 3+ audio, or rebuilt from the IIN, a zero fill and the last four digits for older
     * audio responses.
     */
    String panData;
    /**
     * Public and static, so every instance and caller sees the index chosen by the last Bluetooth
     * parse. The constructor resets it to 0 for all of them.
     */
    public static int CARDDATA_FORMATINDEX = 0;
    /**
     * Cannot change while opened, because setDeviceType refuses changes then. Almost every getter
     * branches on it.
     */
    private int deviceType = DEVICE_TYPE_AUDIO;
    /**
     * Raw value of tag 8109 from the last audio card-data response, read as a decimal integer.
     * Version 3 or above switches the getters to the masked-track path, and a non-empty value
     * changes how getTagValue decodes lengths.
     */
    private String tlvVersionValue;
    /**
     * Comma-separated NAME=VALUE text last passed to setConfigurationParams(String).
     * getConfigValue searches it later, while card data is being parsed.
     */
    private String configParams;
    /**
     * Set of DEVICE_EVENT_* bits. Only the data-change and start bits are tested before posting;
     * the error-type messages from the audio link are forwarded without consulting it.
     */
    private long eventMask;
    /**
     * Runs MessageCallback on the main thread for messages from AudioLink, which receives this
     * handler in the constructor.
     */
    private Handler callbackHandler = new Handler(Looper.getMainLooper(), new MessageCallback());
    /**
     * Set by sendCommandToDevice, and cleared when a complete Bluetooth response arrives or when
     * clearBuffers runs.
     */
    private boolean commandPending = false;
    /**
     * The well-known Serial Port Profile UUID, used by ConnectThread to open the RFCOMM socket.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /// <summary>
    /// Handler to handle communication
    /// </summary>
    private final Handler bluetoothHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper. All Bluetooth state changes and all data parsing therefore
        // happen on the main thread, even though reading and connecting happen on worker threads.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DEVICE_MESSAGE_STATE_CHANGE:
                    // Both NONE and LISTEN mean there is no usable link. LISTEN is what the
                    // service enters after a failed connect or a dropped connection.
                    if (msg.arg1 == BluetoothService.CPS_STATE_NONE || msg.arg1 == BluetoothService.CPS_STATE_LISTEN) {
                        connected = false;
                        opened = false;
                        eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_DISCONNECTED, -1).sendToTarget();
                    } else if (msg.arg1 == BluetoothService.CPS_STATE_CONNECTED) {
                        // opened is set here rather than in openDevice, because the Bluetooth
                        // connect finishes asynchronously on ConnectThread.
                        connected = true;
                        opened = true;
                        eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CONNECTED, -1).sendToTarget();
                    } else if (msg.arg1 == BluetoothService.CPS_STATE_CONNECTING) {
                        connected = false;
                        opened = false;
                        eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CONNECTING, -1).sendToTarget();
                    }
                    break;
                case DEVICE_MESSAGE_READ:
                    // arg1 is the byte count returned by InputStream.read, and obj is a fresh
                    // 1024-byte array for each read, so only the first arg1 bytes are meaningful.
                    // They are decoded with the platform default charset.
                    byte[] readBuf = (byte[]) msg.obj;
                    onDataReceived(new String(readBuf, 0, msg.arg1));
                    break;
                // Echo of the bytes written by ConnectedThread.write; it needs no handling here.
                case DEVICE_MESSAGE_WRITE:
                    break;
                // The name arrives before the CONNECTED state change, because
                // BluetoothService.connected posts it first on this same handler.
                case DEVICE_MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    deviceName = msg.getData().getString(SyviViaSCRA.DEVICE_NAME);
                    break;
            }
        }
    };

    /**
     * Returns the raw data sent by the device over audio or Bluetooth
     *
     * @return The raw data packet. This is not decrypted.
     */
    public String getResponseData() {
        return responseData;
    }

    /**
     * Returns the version of the SDK.
     *
     * @return The version of the SDK, which will be "101.20"
     */
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Creates the reader interface and initializes the audio connection.
     *
     * @param lpHandler The handler which will receive event messages from the SDK
     */
    public SyviViaSCRA(Handler lpHandler) {
        // Fields are reset here even though most already have initialisers. The static
        // CARDDATA_FORMATINDEX is reset for every instance.
        eventHandler = lpHandler;
        CARDDATA_FORMATINDEX = 0;
        connected = false;
        opened = false;
        encryptedCardData = "";
        statusTlv = "";
        dataTlv = "";
        deviceInfoTlv = "";
        auxTlv = "";
        configTlv = "";
        expDateServiceCode = "";
        panData = "";
        tlvVersionValue = "";
        configParams = "";
        // By default only the data-change and error bits are set, so start-of-data events need an
        // explicit listenForEvents call.
        eventMask = SyviViaSCRA.DEVICE_EVENT_DATA_CHANGE | SyviViaSCRA.DEVICE_EVENT_DATA_ERROR;
        // A failure to obtain the audio link is swallowed and leaves audioLink null. openDevice
        // then reports DEVICE_STATE_CANNOT_CONNECT for audio, and the configuration setters skip
        // applying anything.
        try {
            audioLink = AudioLink.getInstance(callbackHandler);
        } catch (Exception e) {
        }
        audioConfig = AudioReaderConfiguration.getInstance();
        configService = new ConfigurationWS();
    }

    /**
     * Parses a complete response from the device so that its values are accessible through the get functions.
     *
     * @param lpCardData The data to parse
     */
    private void parseResponse(String lpCardData) {
        // Called from onDataReceived for Bluetooth and from MessageCallback for audio. Both
        // callers catch exceptions, so a failure partway through leaves some fields filled and the
        // rest still cleared.
        String tstrResponse = "";
        // Bluetooth responses are plain text fields separated by '|', with the format code in the
        // last field.
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            if ((lpCardData != null) && (lpCardData.length() > 0)) {
                // Clearing first ensures that fields from an earlier swipe never survive into this
                // one, even when the new response has fewer than 13 fields.
                clearBuffers();
                responseData = lpCardData;
                responseFields = responseData.split("\\|");
                // With fewer than 13 fields, the format code and masked tracks stay empty and
                // extractPan yields an empty PAN.
                if (responseFields.length >= 13) {
                    // The last field is used rather than index 11, with its carriage return
                    // stripped. For example, '...|0009\r' gives formatCode 0009 and
                    // CARDDATA_FORMATINDEX 2.
                    formatCode = responseFields[responseFields.length - 1].replace("\r", "");
                    rawMaskedTracks = responseFields[0];
                    if (rawMaskedTracks.length() > 0) {
                        // Splitting on '?' removes each track's end sentinel. A response like
                        // ';4242...=1412101...?' becomes a segment beginning with ';', which
                        // getTrack2Masked finds by its start sentinel.
                        trackSegments = rawMaskedTracks.split("\\?");
                    }
                    if (formatCode.equalsIgnoreCase("0001")) {
                        CARDDATA_FORMATINDEX = 1;
                    } else if (formatCode.equalsIgnoreCase("0008")) {
                        CARDDATA_FORMATINDEX = 1;
                    } else if (formatCode.equalsIgnoreCase("0009")) {
                        CARDDATA_FORMATINDEX = 2;
                    } else {
                        CARDDATA_FORMATINDEX = 0;
                    }
                }
                // Runs even when the field count is short. The masked-track getters then hit a
                // null trackSegments inside their try blocks and return empty strings.
                panData = extractPan();
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            // Audio responses are hex text whose first four characters name the response type.
            // Clearing does not touch tlvVersionValue, so it keeps the previous card-data
            // response's value until tag 8109 is read again.
            clearBuffers();
            responseData = lpCardData;
            tstrResponse = getResponseType();
            // Only these three response types carry card data. Any other type is treated as a
            // device information response in the else branch.
            if (tstrResponse.equalsIgnoreCase("C101") || tstrResponse.equalsIgnoreCase("C106") || tstrResponse.equalsIgnoreCase("C302")) {
                // Read first, because getTagValue's length decoding depends on whether
                // tlvVersionValue is empty. This lookup itself therefore runs with the previous
                // response's value.
                tlvVersionValue = getTagValue("8109", responseData);
                statusTlv = getTagValue("C201", responseData);
                encryptedCardData = getTagValue("C202", responseData);
                dataTlv = getTagValue("C203", responseData);
                deviceInfoTlv = getTagValue("C302", responseData);
                if (encryptedCardData.length() > 0) {
                    //TLV V3 and above: take the PAN from the masked tracks, otherwise rebuild it
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        panData = extractPan();
                    } else {
                        // Before version 3 the reader sends the IIN, the last four digits and the
                        // PAN length as separate tags, and the middle digits are filled with
                        // zeros. Example: IIN 424242, last four 4243 and length 16 give
                        // 4242420000004243.
                        String iinValue = getCardIIN();
                        String last4Value = getCardLast4();
                        int panLength = getCardPANLength();
                        if ((iinValue.length() > 0) && (last4Value.length() > 0) && (panLength > 0)) {
                            expDateServiceCode = getCardExpDate() + getCardServiceCode();
                            panData = iinValue;
                            int panLen = getCardPANLength();
                            for (int i = 0; i < (panLen - iinValue.length() - last4Value.length()); i++) {
                                panData += "0";
                            }
                            panData += last4Value;
                            // A check digit is placed only when at least one zero was inserted. It
                            // is skipped when PAN_MOD10_CHECKDIGIT is configured as FALSE; an
                            // absent setting yields an empty string and counts as enabled.
                            if (panLen > (iinValue.length() + last4Value.length())) {
                                if (getConfigValue("PAN_MOD10_CHECKDIGIT").equalsIgnoreCase("FALSE") == false) {
                                    // The digit goes in the middle of the zero run. With an IIN of
                                    // length 6 and six zeros, idx = 6 + 6/2 = 9, so
                                    // calculateCheckDigit rewrites position 9 and 4242420000004243
                                    // becomes 4242420009004243.
                                    int idx = iinValue.length() + ((panLen - (iinValue.length() + last4Value.length())) / 2);
                                    panData = calculateCheckDigit(panData.getBytes(), panLen, (byte) (idx));
                                }
                            }
                        }
                    }
                }
            } else {
                // Non-card responses only refresh the device information, auxiliary and
                // configuration blocks used by the capability, battery, firmware and configuration
                // getters.
                deviceInfoTlv = getTagValue("C302", responseData);
                auxTlv = getTagValue("C303", responseData);
                configTlv = getTagValue("C304", responseData);
            }
        }
    }

    /**
     * Retrieves a specific value from a tag string
     *
     * @param lpstrTag      The tag value
     * @param lpstrResponse The tag string to parse
     * @return The value of the tag, or an empty string if it is not found
     */
    public String getTagValue(String lpstrTag, String lpstrResponse) {
        // Scans the ASCII hex text two characters, that is one byte, at a time, comparing the four
        // characters at each position with the wanted tag. Values are not skipped, so the first
        // occurrence at any even offset is taken. Any device type other than audio returns an
        // empty string.
        int tiTLVBegin = 0;
        int tiTLVEnd = 0;
        byte tubTagLength = 0;
        int i = 0;
        int tiLength = 0;
        String tstrTag = "";
        String tstrVal = "";
        byte[] raryubData = null;
        String tstrLength = "";

        if (deviceType == DEVICE_TYPE_AUDIO) {
            if (lpstrResponse != null) {
                raryubData = lpstrResponse.getBytes();
                if (raryubData != null) {
                    if (raryubData.length > 0) {
                        while (i < raryubData.length) {
                            tstrVal = "";
                            // A match needs at least seven characters from i: four for the tag,
                            // two for the length and one of value. This also keeps the short-form
                            // length reads in bounds.
                            if (i + 6 < raryubData.length) {
                                try {
                                    // tstrTag is reset after each miss, so during normal scanning
                                    // it holds just the four characters at i. %C renders each byte
                                    // as an uppercase character, and the comparison ignores case
                                    // in any case.
                                    tstrTag = tstrTag + String.format("%C%C%C%C", raryubData[i], raryubData[i + 1], raryubData[i + 2], raryubData[i + 3]);
                                    if (lpstrTag.equalsIgnoreCase(tstrTag)) {
                                        // Once a TLV version is known, lengths follow the BER
                                        // style: either one length byte, or 0x80 plus a count of
                                        // following length bytes.
                                        if (tlvVersionValue.length() != 0) {
                                            tstrLength = String.format("%C%C", raryubData[i + 4], raryubData[i + 5]);
                                            tubTagLength = (byte) (Integer.parseInt(tstrLength, 16));
                                            //To support length >= 80
                                            if ((tubTagLength & 0x80) == 0x80) {
                                                tiLength = 0;
                                                int tempTubTagLength = tubTagLength & 0x7F;
                                                int tiTemp;
                                                for (int j = 0; j < tempTubTagLength; j++) {
                                                    i = i + 2;
                                                    tstrLength = String.format("%C%C", raryubData[i + 4], raryubData[i + 5]);
                                                    tubTagLength = (byte) (Integer.parseInt(tstrLength, 16));
                                                    tiTemp = tubTagLength & 0xFF;
                                                    tiLength = (tiLength << 8) + tiTemp;
                                                }
                                                tiLength = tiLength * 2;
                                            } else {
                                                // Short form: a length byte of 05 gives 10 hex
                                                // characters, starting right after the length byte.
                                                tiLength = tubTagLength * 2;
                                            }

                                            // A zero length leaves begin and end at their initial
                                            // 0, so the substring below returns an empty value.
                                            if (tiLength > 0) {
                                                tiTLVBegin = i + 6;
                                                tiTLVEnd = tiTLVBegin + tiLength;
                                            }
                                        } else {
                                            // Without a TLV version, only these container tags use
                                            // a two-step length: a first length byte of 01 means
                                            // the next byte holds the size minus 256. Example:
                                            // C202 01 2C gives 44 * 2 + 512 = 600 hex characters,
                                            // starting eight characters after the tag.
                                            if ((tstrTag.equalsIgnoreCase("C302") == true) || (tstrTag.equalsIgnoreCase("C203") == true) || (tstrTag.equalsIgnoreCase("C202") == true)
                                                    || (tstrTag.equalsIgnoreCase("C302") == true)) {
                                                tstrLength = String.format("%C%C", raryubData[i + 4], raryubData[i + 5]);
                                                tiLength = Integer.parseInt(tstrLength, 16) * 2;
                                                if (tiLength == 2) {
                                                    tstrLength = String.format("%C%C", raryubData[i + 6], raryubData[i + 7]);
                                                    tiLength = Integer.parseInt(tstrLength, 16) * 2 + 256 + 256;
                                                    tiTLVBegin = i + 8;
                                                    tiTLVEnd = tiTLVBegin + tiLength;
                                                } else {
                                                    tiTLVBegin = i + 6;
                                                    tiTLVEnd = tiTLVBegin + tiLength;
                                                }
                                            } else {
                                                tstrLength = String.format("%C%C", raryubData[i + 4], raryubData[i + 5]);
                                                tiLength = Integer.parseInt(tstrLength, 16) * 2;
                                                if (tiLength > 0) {
                                                    tiTLVBegin = i + 6;
                                                    tiTLVEnd = tiTLVBegin + tiLength;
                                                }
                                            }
                                        }
                                        // Returns the raw hex substring; callers that expect text
                                        // decode it with hexToBytes. If the length runs past the
                                        // end of the string, substring throws, and the catch lets
                                        // scanning continue from the next byte.
                                        tstrVal = lpstrResponse.substring(tiTLVBegin, tiTLVEnd);
                                        break;
                                    } else // not valid tag start over
                                    {
                                        tstrTag = "";
                                    }
                                } catch (Exception e) {
                                    // malformed entry, keep scanning
                                }
                            }
                            // Advancing by two keeps tag comparisons aligned to the byte
                            // boundaries of the hex text.
                            i = i + 2;
                        }
                    }
                }
            }
        }
        return tstrVal;
    }

    /**
     * Returns the serial number of the device.
     *
     * @return The serial number of the device
     */
    public String getDeviceSerial() {
        // Bluetooth takes field 7. Audio prefers tag 8102 from the data block for version 3 and
        // above, decoded from hex to ASCII. Otherwise, or when 8102 is absent, tag 8101 is
        // returned as raw hex: from the data block for C101 responses and from the device
        // information block for all other types.
        String tstrDeviceSerial = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            if ((responseFields != null) && (responseFields.length >= 13)) {
                try {
                    tstrDeviceSerial = responseFields[CARDDATA_DEVICE_SERIAL_NUMBER];
                } catch (Exception e) {
                    tstrDeviceSerial = "";
                }
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                    if (dataTlv.length() > 0) {
                        tstrDeviceSerial = getTagValue("8102", dataTlv);
                        if (tstrDeviceSerial.length() > 0) {
                            // If hex decoding throws, the catch below returns the undecoded hex
                            // still held in tstrDeviceSerial.
                            return new String(hexToBytes(tstrDeviceSerial), "US-ASCII");
                        }
                    }
                }
                if (getResponseType().equalsIgnoreCase("C101")) {
                    if (dataTlv.length() > 0) {
                        tstrDeviceSerial = getTagValue("8101", dataTlv);
                    }
                } else {
                    if (deviceInfoTlv.length() > 0) {
                        tstrDeviceSerial = getTagValue("8101", deviceInfoTlv);
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrDeviceSerial;
    }

    /**
     * Returns the serial number of the external SyviVia card reader.
     *
     * @return The serial number of the external magnetic card reader of the device
     */
    public String getSyviViaDeviceSerial() {
        // Only audio devices report this value. Tag 8102 is looked up in the data block for
        // version 3 and above, then in the device information block; whichever is found first is
        // hex-decoded to ASCII.
        String tstrDeviceSerial = "";
        if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                    if (dataTlv.length() > 0) {
                        tstrDeviceSerial = getTagValue("8102", dataTlv);
                        if (tstrDeviceSerial.length() > 0) {
                            return new String(hexToBytes(tstrDeviceSerial), "US-ASCII");
                        }
                    }
                }
                if (deviceInfoTlv.length() > 0) {
                    tstrDeviceSerial = getTagValue("8102", deviceInfoTlv);
                    if (tstrDeviceSerial.length() > 0) {
                        return new String(hexToBytes(tstrDeviceSerial), "US-ASCII");
                    }


                }
            } catch (Exception e) {
            }
        }
        return tstrDeviceSerial;
    }

    /**
     * Returns the type of data packet returned by the card reader
     *
     * @return The first four characters of the response for audio devices, otherwise an empty string
     */
    public String getResponseType() {
        // Bluetooth responses have no type prefix, so the result is always empty for them. Audio
        // responses shorter than four characters also give an empty string.
        String tstrResponseType = "";
        if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (responseData.length() >= 4) {
                    tstrResponseType = responseData.substring(0, 4);
                }
            } catch (Exception e) {
            }
        }
        return tstrResponseType;
    }

    /**
     * Clears all variables used to store any retrieved card data
     */
    public void clearBuffers() {
        // Leaves tlvVersionValue, configParams, deviceName and the connection flags untouched, so
        // they carry over from one response to the next. It also resets commandPending.
        rawMaskedTracks = "";
        receiveBuffer = "";
        formatCode = "";
        responseData = "";
        responseFields = null;
        trackSegments = null;
        commandPending = false;
        encryptedCardData = "";
        statusTlv = "";
        dataTlv = "";
        deviceInfoTlv = "";
        auxTlv = "";
        configTlv = "";
        expDateServiceCode = "";
        panData = "";
    }

    /**
     * Retrieves the name embedded on the magnetic card
     *
     * @return The name on the card
     */
    public String getCardName() {
        // Bluetooth and version 3+ audio take the name between the first two '^' of masked track 1
        // through parseCardName. Older audio reads tag 8241 and decodes it from hex. Audio returns
        // empty when no encrypted card block was parsed.
        String tstrCardName = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                tstrCardName = parseCardName();
            } catch (Exception e) {
                tstrCardName = "";
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (encryptedCardData.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        tstrCardName = parseCardName();
                    } else {
                        tstrCardName = getTagValue("8241", encryptedCardData);
                        if (tstrCardName.length() > 0) {
                            return new String(hexToBytes(tstrCardName), "US-ASCII");
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrCardName;
    }

    /**
     * Retrieves the IIN / BIN number of the encrypted primary account number on the magnetic card
     *
     * @return First six digits of the primary account number, which would be 424242 for a 4242424242424242 Visa card
     */
    public String getCardIIN() {
        // For Bluetooth and version 3+ audio, the first six characters of panData serve as the
        // IIN, and a PAN shorter than six gives an empty result. Older audio decodes tag 8242,
        // which parseResponse relies on when rebuilding the PAN.
        String tstrCardIIN = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (panData.length() >= 6) {
                    tstrCardIIN = panData.substring(0, 6);
                }
            } catch (Exception e) {
                tstrCardIIN = "";
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (encryptedCardData.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        if (panData.length() >= 6) {
                            tstrCardIIN = panData.substring(0, 6);
                        }
                    } else {
                        tstrCardIIN = getTagValue("8242", encryptedCardData);
                        if (tstrCardIIN.length() > 0) {
                            return new String(hexToBytes(tstrCardIIN), "US-ASCII");
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrCardIIN;
    }

    /**
     * Retrieves the expiration date of a magnetic card
     *
     * @return Four digits with no delimiter or slashes, such as "1412" for December 2014.
     */
    public String getCardExpDate() {
        // Takes the seven-character expiry-plus-service field from the masked tracks and keeps its
        // first four characters, so '1412101' gives '1412'. A field of six or fewer characters
        // gives an empty result. Older audio decodes tag 8244 from hex instead.
        String tstrCardExpDate = "";
        String tstrData = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                tstrData = getExpirationField();
                if (tstrData.length() > 6) {
                    tstrCardExpDate = tstrData.substring(0, 4);
                }

            } catch (Exception e) {
                tstrCardExpDate = "";
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (encryptedCardData.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        tstrData = getExpirationField();
                        if (tstrData.length() > 6) {
                            tstrCardExpDate = tstrData.substring(0, 4);
                        }
                    } else {
                        tstrCardExpDate = getTagValue("8244", encryptedCardData);
                        if (tstrCardExpDate.length() > 0) {
                            return new String(hexToBytes(tstrCardExpDate), "US-ASCII");
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrCardExpDate;
    }

    /**
     * Retrieves the last four digits of the primary account number of the magnetic card
     *
     * @return Four digits, ie, "4242" for a card ending in 4242
     */
    public String getCardLast4() {
        // Requires more than four characters in panData, so a PAN of exactly four characters gives
        // an empty result; 4242424242424242 gives 4242. Older audio decodes tag 8243 instead.
        String tstrCardLast4 = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (panData.length() > 4) {
                    tstrCardLast4 = panData.substring(panData.length() - 4);
                }
            } catch (Exception e) {
                tstrCardLast4 = "";
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (encryptedCardData.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        if (panData.length() > 4) {
                            tstrCardLast4 = panData.substring(panData.length() - 4);
                        }
                    } else {
                        tstrCardLast4 = getTagValue("8243", encryptedCardData);
                        if (tstrCardLast4.length() > 0) {
                            return new String(hexToBytes(tstrCardLast4), "US-ASCII");
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrCardLast4;
    }

    /**
     * Retrieves the service code of the magnetic card
     *
     * @return Typically three digits, such as "101", representing the service code on the card
     */
    public String getCardServiceCode() {
        // Takes everything after the first four characters of the expiry field, so '1412101' gives
        // '101'. Older audio decodes tag 8245 from hex.
        String tstrCardServiceCode = "";
        String tstrData = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                tstrData = getExpirationField();
                if (tstrData.length() > 6) {
                    tstrCardServiceCode = tstrData.substring(4);
                }

            } catch (Exception e) {
                tstrCardServiceCode = "";
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (encryptedCardData.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        tstrData = getExpirationField();
                        if (tstrData.length() > 6) {
                            tstrCardServiceCode = tstrData.substring(4);
                        }
                    } else {
                        tstrCardServiceCode = getTagValue("8245", encryptedCardData);
                        if (tstrCardServiceCode.length() > 0) {
                            return new String(hexToBytes(tstrCardServiceCode), "US-ASCII");
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrCardServiceCode;
    }

    /**
     * Retrieves the length of the primary account number
     *
     * @return The number of digits, such as 16 for Visa / MasterCard
     */
    public int getCardPANLength() {
        // For Bluetooth, and for version 3+ audio with a data block, this is just the length of
        // panData. Otherwise tag 8246 is read as hex, so '10' means 16 digits; parseResponse calls
        // it on that path before panData has been built.
        String tstrPANLength = "";
        int tiLength = 0;
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                tiLength = panData.length();
            } catch (Exception e) {
                tiLength = 0;
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if ((dataTlv.length() > 0) && (tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                    tiLength = panData.length();
                } else {
                    if (encryptedCardData.length() > 0) {
                        tstrPANLength = getTagValue("8246", encryptedCardData);
                        if (tstrPANLength.length() > 0) {
                            tiLength = Integer.parseInt(tstrPANLength, 16);
                        }
                    }
                }
            } catch (Exception e) {
                tiLength = 0;
            }
        }
        return tiLength;
    }

    /**
     * Returns the hash of the primary account number
     *
     * @return The hash of the PAN, currently only tlv 3 readers output this value.
     */
    public String getHashCode() {
        // Only version 3+ audio responses are searched, for tag 8308 in the data block. The value
        // stays in hex.
        String tstrHashCode = "";
        if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (dataTlv.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        tstrHashCode = getTagValue("8308", dataTlv);
                    }
                }
            } catch (Exception e) {
                tstrHashCode = "";
            }
        }
        return tstrHashCode;
    }

    /**
     * Retrieves the overall card status of the magnetic card
     *
     * @return A generic card status bitmask. Usage of this field is dependent on the particular reader type.
     */
    public String getCardStatus() {
        // Audio only: tag 8261 inside the status block, returned as hex.
        String tstrCardStatus = "";
        if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (statusTlv.length() > 0) {
                    tstrCardStatus = getTagValue("8261", statusTlv);
                }
            } catch (Exception e) {
                tstrCardStatus = "";
            }
        }
        return tstrCardStatus;
    }

    /**
     * Retrieves the track decode status of the magnetic card
     *
     * @return The decode status of the tracks
     */
    public String getTrackDecodeStatus() {
        // For Bluetooth the status is built as three two-character codes, one per encrypted track
        // field: '01' for the reader's error marker, '02' for an empty track and '00' otherwise.
        // Example: a good track 1, an empty track 2 and '+E?' for track 3 give '000201'. Audio
        // reads tag 8262 from the status block.
        String tstrCardStatus = "";

        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                String tstrTrack1 = getTrack1();
                String tstrTrack2 = getTrack2();
                String tstrTrack3 = getTrack3();

                String tstrTrack1Error = "00";
                String tstrTrack2Error = "00";
                String tstrTrack3Error = "00";

                if (tstrTrack1.equalsIgnoreCase("%E?")) {
                    tstrTrack1Error = "01";
                } else if (tstrTrack1.equalsIgnoreCase("")) {
                    tstrTrack1Error = "02";
                }

                if (tstrTrack2.equalsIgnoreCase(";E?")) {
                    tstrTrack2Error = "01";
                } else if (tstrTrack2.equalsIgnoreCase("")) {
                    tstrTrack2Error = "02";
                }

                if (tstrTrack3.equalsIgnoreCase("+E?") || tstrTrack3.equalsIgnoreCase(";E?")) {
                    tstrTrack3Error = "01";
                } else if (tstrTrack3.equalsIgnoreCase("")) {
                    tstrTrack3Error = "02";
                }
                tstrCardStatus = tstrTrack1Error + tstrTrack2Error + tstrTrack3Error;
            } catch (Exception e) {
                tstrCardStatus = "";
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (statusTlv.length() > 0) {
                    tstrCardStatus = getTagValue("8262", statusTlv);
                }
            } catch (Exception e) {
                tstrCardStatus = "";
            }
        }

        return tstrCardStatus;
    }

    /**
     * Returns the MSR capabilities of the reader.
     *
     * @return The MSR capabilities bitmask
     */
    public String getCapMSR() {
        // Bluetooth readers report fixed capability values here and in the following capability
        // getters. Audio readers take tags 8120 to 8125 from the device information block of the
        // last non-card or C302 response.
        String tstrCapMSR = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            tstrCapMSR = "01";
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    tstrCapMSR = getTagValue("8120", deviceInfoTlv);
                }
            } catch (Exception e) {
                tstrCapMSR = "";
            }
        }
        return tstrCapMSR;
    }

    /**
     * Returns the track capabilities bitmask of the reader.
     */
    public String getCapTracks() {
        String tstrTracks = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            tstrTracks = "07";
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    tstrTracks = getTagValue("8121", deviceInfoTlv);
                }
            } catch (Exception e) {
                tstrTracks = "";
            }
        }
        return tstrTracks;
    }

    /**
     * Returns the magnetic stripe encryption capabilities bitmask.
     *
     * @return The encryption capabilities bitmask
     */
    public String getCapMagStripeEncryption() {
        // The Bluetooth constant here is four characters wide, unlike the two-character constants
        // of the neighbouring capability getters.
        String tstrEncryptionCap = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            tstrEncryptionCap = "0001";
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    tstrEncryptionCap = getTagValue("8122", deviceInfoTlv);
                }
            } catch (Exception e) {
                tstrEncryptionCap = "";
            }
        }
        return tstrEncryptionCap;
    }

    /**
     * Returns the MagnePrint capabilities bitmask.
     *
     * @return The MagnePrint capabilities bitmask
     */
    public String getCapMagnePrint() {
        String tstrCap = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            tstrCap = "01";
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    tstrCap = getTagValue("8123", deviceInfoTlv);
                }
            } catch (Exception e) {
                tstrCap = "";
            }
        }
        return tstrCap;
    }

    /**
     * Returns the MagnePrint encryption capabilities bitmask.
     *
     * @return The MagnePrint encryption capabilities bitmask
     */
    public String getCapMagnePrintEncryption() {
        String tstrCap = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            tstrCap = "01";
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    tstrCap = getTagValue("8124", deviceInfoTlv);
                }
            } catch (Exception e) {
                tstrCap = "";
            }
        }
        return tstrCap;
    }

    /**
     * Returns the MagneSafe 2.0 encryption capabilities bitmask.
     *
     * @return The MagneSafe 2.0 capabilities bitmask
     */
    public String getCapMagneSafe20Encryption() {
        String tstrCap = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            tstrCap = "00";
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    tstrCap = getTagValue("8125", deviceInfoTlv);
                }
            } catch (Exception e) {
                tstrCap = "";
            }
        }
        return tstrCap;
    }

    /**
     * Retrieves the device battery level (Audio only)
     *
     * @return Returns the value representing the battery level
     */
    public long getBatteryLevel() {
        // Tag 8140 is parsed as hexadecimal, so '64' yields 100. A missing block or a parse
        // failure yields 0.
        String tstrValue = "";
        long tValue = 0;

        if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    tstrValue = getTagValue("8140", deviceInfoTlv);
                    if ((tstrValue != null) && (tstrValue.length() > 0)) {
                        tValue = Long.parseLong(tstrValue, 16);
                    }

                }
            } catch (Exception e) {
                tValue = 0;
            }
        }
        return tValue;
    }

    /**
     * Retrieves the swipe count from the device (Audio only)
     *
     * @return Returns the integer value representing the running swipe count
     */
    public long getSwipeCount() {
        // Tag 8141 is parsed as hex like the battery level, so '00FF' yields 255. It returns 0
        // when the tag is absent or cannot be parsed.
        String tstrValue = "";
        long tValue = 0;

        if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    tstrValue = getTagValue("8141", deviceInfoTlv);
                    if ((tstrValue != null) && (tstrValue.length() > 0)) {
                        tValue = Long.parseLong(tstrValue, 16);
                    }

                }
            } catch (Exception e) {
                tValue = 0;
            }
        }
        return tValue;
    }

    /**
     * Returns a configuration value specific to the reader type
     *
     * @param lpConfigType The config value
     * @return Returns the config value
     */
    public String getDeviceConfig(String lpConfigType) {
        // lpConfigType is itself a TLV tag, searched inside the configuration block that arrives
        // with non-card audio responses. Bluetooth always returns an empty string.
        String tstsValue = "";
        if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (configTlv.length() > 0) {
                    tstsValue = getTagValue(lpConfigType, configTlv);
                }
            } catch (Exception e) {
                tstsValue = "";
            }
        }
        return tstsValue;
    }

    /**
     * Returns the version of the TLV protocol supported by the card reader
     *
     * @return The TLV version value received from the reader, such as "3" for TLV v3
     */
    public String getTLVVersion() {
        // Reads tag 8109 from the device information block. This is separate from tlvVersionValue,
        // which comes from the whole card-data response and is what the other getters use.
        String strTLVVersion = "";

        if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    strTLVVersion = getTagValue("8109", deviceInfoTlv);
                }
            } catch (Exception e) {
                strTLVVersion = "";
            }
        }
        return strTLVVersion;
    }

    /**
     * Returns the firmware revision supported by the card reader
     *
     * @return Returns the firmware revision
     */
    public String getFirmware() {
        // Tag 8103 is decoded from hex to ASCII. If decoding throws, the raw hex already held in
        // strValue is returned instead.
        String strValue = "";

        if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    strValue = getTagValue("8103", deviceInfoTlv);
                    if (strValue.length() > 0) {
                        return new String(hexToBytes(strValue), "US-ASCII");
                    }
                }
            } catch (Exception e) {
            }
        }
        return strValue;
    }

    /**
     * Returns the name of the card reader
     *
     * @return The name of the connected card reader
     */
    public String getDeviceName() {
        // Bluetooth returns the name stored by bluetoothHandler when the service posted
        // DEVICE_MESSAGE_DEVICE_NAME. Audio decodes tag 8104 from the device information block.
        String strValue = "";

        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                strValue = deviceName;
            } catch (Exception e) {
                strValue = "";
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (deviceInfoTlv.length() > 0) {
                    strValue = getTagValue("8104", deviceInfoTlv);
                    if (strValue.length() > 0) {
                        return new String(hexToBytes(strValue), "US-ASCII");
                    }
                }
            } catch (Exception e) {
            }
        }
        return strValue;
    }

    /**
     * Returns the encryption status of the last card data
     *
     * @return The encryption status reported by the reader
     */
    public String getEncryptionStatus() {
        // Bluetooth uses field 1; a null responseFields throws inside the try and gives an empty
        // result. Audio reads tag 8001 from the status block.
        String tstrStatus = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (responseFields.length >= 13) {
                    tstrStatus = responseFields[CARDDATA_DEVICE_ENCRYPTION_STATUS];
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (statusTlv.length() > 0) {
                    tstrStatus = getTagValue("8001", statusTlv);
                }
            } catch (Exception e) {
            }
        }
        return tstrStatus;
    }

    /**
     * Returns the encrypted Track 1 data
     *
     * @return Track1 data
     */
    public String getTrack1() {
        // Audio returns the encrypted track as hex. Tag 830A is tried first for every version, and
        // below version 3 the older tag 8211 is the fallback when 830A is absent; tracks 2 and 3
        // follow the same pattern.
        String tstrTrack1 = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (responseFields.length >= 13) {
                    tstrTrack1 = responseFields[CARDDATA_ENCRYPTED_TRACK1];
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (dataTlv.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        tstrTrack1 = getTagValue("830A", dataTlv);
                    } else {
                        tstrTrack1 = getTagValue("830A", dataTlv);
                        if (tstrTrack1.length() == 0) // Get value for 2.xx protocol
                            tstrTrack1 = getTagValue("8211", dataTlv);
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrTrack1;
    }

    /**
     * Returns the encrypted Track 2 data
     *
     * @return Track2 data
     */
    public String getTrack2() {
        String tstrTrack2 = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (responseFields.length >= 13) {
                    tstrTrack2 = responseFields[CARDDATA_ENCRYPTED_TRACK2];
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (dataTlv.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        tstrTrack2 = getTagValue("830B", dataTlv);
                    } else {
                        tstrTrack2 = getTagValue("830B", dataTlv);
                        if (tstrTrack2.length() == 0) // Get value for 2.xx protocol
                        {
                            tstrTrack2 = getTagValue("8212", dataTlv);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrTrack2;
    }

    /**
     * Returns the encrypted Track 3 data
     *
     * @return Track3 data
     */
    public String getTrack3() {
        String tstrTrack3 = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (responseFields.length >= 13) {
                    tstrTrack3 = responseFields[CARDDATA_ENCRYPTED_TRACK3];
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (dataTlv.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        tstrTrack3 = getTagValue("830C", dataTlv);
                    } else {
                        tstrTrack3 = getTagValue("830C", dataTlv);
                        if (tstrTrack3.length() == 0) // Get value for 2.xx protocol
                        {
                            tstrTrack3 = getTagValue("8213", dataTlv);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrTrack3;
    }

    /**
     * Returns the masked Track 1
     *
     * @return The masked representation of Track 1
     */
    public String getTrack1Masked() {
        // Bluetooth picks the first '?'-split segment that starts with the '%' sentinel, without
        // its end sentinel. Version 3+ audio decodes tag 8221. Older audio synthesises a track
        // from panData, the name and expDateServiceCode.
        String tstrTrack1 = "";
        String strMaskTrack1 = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                for (int i = 0; i < trackSegments.length; i++) {
                    tstrTrack1 = trackSegments[i];
                    if (tstrTrack1.startsWith("%")) {
                        break;
                    } else {
                        // Each non-matching segment is cleared before the loop moves on, so the
                        // result is empty when no segment matches.
                        tstrTrack1 = "";
                    }
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                    if (encryptedCardData.length() > 0) {
                        tstrTrack1 = getTagValue("8221", encryptedCardData);
                        if (tstrTrack1.length() > 0) {
                            return new String(hexToBytes(tstrTrack1), "US-ASCII");
                        }
                    }
                } else {
                    if ((panData.length() > 0)) {
                        // %S upper-cases each argument, so the name appears in capitals. The
                        // result is padded with '0' to 77 characters and then '?' is added, giving
                        // 78; a track already 77 characters or longer gets no padding.
                        strMaskTrack1 = String.format("%%B%S^%S^%S", panData, getCardName(), expDateServiceCode);
                        tstrTrack1 = strMaskTrack1;
                        for (int i = strMaskTrack1.length(); i < 77; i = i + 1) {
                            tstrTrack1 += "0";
                        }
                        tstrTrack1 += "?";
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrTrack1;
    }

    /**
     * Returns the masked Track 2
     *
     * @return The masked representation of Track 2
     */
    public String getTrack2Masked() {
        // Works like getTrack1Masked, but with the ';' sentinel, tag 8222, and a synthesised
        // ';PAN=EXPSVC' padded with '0' to 38 characters before '?'. Example:
        // ';4242420009004243=1412101' has 25 characters, so 13 zeros are appended.
        String tstrTrack2 = "";
        String strMaskTrack2 = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                for (int i = 0; i < trackSegments.length; i++) {
                    tstrTrack2 = trackSegments[i];
                    if (tstrTrack2.startsWith(";")) {
                        break;
                    } else {
                        tstrTrack2 = "";
                    }
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                    if (encryptedCardData.length() > 0) {
                        tstrTrack2 = getTagValue("8222", encryptedCardData);
                        if (tstrTrack2.length() > 0) {
                            return new String(hexToBytes(tstrTrack2), "US-ASCII");
                        }
                    }
                } else {
                    if (panData.length() > 0) {
                        strMaskTrack2 = String.format(";%S=%S", panData, expDateServiceCode);
                        tstrTrack2 = strMaskTrack2;
                        for (int i = strMaskTrack2.length(); i < 38; i = i + 1) {
                            tstrTrack2 += "0";
                        }
                        tstrTrack2 += "?";
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrTrack2;
    }

    /**
     * Returns the masked Track 3
     *
     * @return The masked representation of Track 3
     */
    public String getTrack3Masked() {
        // Bluetooth looks for the '+' start sentinel. Audio returns track 3 only for version 3 and
        // above, from tag 8223, and never synthesises one.
        String tstrTrack3 = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                for (int i = 0; i < trackSegments.length; i++) {
                    tstrTrack3 = trackSegments[i];
                    if (tstrTrack3.startsWith("+")) {
                        break;
                    } else {
                        tstrTrack3 = "";
                    }
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                    if (encryptedCardData.length() > 0) {
                        tstrTrack3 = getTagValue("8223", encryptedCardData);
                        if (tstrTrack3.length() > 0) {
                            return new String(hexToBytes(tstrTrack3), "US-ASCII");
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return tstrTrack3;
    }

    /**
     * Returns the masked tracks concatenated into one string.
     * <p/>
     * This can be parsed using the question mark ?, semicolon ;, and percent sign %
     *
     * @return The masked tracks
     */
    public String getMaskedTracks() {
        // Bluetooth returns field 0 unchanged, with its '?' sentinels. For audio the concatenation
        // includes the tracks synthesised for older responses, and track 3 stays empty there.
        String ttResult = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (responseFields.length >= 13) {
                    ttResult = responseFields[CARDDATA_MASKEDTRACKS];
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                ttResult = getTrack1Masked() + getTrack2Masked() + getTrack3Masked();
            } catch (Exception e) {
            }
        }
        return ttResult;
    }

    /**
     * Returns the encrypted MagnePrint data
     *
     * @return The encrypted MagnePrint data
     */
    public String getMagnePrint() {
        // Uses the same version scheme as the track getters: tag 830D first, with 8214 as the
        // fallback below version 3.
        String strMagnePrint = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (responseFields.length >= 13) {
                    strMagnePrint = responseFields[CARDDATA_ENCRYPTED_MAGNEPRINT];
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (dataTlv.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        strMagnePrint = getTagValue("830D", dataTlv);
                    } else {
                        strMagnePrint = getTagValue("830D", dataTlv);
                        if (strMagnePrint.length() == 0) // Get value for 2.xx protocol
                        {
                            strMagnePrint = getTagValue("8214", dataTlv);
                        }
                    }
                }
            } catch (Exception e) {
            }

        }
        return strMagnePrint;
    }

    /**
     * Returns the MagnePrint status
     *
     * @return The MagnePrint status, or an empty string if it is not available
     */
    public String getMagnePrintStatus() {
        // Audio provides this only for version 3 and above, from tag 830E.
        String strMPStatus = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (responseFields.length >= 13) {
                    strMPStatus = responseFields[CARDDATA_MAGNEPRINT_STATUS];
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (dataTlv.length() > 0) {
                    if ((tlvVersionValue.length() > 0) && (Integer.parseInt(tlvVersionValue) >= 3)) {
                        strMPStatus = getTagValue("830E", dataTlv);
                    }
                }
            } catch (Exception e) {
            }
        }
        return strMPStatus;
    }

    /**
     * Returns the Key Serial Number from an encryption device
     *
     * @return The KSN in hex
     */
    public String getKSN() {
        // Bluetooth uses field 9. Audio reads tag 8301 from the data block for any version and
        // returns it as hex.
        String tstrKSN = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (responseFields.length >= 13) {
                    tstrKSN = responseFields[CARDDATA_DEVICE_KSN];
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (dataTlv.length() > 0) {
                    tstrKSN = getTagValue("8301", dataTlv);
                }
            } catch (Exception e) {
            }
        }
        return tstrKSN;
    }

    /**
     * Returns the encrypted session id from the reader
     *
     * @return The encrypted session id
     */
    public String getSessionID() {
        // Bluetooth field 8, or audio tag 8309 from the data block, returned exactly as the reader
        // sent it.
        String strEncryptedSessionID = "";
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (responseFields.length >= 13) {
                    strEncryptedSessionID = responseFields[CARDDATA_ENCRYPTED_SESSIONID];
                }
            } catch (Exception e) {
            }
        } else if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                if (dataTlv.length() > 0) {
                    strEncryptedSessionID = getTagValue("8309", dataTlv);
                }
            } catch (Exception e) {
            }
        }
        return strEncryptedSessionID;
    }

    /**
     * Returns the CRC value from the raw data of the encrypted swipes
     *
     * @return The CRC, which may change in size depending on the reader type
     */
    public long getCardDataCRC() {
        // Field 10 of a Bluetooth response, parsed as hexadecimal: 'A1B2' gives 41394. An
        // unparsable field, fewer than 13 fields, or an audio device gives 0.
        long tlCRC = 0;
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (responseFields.length >= 13) {
                    String CRCStr = responseFields[CARDDATA_CRC];
                    try {
                        tlCRC = Long.valueOf(CRCStr, 16);
                    } catch (NumberFormatException e) {
                    }
                }
            } catch (Exception e) {
            }
        }
        return tlCRC;
    }

    /**
     * Returns the number of fields in the last Bluetooth response
     *
     * @return The number of fields separated by the pipe delimiter |
     */
    public int getDataFieldCount() {
        // Counts fields even when there are fewer than 13, so callers can tell why the other
        // Bluetooth getters returned empty strings.
        int tiFieldCount = 0;
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                tiFieldCount = responseFields == null ? 0 : responseFields.length;
            } catch (Exception e) {
            }
        }
        return tiFieldCount;
    }

    /**
     * Set Device type to either audio or Bluetooth
     *
     * @param lpiDeviceType The device type to set
     */
    public void setDeviceType(int lpiDeviceType) {
        // Ignored while opened. For Bluetooth, opened only clears once bluetoothHandler handles
        // the state change that follows closeDevice, so a change made straight after closing may
        // still be refused.
        if (opened == false) {
            deviceType = lpiDeviceType;
        }
    }

    /**
     * Returns the device type that is currently set (audio/Bluetooth)
     *
     * @return The type of device in connection
     */
    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Sets the Bluetooth address of the device to connect to (Bluetooth only).
     *
     * @param lpstrDeviceID The Bluetooth address to set
     */
    public void setDeviceID(String lpstrDeviceID) {
        // Stored only when the device type is already Bluetooth, so setDeviceType must come first.
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            deviceId = lpstrDeviceID;
        }
    }

    /**
     * Specify whether or not to be delivered events for data changes, errors, or start of swipe
     *
     * @param lpEvents An event code representing the Swipe,Error, Start of Swipe
     */
    public void listenForEvents(long lpEvents) {
        // Replaces the whole mask rather than adding bits. Passing DEVICE_EVENT_DATA_CHANGE |
        // DEVICE_EVENT_DATA_START keeps data events and adds start events.
        eventMask = lpEvents;  //Allow setting the event mask before the device has been enabled.
    }

    /**
     * Sends a command to the reader. This pertains solely to Bluetooth devices.
     *
     * @param lpstrMessage The command to send to the reader
     * @param iTimeout     This parameter is unused
     */
    public void sendCommandToDevice(String lpstrMessage, int iTimeout) {
        // btService exists only after a Bluetooth openDevice, so an earlier call fails inside the
        // try and is dropped. commandPending is set even when the service skips the write because
        // it is not connected; the next complete response clears it.
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                btService.sendCommand(lpstrMessage);
                commandPending = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * A response is complete when its last character is a carriage return (code 13). An empty
     * string is never complete.
     */
    private boolean isMessageComplete(String lpstrData) {
        boolean tblRtn = false;
        try {
            if (lpstrData.length() > 0) {
                if (Character.toString((char) (13)).compareTo(Character.toString(lpstrData.charAt(lpstrData.length() - 1))) == 0) {
                    tblRtn = true;
                }
            } else // Special case where a ZERO length string means there is error and/or there is no message to process
            {
                tblRtn = false;
            }
        } catch (Exception e) {
        }
        return tblRtn;
    }

    private boolean isCommandPending() {
        return commandPending;
    }

    /**
     * Frames Bluetooth text into whole responses. bluetoothHandler ignores the returned 'OK' or
     * 'Error: ...' string.
     */
    private String onDataReceived(String lpstrData) {
        //Receives the input data
        String tstrRtn = "OK";
        try {
            // Input arriving while not connected is dropped together with any partial response, so
            // a half-received response never joins the next connection's data.
            if (isDeviceConnected() == true) {
                if (lpstrData.length() > 0) {
                    // An empty buffer means this chunk begins a new response, so the start-of-data
                    // event fires once per response rather than once per chunk.
                    if (receiveBuffer.length() == 0) {
                        if ((eventMask & SyviViaSCRA.DEVICE_EVENT_DATA_START) > 0) {
                            Message tmsg = new Message();
                            tmsg.what = SyviViaSCRA.DEVICE_MESSAGE_DATA_START;
                            tmsg.obj = "";
                            eventHandler.sendMessage(tmsg);
                        }
                    }
                    receiveBuffer = receiveBuffer + lpstrData;
                    // Example: chunks 'ABC' and then 'DEF\r' raise one start event and then one
                    // data-change event carrying 'ABCDEF\r'.
                    if (isMessageComplete(receiveBuffer)) //A message is at least one character long and ends in a carriage return
                    {
                        commandPending = false;
                        if ((eventMask & SyviViaSCRA.DEVICE_EVENT_DATA_CHANGE) > 0) {
                            Message tmsg = new Message();
                            tmsg.what = SyviViaSCRA.DEVICE_MESSAGE_DATA_CHANGE;
                            tmsg.obj = isCommandPending();
                            // The second assignment replaces the first, so obj carries the whole
                            // response text, including its carriage return.
                            tmsg.obj = receiveBuffer;
                            eventHandler.sendMessage(tmsg);
                        }
                        // sendMessage only queues the event. A client handler on the same main
                        // looper therefore sees it after parseResponse has filled the fields.
                        parseResponse(receiveBuffer);
                        receiveBuffer = "";
                    }
                } else {
                    // An empty chunk also raises a start-of-data event, without touching the
                    // buffer.
                    if ((eventMask & SyviViaSCRA.DEVICE_EVENT_DATA_START) > 0) {
                        Message tmsg = new Message();
                        tmsg.what = SyviViaSCRA.DEVICE_MESSAGE_DATA_START;
                        tmsg.obj = "";
                        eventHandler.sendMessage(tmsg);
                    }
                }
            } else {
                receiveBuffer = "";
            }
        } catch (Exception ex) {
            tstrRtn = "Error: " + ex.getMessage();
        }
        return tstrRtn;
    }

    /**
     * Converts pairs of hex digits to bytes, so '3132' becomes {0x31, 0x32}, which the getters
     * decode as US-ASCII '12'. An odd length makes charAt throw; the callers catch it and return
     * the undecoded hex they already hold.
     */
    private static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] buffer = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            buffer[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return buffer;
    }

    /**
     * audioLink comes from AudioLink.getInstance in the constructor and may stay null. audioConfig
     * is the object that applyConfigParam edits and that each configuration setter pushes to the
     * link. configService performs the web and XML configuration requests.
     */
    AudioLink audioLink;
    AudioReaderConfiguration audioConfig;
    ConfigurationWS configService;

    /**
     * setConfigurationParams sets the audio configuration parameters from a comma separated list of NAME=VALUE pairs
     *
     * @param lpstrParams audio configuration parameter info
     * @throws MTSCRAException
     */
    public void setConfigurationParams(String lpstrParams) throws MTSCRAException {
        // Ignored unless the audio device type is set and the reader is not connected.
        // configParams is stored even when audioLink is null, so getConfigValue still sees
        // PAN_MOD10_CHECKDIGIT.
        if ((connected == false) && (deviceType == DEVICE_TYPE_AUDIO)) {
            configParams = lpstrParams;
            if (audioLink != null) {
                String tDelimiterCommas = ",";
                // An empty string yields one empty entry, which fails the two-part test and is
                // skipped; the unchanged configuration is then still applied.
                String[] tKVPairs = configParams.split(tDelimiterCommas);
                String tDelimiterEquals = "=";
                if (tKVPairs.length > 0) {
                    for (int i = 0; i < tKVPairs.length; i++) {
                        String[] tCurrentPair = tKVPairs[i].split(tDelimiterEquals);

                        // Entries without '=', or with more than one '=', are skipped without
                        // error. Names and values are upper-cased and trimmed, so ' mic ' becomes
                        // MIC.
                        if (tCurrentPair.length == 2) {
                            String key = tCurrentPair[0].toUpperCase().trim();
                            String value = tCurrentPair[1].toUpperCase().trim();

                            // An invalid entry throws MTSCRAException and stops the loop. Earlier
                            // entries have already changed audioConfig, but they are not applied
                            // to the link.
                            applyConfigParam(key, value);
                        }
                    }
                } else {
                    return;
                }
                audioLink.applyConfiguration(audioConfig);
            }
        }
    }

    /**
     * Maps one NAME=VALUE pair onto audioConfig. Each branch wraps its parse or setter failure in
     * MTSCRAException, and the outer catch rewraps every Exception with the same message. Callers
     * therefore receive 'Invalid Configuration Value:' plus the value, or 'Invalid Configuration:'
     * plus the name.
     */
    private void applyConfigParam(String lpstrName, String lpstrValue) throws MTSCRAException {
        try {
            DebugMessage.debugMsg(DEBUG_ID, "setAudioReaderConfiguration:" + lpstrName + "=" + lpstrValue);
            if (lpstrName.equalsIgnoreCase("INPUT_SAMPLE_RATE_IN_HZ")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setInputSampleRate(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INPUT_WAVE_FORM")) {
                try {
                    // 1 selects a square wave and 0 a sine wave. Any other integer also selects
                    // square, while a non-integer is rejected.
                    switch (Integer.parseInt(lpstrValue)) {
                        case 1:
                            audioConfig.setWaveForm(AudioReaderConfiguration.WAVE_FORM_SIGNAL_TYPE.SQUARE);
                            break;
                        case 0:
                            audioConfig.setWaveForm(AudioReaderConfiguration.WAVE_FORM_SIGNAL_TYPE.SINE);
                            break;
                        default:
                            audioConfig.setWaveForm(AudioReaderConfiguration.WAVE_FORM_SIGNAL_TYPE.SQUARE);
                            break;
                    }
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("HALF_BIT_LIMIT")) {
                try {
                    // Integer parsing means fractional values such as 2.5 are rejected, here and
                    // in the other float settings, even though the setters take a float.
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setHalfBitLimit((float) t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INPUT_AUDIO_FORMAT")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setInputAudioFormat(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("OUTPUT_AUDIO_FORMAT")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setOutputAudioFormat(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INPUT_CHANNEL_CONFIG")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setInputChannelConfig(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INPUT_AUDIO_SOURCE")) {
                try {
                    // Values from the string form are already upper-cased. VCOMM and unknown names
                    // are rejected, and the inner exception is rewrapped with the same message.
                    if (lpstrValue.equalsIgnoreCase("VRECOG")) {
                        audioConfig.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                    } else if (lpstrValue.equalsIgnoreCase("VCALL")) {
                        audioConfig.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                    } else if (lpstrValue.equalsIgnoreCase("MIC")) {
                        audioConfig.setAudioSource(MediaRecorder.AudioSource.MIC);
                    } else if (lpstrValue.equalsIgnoreCase("DEFAULT")) {
                        audioConfig.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    } else if (lpstrValue.equalsIgnoreCase("CAMC")) {
                        audioConfig.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    } else if (lpstrValue.equalsIgnoreCase("VCOMM")) {
                        throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                    } else {
                        throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                    }
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INPUT_AUDIO_SOURCE_VRECOG")) {
                // These three names select an audio source by the name alone and ignore the value.
                // From the string form, a value must still be present for the pair to reach this
                // point.
                try {
                    audioConfig.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INPUT_AUDIO_SOURCE_VDNLINK")) {
                try {
                    audioConfig.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INPUT_AUDIO_SOURCE_VUPLINK")) {
                try {
                    audioConfig.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INTER_PACKET_TIMEOUT_MS")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setInterPacketTimeout(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INTER_TRANSACTION_TIMEOUT_MS")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setInterTransactionTimeout(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INTRA_PACKET_TIMEOUT_MS")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setIntraPacketTimeout(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("LOWER_3BIT_LIMIT")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setLower3BitLimit((float) t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("LOWER_SYNC_SAMPLE_LIMIT")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setLowerSyncSampleLimit(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("MAX_BIT_POSITION")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setMaxBitPosition(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("READER_BAUD")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setReaderBaud((float) t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("SAMPLES_PER_BIT")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setSamplesPerBit((float) t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("UPPER_3BIT_LIMIT")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setUpper3BitLimit((float) t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("UPPER_SYNC_SAMPLE_LIMIT")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setUpperSyncSampleLimit(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("OUTPUT_MODE")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setOutputMode(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("INPUT_SAMPLE_RATE_IN_HZ")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setOutputSampleRate(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("OUTPUT_SAMPLE_RATE_IN_HZ")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setOutputSampleRate(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("OUTPUT_STREAM_TYPE")) {
                try {
                    int t = Integer.parseInt(lpstrValue);
                    audioConfig.setOutputStreamType(t);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("LOGIC_INVERTED")) {
                try {
                    // Boolean.parseBoolean does not throw: TRUE in any case gives true, and
                    // anything else gives false.
                    boolean tValue = Boolean.parseBoolean(lpstrValue);
                    audioConfig.setLogicInverted(tValue);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("HIGH_COMPARATOR_THRESHOLD")) {
                try {
                    // Short.parseShort limits these settings to -32768 through 32767; larger
                    // numbers are rejected.
                    short tValue = Short.parseShort(lpstrValue);
                    audioConfig.setHighComparatorThreshold(tValue);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("LOW_COMPARATOR_THRESHOLD")) {
                try {
                    short tValue = Short.parseShort(lpstrValue);
                    audioConfig.setLowComparatorThreshold(tValue);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("HIGH_SAMPLE")) {
                try {
                    short tValue = Short.parseShort(lpstrValue);
                    audioConfig.setHighSample(tValue);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("LOW_SAMPLE")) {
                try {
                    short tValue = Short.parseShort(lpstrValue);
                    audioConfig.setLowSample(tValue);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("LOGIC_HIGH")) {
                try {
                    short tValue = Short.parseShort(lpstrValue);
                    audioConfig.setLogicHigh(tValue);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("LOGIC_LOW")) {
                try {
                    short tValue = Short.parseShort(lpstrValue);
                    audioConfig.setLogicLow(tValue);
                } catch (Exception e) {
                    throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
                }
            } else if (lpstrName.equalsIgnoreCase("PAN_MOD10_CHECKDIGIT")) {
                // read from configParams through getConfigValue when parsing card data
            } else {
                // Any name not matched above, including a misspelt one, is rejected rather than
                // ignored.
                throw new MTSCRAException("Invalid Configuration:" + lpstrName);
            }
        } catch (Exception e) {
            throw new MTSCRAException(e.getMessage());
        }
    }

    /**
     * Set Audio Reader Configuration params from ProcessMessageResponse Object
     *
     * @param lpMessageResponse The configuration response
     */
    public void setConfigurationResponse(ProcessMessageResponse lpMessageResponse) throws MTSCRAException {
        // Applies the server configurations whose device info names the same model as Build.MODEL,
        // compared ignoring case. Each match is applied in order, so a later match overrides
        // earlier values. A single non-matching entry throws immediately, and several entries with
        // none matching throw after the loop.
        if ((connected == false) && (deviceType == DEVICE_TYPE_AUDIO) && (audioLink != null)) {
            if (lpMessageResponse != null) {
                boolean gbConfigFound = false;
                boolean gbParamFound = false;
                if (lpMessageResponse.Payload.SCRAConfigurations.size() > 0) {
                    for (int i = 0; i < lpMessageResponse.Payload.SCRAConfigurations.size(); i++) {
                        SCRAConfiguration tConfig = lpMessageResponse.Payload.SCRAConfigurations.elementAt(i);
                        if (tConfig.ConfigParams.size() > 0) {
                            gbParamFound = true;
                            // Property 5 is the slot where getConfigurationResponse places the
                            // upper-cased model name in its request.
                            String tModel = tConfig.DeviceInfo.getProperty(5).toString();
                            if (tModel != null) {
                                if (tModel.equalsIgnoreCase(Build.MODEL)) {
                                    gbConfigFound = true;
                                    setConfigurationParams(tConfig);
                                } else if (lpMessageResponse.Payload.SCRAConfigurations.size() == 1) {
                                    throw new MTSCRAException("Configuration does not match the device");
                                }
                            }
                        }
                    }
                    // setConfigurationParams has already pushed each match to the link; this
                    // pushes the combined result once more.
                    if (gbConfigFound) {
                        audioLink.applyConfiguration(audioConfig);
                    } else if (gbParamFound) {
                        throw new MTSCRAException("No matching configuration found for this device");
                    }
                }
            }
        }
    }

    /**
     * Set Audio Reader Configuration params from XML String
     *
     * @param lpstrXML XML string
     */
    public void setConfigurationXML(String lpstrXML) throws MTSCRAException {
        // Parses offline XML, such as the string returned by getConfigurationXML, and applies it
        // like a server response. A parse failure surfaces as MTSCRAException from
        // getConfigurationResponse.
        if ((connected == false) && (deviceType == DEVICE_TYPE_AUDIO) && (audioLink != null) && (lpstrXML.length() > 0)) {
            ProcessMessageResponse pMessageResponse = getConfigurationResponse(lpstrXML);
            if (pMessageResponse != null) {
                setConfigurationResponse(pMessageResponse);
            } else {
                DebugMessage.debugMsg(DEBUG_ID, "Configuration Not Found");
            }
        }
    }

    /**
     * setConfigurationParams sets the audio configuration parameters from lpConfig
     *
     * @param lpConfig The configuration to apply
     * @throws MTSCRAException
     */
    public void setConfigurationParams(SCRAConfiguration lpConfig) throws MTSCRAException {
        // Applies one server configuration entry, pushing it to the link after all its parameters
        // are set. Entries with no parameters change nothing.
        DebugMessage.debugMsg(DEBUG_ID, "setConfigurationParams");
        if ((connected == false) && (deviceType == DEVICE_TYPE_AUDIO) && (audioLink != null)) {
            if (lpConfig != null) {
                if (lpConfig.ConfigParams.size() > 0) {
                    String tSDKVersionWeb = (String) lpConfig.ReaderType.getProperty(3);
                    // Rejects the entry when its required version is newer than SDK_VERSION.
                    // Example: '101.21' against '101.20' compares 21 with 20, returns 1 and
                    // throws, while '101.2' compares 2 with 20 and is accepted.
                    if ((tSDKVersionWeb.length() > 0) && (compareVersion(tSDKVersionWeb, SDK_VERSION) > 0)) {
                        DebugMessage.debugMsg(DEBUG_ID, "SDK Update is Required");
                        throw new MTSCRAException("Device not supported on current SDK. Device requires SDK version " + tSDKVersionWeb + " or greater");
                    }
                    for (int j = 0; j < lpConfig.ConfigParams.size(); j++) {
                        // Unlike the string form, names and values are passed as the server sent
                        // them, without upper-casing or trimming, so a numeric value with
                        // surrounding spaces fails to parse.
                        applyConfigParam(lpConfig.ConfigParams.elementAt(j).Name, lpConfig.ConfigParams.elementAt(j).Value);
                    }
                    audioLink.applyConfiguration(audioConfig);
                }
            }
        }
    }

    /**
     * setConfiguration synchronously requests and sets the audio reader configuration for the connected
     * audio reader.
     *
     * @param lpstrUsername The user name for the configuration service
     * @param lpstrPassword The password for the configuration service
     * @param lpiReaderType The reader type
     * @param lpDeviceInfo  The DeviceInfo Object, you can pass null if you are unsure of what values to send.
     * @param lpstrAddress  The server address
     * @param lpTimeout     The time out value
     * @throws MTSCRAException
     */
    public void setConfiguration(String lpstrUsername, String lpstrPassword, int lpiReaderType, SCRAConfigurationDeviceInfo lpDeviceInfo, String lpstrAddress, int lpTimeout) throws MTSCRAException {
        // Combines getConfigurationResponse and setConfigurationResponse. A service failure throws
        // before anything is applied.
        ProcessMessageResponse pResponse = getConfigurationResponse(lpstrUsername, lpstrPassword, lpiReaderType, lpDeviceInfo, lpstrAddress, lpTimeout);
        if (pResponse != null) {
            setConfigurationResponse(pResponse);
        }
    }

    /**
     * getConfigurationResponse synchronously requests the audio reader configuration for the connected audio reader.
     *
     * @param lpstrUsername The user name for the configuration service
     * @param lpstrPassword The password for the configuration service
     * @param lpiReaderType The reader type
     * @param lpDeviceInfo  The DeviceInfo Object, you can pass null if you are unsure of what values to send.
     * @param lpstrAddress  The server address
     * @param lpTimeout     The time out value
     * @return Returns a ProcessMessageResponse object that can be then sent into setConfigurationResponse
     * @throws MTSCRAException
     */
    public ProcessMessageResponse getConfigurationResponse(String lpstrUsername, String lpstrPassword, int lpiReaderType, SCRAConfigurationDeviceInfo lpDeviceInfo, String lpstrAddress, int lpTimeout) throws MTSCRAException {
        // Reader-type property 0 is '1', property 1 the reader type and property 3 this library's
        // version. Without device info, property 3 becomes 'Android' and property 5 the
        // upper-cased model that setConfigurationResponse later matches. The service fills
        // pMessageResponse in place, and any result other than OK becomes the exception message.
        String tstrResult = "";
        ProcessMessageRequest pMessageRequest = new ProcessMessageRequest();
        // The response is given empty containers up front so the service has objects to fill.
        ProcessMessageResponse pMessageResponse = new ProcessMessageResponse();
        pMessageResponse.Payload = new ResponsePayload();
        pMessageResponse.Payload.SCRAConfigurations = new ArrayOfSCRAConfiguration();
        pMessageResponse.Payload.StatusCode = new StatusCode();
        pMessageResponse.Payload.Version = "";

        pMessageRequest.Payload = new RequestPayload();
        pMessageRequest.Payload.ReaderType = new SCRAConfigurationReaderType();
        pMessageRequest.Payload.ReaderType.setProperty(0, "1");
        pMessageRequest.Payload.ReaderType.setProperty(3, SDK_VERSION);
        pMessageRequest.Payload.ReaderType.setProperty(1, String.valueOf(lpiReaderType));
        if (lpDeviceInfo != null) {
            pMessageRequest.Payload.DeviceInfo = lpDeviceInfo;
        } else {
            pMessageRequest.Payload.DeviceInfo = new SCRAConfigurationDeviceInfo();
            pMessageRequest.Payload.DeviceInfo.setProperty(3, "Android");
            pMessageRequest.Payload.DeviceInfo.setProperty(5, Build.MODEL.toUpperCase());
        }
        pMessageRequest.Payload.Version = "1";

        tstrResult = configService.getConfiguration(lpstrUsername, lpstrPassword, lpstrAddress, pMessageRequest, pMessageResponse, lpTimeout);
        if (tstrResult.equalsIgnoreCase("OK") == false) {
            throw new MTSCRAException(tstrResult);
        }
        return pMessageResponse;
    }

    /**
     * getConfigurationXML synchronously requests the audio reader XML configuration for the connected audio reader.
     *
     * @param lpstrUsername The user name for the configuration service
     * @param lpstrPassword The password for the configuration service
     * @param lpiReaderType The reader type
     * @param lpDeviceInfo  The DeviceInfo Object, you can pass null if you are unsure of what values to send.
     * @param lpstrAddress  The server address
     * @param lpTimeout     The time out value
     * @return Returns a XML string that can then sent into setConfigurationXML
     * @throws MTSCRAException
     */
    public String getConfigurationXML(String lpstrUsername, String lpstrPassword, int lpiReaderType, SCRAConfigurationDeviceInfo lpDeviceInfo, String lpstrAddress, int lpTimeout) throws MTSCRAException {
        // Sends the same request as getConfigurationResponse, but returns the service's raw XML
        // text unparsed. A result starting with 'Error:' is thrown instead.
        String tstrResult = "";
        ProcessMessageRequest pMessageRequest = new ProcessMessageRequest();
        ProcessMessageResponse pMessageResponse = new ProcessMessageResponse();
        pMessageRequest.Payload = new RequestPayload();
        pMessageRequest.Payload.ReaderType = new SCRAConfigurationReaderType();
        pMessageRequest.Payload.ReaderType.setProperty(3, SDK_VERSION);
        pMessageRequest.Payload.ReaderType.setProperty(0, "1");
        pMessageRequest.Payload.ReaderType.setProperty(1, String.valueOf(lpiReaderType));
        if (lpDeviceInfo != null) {
            pMessageRequest.Payload.DeviceInfo = lpDeviceInfo;
        } else {
            pMessageRequest.Payload.DeviceInfo = new SCRAConfigurationDeviceInfo();
            pMessageRequest.Payload.DeviceInfo.setProperty(3, "Android");
            pMessageRequest.Payload.DeviceInfo.setProperty(5, Build.MODEL.toUpperCase());
        }
        pMessageRequest.Payload.Version = "1";

        pMessageResponse.Payload = new ResponsePayload();
        pMessageResponse.Payload.SCRAConfigurations = new ArrayOfSCRAConfiguration();
        pMessageResponse.Payload.StatusCode = new StatusCode();
        pMessageResponse.Payload.Version = "";

        tstrResult = configService.getConfigurationXML(lpstrUsername, lpstrPassword, lpstrAddress, pMessageRequest, null, lpTimeout);
        if (tstrResult.startsWith("Error:")) {
            throw new MTSCRAException(tstrResult);
        }
        return tstrResult;
    }

    /**
     * getConfigurationResponse parses an XML audio reader configuration.
     *
     * @param lpstrXML The XML formatted string
     * @throws MTSCRAException
     */
    public ProcessMessageResponse getConfigurationResponse(String lpstrXML) throws MTSCRAException {
        // Parses XML offline into a fresh response object through the configuration service. Any
        // result other than OK is thrown as the message.
        ProcessMessageResponse pMessageResponse = new ProcessMessageResponse();
        String tstrResult = "";
        pMessageResponse.Payload = new ResponsePayload();
        pMessageResponse.Payload.SCRAConfigurations = new ArrayOfSCRAConfiguration();
        pMessageResponse.Payload.StatusCode = new StatusCode();
        pMessageResponse.Payload.Version = "";

        tstrResult = configService.setConfigurationResponse(lpstrXML, pMessageResponse);
        if (tstrResult.equalsIgnoreCase("OK") == false) {
            throw new MTSCRAException(tstrResult);
        }
        return pMessageResponse;
    }

    /**
     * Compares dot-separated numeric parts from the left, treating missing parts as 0, so '101'
     * equals '101.0' and is older than '101.20'. It returns -1, 0 or 1; if any part is not a
     * number, it falls back to String.compareTo, whose sign alone is meaningful.
     */
    private static int compareVersion(String lpstrA, String lpstrB) {
        try {
            String[] tA = lpstrA.trim().split("\\.");
            String[] tB = lpstrB.trim().split("\\.");
            for (int i = 0; i < Math.max(tA.length, tB.length); i++) {
                int tVa = (i < tA.length) ? Integer.parseInt(tA[i].trim()) : 0;
                int tVb = (i < tB.length) ? Integer.parseInt(tB[i].trim()) : 0;
                if (tVa != tVb) {
                    return (tVa < tVb) ? -1 : 1;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            return lpstrA.compareTo(lpstrB);
        }
    }

    /**
     * Returns the upper-cased, trimmed value of the first comma-separated entry that contains the
     * tag anywhere, ignoring case; matching entries without '=' are passed over. Example:
     * 'PAN_MOD10_CHECKDIGIT=false' gives 'FALSE'. With no match the result is an empty string.
     */
    private String getConfigValue(String lpstrTag) {
        String strValue = "";
        if (configParams.length() > 0) {
            try {
                String[] aryConfig = configParams.split(",");
                if (aryConfig.length > 0) {
                    for (int i = 0; i < aryConfig.length; i++) {
                        if (aryConfig[i].toUpperCase().indexOf(lpstrTag.toUpperCase()) != -1) {
                            String[] aryTemp = aryConfig[i].toUpperCase().split("=");
                            if (aryTemp.length > 1) {
                                strValue = aryTemp[1].trim();
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return strValue;
    }

    /**
     * Returns whether the card reader is connected or not
     *
     * @return true if the card reader is connected
     */
    public boolean isDeviceConnected() {
        return connected;
    }

    /**
     * Both audio helpers do nothing when the audio link is null, which closeDevice relies on.
     */
    private void stopAudio() {
        if (audioLink != null) {
            audioLink.stopAudio();
        }
    }

    private void startAudio() {
        if (audioLink != null) {
            audioLink.startAudio();
        }
    }

    /**
     * Shuts down the audio or Bluetooth device connection
     */
    public void closeDevice() {
        // Audio closes synchronously and reports disconnected at once. Bluetooth only stops the
        // service: the connected and opened flags clear, and the client hears
        // DEVICE_STATE_DISCONNECTED, when bluetoothHandler later handles the resulting NONE state
        // change.
        if (deviceType == DEVICE_TYPE_AUDIO) {
            try {
                stopAudio();
                eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_DISCONNECTED, -1).sendToTarget();
                opened = false;
                connected = false;
            } catch (Exception e) {
                connected = false;
                opened = false;
            }
        } else if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                if (btService != null) {
                    btService.stop();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Initializes the device connection. For audio devices this starts the audio and reports the device as connected;
     * for Bluetooth devices this connects to the device set with setDeviceID.
     */
    public void openDevice() {
        // A second call while open does nothing, so no state event is repeated.
        if (opened) {
            return;
        }
        // Audio is reported connected as soon as audio starts; no response from the reader is
        // needed.
        if (deviceType == DEVICE_TYPE_AUDIO) {
            if (audioLink == null) {
                eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CANNOT_CONNECT, -1).sendToTarget();
                connected = false;
                opened = false;
            } else {
                try {
                    startAudio();
                    connected = true;
                    opened = true;
                    eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CONNECTED, -1).sendToTarget();

                } catch (Exception e) {
                    connected = false;
                    opened = false;
                }
            }
        } else if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            try {
                // getDefaultAdapter returns null on hardware without Bluetooth, and
                // getRemoteDevice rejects a malformed address. Both throw inside this try and end
                // in DEVICE_STATE_CANNOT_CONNECT.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice tSelectedDevice = bluetoothAdapter.getRemoteDevice(deviceId);
                if (tSelectedDevice != null) {
                    bluetoothDevice = tSelectedDevice;
                    if (bluetoothAdapter != null) {
                        // When the adapter is turned off, nothing happens and no state event is
                        // sent; the caller has to enable it and call again.
                        if (bluetoothAdapter.isEnabled()) {
                            if (btService == null) {
                                btService = new BluetoothService(bluetoothHandler);
                            }
                            int tiState = btService.getState();
                            // From NONE or LISTEN, a connect starts on ConnectThread and this
                            // returns immediately. CONNECTING is left alone, and an already
                            // connected service just resynchronises the flags.
                            switch (tiState) {
                                case BluetoothService.CPS_STATE_LISTEN:
                                case BluetoothService.CPS_STATE_NONE:
                                    btService.connect(bluetoothDevice, 5);
                                    break;
                                case BluetoothService.CPS_STATE_CONNECTING:
                                    break;
                                case BluetoothService.CPS_STATE_CONNECTED:
                                    connected = true;
                                    opened = true;
                                    break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                connected = false;
                opened = false;
                eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CANNOT_CONNECT, -1).sendToTarget();
            }
        }
    }

    /**
     * Track 1 is laid out as %B PAN ^ NAME ^ expiry and service, so the text between the first two
     * '^' is the name: '%B4242^CARDHOLDER^1412101' gives 'CARDHOLDER'. A track with fewer than two
     * '^' yields an empty name.
     */
    private String parseCardName() {
        String tstrCardName = "";
        try {
            String strMaskedTrack1 = getTrack1Masked();
            if (strMaskedTrack1.length() > 0) {
                int iNameStart = strMaskedTrack1.indexOf("^");
                int iNameEnd = -1;
                if (iNameStart != -1) {
                    iNameEnd = strMaskedTrack1.indexOf("^", iNameStart + 1);
                }

                if ((iNameStart != -1) && (iNameEnd != -1)) {
                    tstrCardName = strMaskedTrack1.substring(iNameStart + 1, iNameEnd);
                }
            }
        } catch (Exception e) {
        }
        return tstrCardName;
    }

    /**
     * Track 2 is tried first; track 1 is used only when track 2 yields nothing or only spaces.
     */
    private String extractPan() {
        String tstrPAN;
        tstrPAN = extractPanFromTrack2();
        if (tstrPAN.trim().length() == 0) {
            tstrPAN = extractPanFromTrack1();
        }
        return tstrPAN;
    }

    /**
     * Skips two characters after '%' to drop the format letter, so '%B4242424242424242^...' yields
     * 4242424242424242.
     */
    private String extractPanFromTrack1() {
        String tstrPAN = "";
        try {
            String strMaskedTrack1 = getTrack1Masked();
            if (strMaskedTrack1.length() > 0) {
                int iPANStart = strMaskedTrack1.indexOf("%");
                int iPANEnd = strMaskedTrack1.indexOf("^");
                if ((iPANStart != -1) && (iPANEnd != -1)) {
                    tstrPAN = strMaskedTrack1.substring(iPANStart + 2, iPANEnd);
                }
            }
        } catch (Exception e) {
            tstrPAN = "";
        }
        return tstrPAN;
    }

    /**
     * Takes the characters between ';' and '=': ';4242424242424242=1412101' yields
     * 4242424242424242.
     */
    private String extractPanFromTrack2() {
        String tstrPAN = "";
        try {
            String strMaskedTrack2 = getTrack2Masked();
            if (strMaskedTrack2.length() > 0) {
                int iPANStart = strMaskedTrack2.indexOf(";");
                int iPANEnd = strMaskedTrack2.indexOf("=");
                if ((iPANStart != -1) && (iPANEnd != -1)) {
                    tstrPAN = strMaskedTrack2.substring(iPANStart + 1, iPANEnd);
                }
            }
        } catch (Exception e) {
            tstrPAN = "";
        }
        return tstrPAN;
    }

    /**
     * Seven characters, four for the expiry and then three for the service code, taken from track
     * 2 when available, otherwise from track 1.
     */
    private String getExpirationField() {
        String tstrExpirationField;
        tstrExpirationField = extractExpFromTrack2();
        if (tstrExpirationField.trim().length() == 0) {
            tstrExpirationField = extractExpFromTrack1();
        }
        return tstrExpirationField;
    }

    /**
     * Uses the third '^' part and requires more than seven characters in it, so a part of exactly
     * seven characters yields nothing; '1412101000' gives '1412101'.
     */
    private String extractExpFromTrack1() {
        String tstrExpiry = "";
        try {
            String strMaskedTrack1 = getTrack1Masked();
            if (strMaskedTrack1.length() > 0) {
                String[] aryTrack1 = strMaskedTrack1.split("\\^");
                if ((aryTrack1 != null) && (aryTrack1.length > 2) && (aryTrack1[2].length() > 7)) {
                    tstrExpiry = aryTrack1[2].substring(0, 7);
                }
            }
        } catch (Exception e) {
            tstrExpiry = "";
        }
        return tstrExpiry;
    }

    /**
     * Takes the seven characters after '='. If fewer remain, substring throws and the catch
     * returns an empty string.
     */
    private String extractExpFromTrack2() {
        String tstrExpiry = "";
        try {
            String strMaskedTrack2 = getTrack2Masked();
            int iExpStart = 0;
            if (strMaskedTrack2.length() > 0) {
                iExpStart = strMaskedTrack2.indexOf("=");
                if (iExpStart != -1) {
                    tstrExpiry = strMaskedTrack2.substring(iExpStart + 1, iExpStart + 8);
                }
            }
        } catch (Exception e) {
            tstrExpiry = "";
        }
        return tstrExpiry;
    }

    /**
     * Computes the mod-10 (Luhn) sum of the PAN while the digit at iubFixPos is still '0', then
     * writes into that position the digit that makes the sum a multiple of 10. The array is
     * changed in place and returned as a String.
     */
    private String calculateCheckDigit(byte[] ryubInPAN, int iubPANLength, byte iubFixPos) {
        byte cubLen = (byte) iubPANLength;
        // The last digit is never doubled; moving left from the second-to-last digit, doubling
        // alternates.
        byte cubAccum = (byte) (ryubInPAN[cubLen - 1] - '0');
        byte vubPANDigit;
        cubLen -= 2;
        // Each pass doubles one digit and adds the next one unchanged. The loop stops as soon as
        // index 0 has been handled by either step.
        while (true) {
            // get the digit, convert to a number and double it
            vubPANDigit = (byte) ((byte) (ryubInPAN[cubLen] - '0') * 2);
            // if the result is greater than 9 add one
            // (same as adding the two digits of the result together)
            if (vubPANDigit > 9) {
                // Adding one and subtracting ten equals summing the two digits: 7 doubled is 14,
                // which contributes 1 + 4 = 5.
                cubAccum++;
                vubPANDigit -= 10;
            }
            cubAccum += vubPANDigit;
            if (cubLen == 0) {
                break;
            }
            cubLen--;
            cubAccum += (byte) (ryubInPAN[cubLen] - '0');
            if (cubLen == 0) {
                break;
            }
            cubLen--;
        }

        cubLen = (byte) iubPANLength;
        // Example: 4242420000004243 sums to 51, so the remainder is 1 and the needed digit is 10 -
        // 1 = 9.
        cubAccum %= 10;

        if (cubAccum != 0) {
            cubAccum = (byte) (10 - cubAccum);
            // At an odd distance from the last digit, Luhn doubles the fixed digit, so the digit
            // written must double to the needed value: (n + 9) / 2 for an odd need n and n / 2 for
            // an even one. A need of 3 gives 6, which doubles to 12 and sums to 3. In the example,
            // position 9 is 6 away, an even distance, so 9 is written unchanged.
            if (((cubLen - 1 - iubFixPos) % 2) > 0) {
                if (cubAccum % 2 > 0) {
                    cubAccum = (byte) ((cubAccum + 9) / 2);
                } else {
                    cubAccum = (byte) (cubAccum / 2);
                }
            }
        }
        DebugMessage.debugMsg(DEBUG_ID, "DFM_vFixCheckDigit:" + cubAccum);

        // A remainder of zero needs no change, because the position already holds '0'.
        if (cubAccum != 0) {
            cubAccum += '0';
            ryubInPAN[iubFixPos] = cubAccum;
        }
        return (new String(ryubInPAN));
    }

    // ************************** BEGIN BLUETOOTH SERVICE ***************************//

    private class BluetoothService {
        /**
         * CPS_STATE values are the service's own states. Each setState call is forwarded as
         * DEVICE_MESSAGE_STATE_CHANGE and translated by bluetoothHandler.
         */
        public static final int CPS_STATE_NONE = 0;
        public static final int CPS_STATE_LISTEN = 1;
        public static final int CPS_STATE_CONNECTING = 2; // Now initiating an outgoing connection
        public static final int CPS_STATE_CONNECTED = 3;  // Now connected to a remote device
        private final BluetoothAdapter bluetoothAdapter;
        private final Handler handler;
        /**
         * connectThread exists while a connect attempt is in flight, and connectedThread while a
         * socket is open. Both are replaced under the service's monitor.
         */
        private ConnectThread connectThread;
        private ConnectedThread connectedThread;
        private int state;
        private int requestCode;

        public BluetoothService(Handler lpHandler) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            state = CPS_STATE_NONE;
            handler = lpHandler;
        }

        /**
         * Synchronized with the other state methods, so the stored state and the posted message
         * agree. The message is queued, so bluetoothHandler reacts on the main thread after this
         * returns.
         */
        private synchronized void setState(int lpState) {
            DebugMessage.debugMsg(DEBUG_ID, "BulleTService:setState() " + state + " -> " + lpState);
            state = lpState;
            handler.obtainMessage(DEVICE_MESSAGE_STATE_CHANGE, lpState, -1).sendToTarget();
        }

        /**
         * Appends a carriage return as terminator, the same character isMessageComplete looks for
         * in responses. Empty commands, and calls made while not connected, are dropped silently.
         */
        private void sendCommand(String lpstrMessage) {
            if (btService.getState() != BluetoothService.CPS_STATE_CONNECTED) {
                return;
            }
            String tMessage = lpstrMessage;
            if (tMessage.length() > 0) {
                tMessage = tMessage + "\r";
                byte[] send = tMessage.getBytes();
                btService.write(send);
            }
        }

        public synchronized int getState() {
            return state;
        }

        /**
         * Cancels both threads and enters LISTEN without opening a server socket. ConnectThread
         * calls it after a failed connect to return to a state from which openDevice can connect
         * again.
         */
        public synchronized void start() {
            DebugMessage.debugMsg(DEBUG_ID, "BulleTService:start");
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.cancel();
                connectedThread = null;
            }
            setState(CPS_STATE_LISTEN);
        }

        /**
         * Any attempt already in progress is cancelled and any open connection closed before the
         * new thread starts. The state becomes CONNECTING while this holds the monitor, so the
         * thread's later state change, which needs the same monitor, can only follow it.
         */
        public synchronized void connect(BluetoothDevice device, int intentrequest) {
            DebugMessage.debugMsg(DEBUG_ID, "BulleTService:connect to: " + device);
            requestCode = intentrequest;
            if (state == CPS_STATE_CONNECTING) {
                if (connectThread != null) {
                    connectThread.cancel();
                    connectThread = null;
                }
            }
            if (connectedThread != null) {
                connectedThread.cancel();
                connectedThread = null;
            }
            connectThread = new ConnectThread(device);
            connectThread.start();
            setState(CPS_STATE_CONNECTING);
        }

        /**
         * Closes any remaining connecting socket and old connection before starting the reader
         * thread for this socket. It posts the device name before the CONNECTED state, so
         * bluetoothHandler already has the name when the client hears of the connection.
         */
        public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
            DebugMessage.debugMsg(DEBUG_ID, "BulleTService:connected");
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }

            if (connectedThread != null) {
                connectedThread.cancel();
                connectedThread = null;
            }
            connectedThread = new ConnectedThread(socket);
            connectedThread.start();
            Message msg = handler.obtainMessage(DEVICE_MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString(DEVICE_NAME, device.getName());
            msg.setData(bundle);
            handler.sendMessage(msg);
            setState(CPS_STATE_CONNECTED);
        }

        /**
         * Used by closeDevice. The NONE state it posts is what clears the outer connected and
         * opened flags.
         */
        public synchronized void stop() {
            DebugMessage.debugMsg(DEBUG_ID, "BulleTService:stop");
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.cancel();
                connectedThread = null;
            }
            setState(CPS_STATE_NONE);
        }

        /**
         * The thread reference is copied under the lock but written outside it, so a slow or
         * blocking write does not hold the monitor that connect, stop and the state changes need.
         */
        public void write(byte[] out) {
            ConnectedThread r;
            synchronized (this) {
                if (state != CPS_STATE_CONNECTED) {
                    return;
                }
                r = connectedThread;
            }
            r.write(out);
        }

        /**
         * Both end in LISTEN, which bluetoothHandler reports as disconnected. ConnectThread uses
         * connectionLost on a failed connect, and ConnectedThread uses connectionFailed when a
         * read fails.
         */
        private void connectionLost() {
            setState(CPS_STATE_LISTEN);
        }

        private void connectionFailed() {
            setState(CPS_STATE_LISTEN);
        }

        private class ConnectedThread extends Thread {
            private final BluetoothSocket socket;
            private final InputStream inputStream;
            private final OutputStream outputStream;

            /**
             * Failures while obtaining the streams are only logged and leave the stream fields
             * null.
             */
            public ConnectedThread(BluetoothSocket lpSocket) {
                DebugMessage.debugMsg(DEBUG_ID, "BulleTService:create ConnectedThread");
                socket = lpSocket;
                InputStream tmpIn = null;
                OutputStream tmpOut = null;
                try {
                    tmpIn = socket.getInputStream();
                    tmpOut = socket.getOutputStream();
                } catch (IOException e) {
                    DebugMessage.debugMsg(DEBUG_ID, "BulleTService:temp sockets not created:" + e.getMessage());
                }
                inputStream = tmpIn;
                outputStream = tmpOut;
            }

            @Override
            public void run() {
                DebugMessage.debugMsg(DEBUG_ID, "BEGIN mConnectedThread");
                // Each read gets a new 1024-byte buffer, because the array travels in the posted
                // message and is read later on the main thread; reusing one array would let the
                // next read overwrite it.
                while (true) {
                    try {
                        byte[] buffer = new byte[1024];
                        int bytes = 0;

                        bytes = inputStream.read(buffer);
                        handler.obtainMessage(DEVICE_MESSAGE_READ, bytes, -1, buffer).sendToTarget();
                    } catch (IOException e) {
                        DebugMessage.debugMsg(DEBUG_ID, "BulleTService:disconnected:" + e.getMessage());
                        connectionFailed();
                        break;
                    }
                }
            }

            /**
             * Write errors are only logged; the caller is not told that the command was not sent.
             */
            public void write(byte[] buffer) {
                try {
                    outputStream.write(buffer);
                    // Report the sent data back to the handler
                    handler.obtainMessage(DEVICE_MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
                } catch (IOException e) {
                    DebugMessage.debugMsg(DEBUG_ID, "BulleTService:Exception during write:" + e.getMessage());
                }
            }

            /**
             * Closing the socket makes a pending read in run throw, which is how the reader thread
             * is stopped.
             */
            public void cancel() {
                try {
                    socket.close();
                } catch (IOException e) {
                    DebugMessage.debugMsg(DEBUG_ID, "BulleTService:close() of connect socket failed:" + e.getMessage());
                }
            }
        }

        private class ConnectThread extends Thread {
            private final BluetoothDevice device;
            private final BluetoothSocket socket;

            /**
             * Creates the RFCOMM socket for sppUuid through InsecureBluetooth. A creation failure
             * is only logged and leaves socket null.
             */
            public ConnectThread(BluetoothDevice lpBTDevice) {
                device = lpBTDevice;
                BluetoothSocket tmp = null;
                try {
                    tmp = InsecureBluetooth.createRfcommSocketToServiceRecord(lpBTDevice, sppUuid, true);
                } catch (IOException e) {
                    DebugMessage.debugMsg(DEBUG_ID, "BulleTService:create() failed:" + e.getMessage());
                }
                socket = tmp;
            }

            @Override
            public void run() {
                DebugMessage.debugMsg(DEBUG_ID, "BEGIN mConnectThread");
                setName("ConnectThread");
                // Discovery is cancelled first, because an ongoing device scan slows a connection
                // attempt down.
                bluetoothAdapter.cancelDiscovery();
                try {
                    // connect blocks until the link is up or fails, which is why it runs on this
                    // thread and not on the main thread.
                    socket.connect();
                } catch (IOException e) {
                    // On failure the state goes to LISTEN, the socket is closed, and start resets
                    // the service, which posts LISTEN a second time.
                    connectionLost();
                    try {
                        socket.close();
                    } catch (IOException e2) {
                        DebugMessage.debugMsg(DEBUG_ID, "BulleTService:unable to close() socket during connection failure:" + e2.getMessage());
                    }
                    BluetoothService.this.start();
                    return;
                }
                // Clearing the field under the service lock before calling connected stops
                // connected from cancelling this thread and closing the socket it is about to hand
                // over.
                synchronized (BluetoothService.this) {
                    connectThread = null;
                }
                connected(socket, device);
            }

            public void cancel() {
                try {
                    socket.close();
                } catch (IOException e) {
                    DebugMessage.debugMsg(DEBUG_ID, "BulleTService:close() of connect socket failed:" + e.getMessage());
                }
            }
        }
    }

    // ************************** END BLUETOOTH SERVICE ***************************//

    private class MessageCallback implements Handler.Callback {
        /**
         * Handles audio link messages on the main thread and translates them into client events.
         * Returning false lets the Handler's own handleMessage run as well.
         */
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case DEVICE_MESSAGE_DATA_START:
                        if ((eventMask & SyviViaSCRA.DEVICE_EVENT_DATA_START) > 0) {
                            eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_DATA_START, "").sendToTarget();
                        }
                        break;
                    case DEVICE_MESSAGE_DATA_CHANGE:
                        // The audio link delivers a whole response, so no buffering is needed. The
                        // data-change event is queued after parsing, so the getters already
                        // reflect the new data.
                        if ((String) msg.obj != null) {
                            responseData = (String) msg.obj;
                            parseResponse(responseData);
                            if ((eventMask & SyviViaSCRA.DEVICE_EVENT_DATA_CHANGE) > 0) {
                                eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_DATA_CHANGE, responseData).sendToTarget();
                            }
                        }
                        break;
                    case DEVICE_MESSAGE_DATA_ERROR:
                        // Error, inactivity and device-name messages from the audio link are all
                        // forwarded as DEVICE_MESSAGE_DATA_ERROR, regardless of eventMask.
                        eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_DATA_ERROR).sendToTarget();
                        break;

                    case DEVICE_INACTIVITY_TIMEOUT:
                        eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_DATA_ERROR).sendToTarget();
                        break;
                    case DEVICE_MESSAGE_DEVICE_NAME:
                        eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_DATA_ERROR).sendToTarget();
                        break;
                    case DEVICE_MESSAGE_TOAST:
                        // A toast carrying DEVICE_STATE_CANNOT_CONNECT is reported as
                        // DEVICE_INACTIVITY_TIMEOUT; any other toast becomes a data error.
                        if (msg.arg1 == DEVICE_STATE_CANNOT_CONNECT) {
                            eventHandler.obtainMessage(SyviViaSCRA.DEVICE_INACTIVITY_TIMEOUT).sendToTarget();
                        } else {
                            eventHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_DATA_ERROR).sendToTarget();
                        }
                        break;
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

}
