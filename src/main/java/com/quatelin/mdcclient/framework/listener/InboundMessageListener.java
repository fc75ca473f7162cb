/*
 * Runs a UDP receive loop on its own thread and turns each datagram into a validated message for
 * the inbound message manager. Each datagram is copied, optionally RSA-decrypted, and cut down to
 * its first framed segment. Its header is parsed and filtered by device ID, and an ACK is queued
 * when the header asks for one. Split binary messages are joined across HEAD, BODY and TAIL
 * datagrams using the fields m_binaryPayload and m_splitMsgID, which persist between loop passes.
 * Repeats are caught by tag and CRC over a bounded history, and new messages go to
 * enqueueInboundMsg. terminate() stops the loop from another thread; when run ends for any other
 * reason, its finally block asks the manager to restart the listener.
 */
package com.quatelin.mdcclient.framework.listener;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.EchoDebugIgnore;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.ReceivedMsgRecord;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.RSAEncryptionUtil;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.ACKMessage;
import com.quatelin.mdcclient.protocol.messages.AbstractMessage;
import com.quatelin.mdcclient.protocol.messages.HoneyDoMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.messages.SplitUpMessage;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.UIController;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

/**
 * A Thread subclass: start() runs the receive loop in run(), and terminate() is meant to be called
 * from another thread to stop it.
 */
public class InboundMessageListener extends Thread implements EchoDebugIgnore {

    /**
     * Kill switch written by terminate() on another thread and read by the run loop; volatile
     * makes the write visible without locking.
     */
    private volatile boolean killme=false;
    /**
     * Size of the receive buffer. It is also the upper bound for the message length declared in a
     * header; a larger declared length makes the message get dropped after its ACK was queued.
     */
    private static final int DEFAULT_DATAGRAM_SIZE = 2048;

    /**
     * Local port the socket binds to, parsed with Integer.parseInt in run(). The configured server
     * port is used only for logging and as the ACK destination.
     */
    private static final String LISTENING_PORT = "1234";

    /**
     * Volatile because terminate() nulls it from another thread; the loop's null check then ends
     * run().
     */
    private volatile DatagramSocket m_DatagramSocket = null;
    /**
     * Reused for every receive. Its length must be reset to the full buffer size before each
     * receive, since receive() shrinks it to the size of the last datagram.
     */
    private DatagramPacket m_ReceiveDatagramPacket = null;
    private byte[] m_RcvBuffer = null;

    private MainAnchorPoint m_AnchorPt = null;

        private InboundMessageManager m_InboundMessageManager;

    private UIController m_UIController;

    /**
     * Tags as strings, oldest first; together with m_IBMsgTags it gives FIFO eviction of the
     * duplicate-detection history.
     */
    private Vector m_InboundMessageTags=new Vector();
    /**
     * Counts receive failures; it is set back to 0 only when it reaches 10 and the user alert is
     * shown, not on a successful receive.
     */
    private int m_CountSleep=0;
    /**
     * Payload text gathered from a split binary message, from HEAD through TAIL; null while no
     * join is in progress or after a TAIL completes it.
     */
    private String m_binaryPayload;
    /**
     * Split ID taken from the HEAD part; BODY and TAIL parts are joined only if their ID matches
     * it, ignoring case.
     */
    private String m_splitMsgID;



    private RMLogger logger;

    /**
     * Stores the anchor and manager and creates the tag map; m_InboundMessageTags is already
     * created by its field initializer.
     */
    public InboundMessageListener(MainAnchorPoint m_AnchorPt,
                                  InboundMessageManager m_IBMsgProcessingMgr) {
        super();
        this.m_AnchorPt = m_AnchorPt;
        this.m_InboundMessageManager = m_IBMsgProcessingMgr;
        m_UIController = UIController.getInstance();
        // A random suffix makes the name unique at construction; run() renames the thread once it
        // starts.
        this.setName(getClass().getSimpleName()+Math.random());
        m_IBMsgTags = new HashMap<String, ReceivedMsgRecord>();
        logger = RMLogger.getInstance();
    }

    /**
     * Owns the socket for its whole life. It waits for config, binds, loops over receive() until
     * killed or the socket is gone, and its finally block closes the socket and may trigger a
     * restart.
     */
    public void run() {

        // When started through start(), currentThread() is this object, so this replaces the name
        // set in the constructor.
        Thread.currentThread().setName("InboundMessageListener");

        try {
            logger.f(this, "run() - about to open listener connector for incoming datagrams");

            // Wait until the config data and its server port are set.
            while (m_AnchorPt.getConfigData() == null
                    || m_AnchorPt.getConfigData().getServerPort() == null) {
                logger.w(this, "configData not set, sleeping for 500ms.");
                Thread.sleep(500);
            }

            // Reached only after config and server port are present. Thread.sleep in the wait loop
            // can throw InterruptedException, which goes to the outer catch and then the finally
            // block.
            int listeningPort = Integer.parseInt(LISTENING_PORT);
            try {

                // BindException is a subclass of SocketException, so it has to be caught first. On
                // either failure the socket stays null, the loop breaks on its first pass, and the
                // finally block requests a restart unless the app is exiting.
                m_DatagramSocket = new DatagramSocket(listeningPort);
            }catch(BindException ex){
                        logger.e(this,"BindException: "+ex.toString());
                        UIController.getInstance().showException("Fatal Error", "Please restart RMMobile. "+  ex.toString());
            logger.e(this, "***Error*** "+ex.getMessage()+"\n"+UsefulTools.getExceptionStackTrace(ex));
            }catch(SocketException se){
                        logger.e(this,"SocketException: "+se.toString());
                        UIController.getInstance().showException("Fatal Error", "Please restart RMMobile. "+  se.toString());
                                logger.e(this, "***Error*** "+se.getMessage()+"\n"+UsefulTools.getExceptionStackTrace(se));

                    }

            // If the configured server port is not numeric, parseInt throws here; the outer catch
            // logs it and the finally block requests a restart.
            logger.mi(this, "m_ServerPort: "
                    + Integer.parseInt(m_AnchorPt.getConfigData()
                    .getServerPort()));
            
            int resolvedDatagramSize = DEFAULT_DATAGRAM_SIZE;
            m_RcvBuffer = new byte[resolvedDatagramSize];
            m_ReceiveDatagramPacket = new DatagramPacket(m_RcvBuffer, m_RcvBuffer.length);
            // Marks the listener open even when binding failed and the socket is null.
            this.m_AnchorPt.setMsgListenerOpened(true);

            // One pass per datagram; continue statements drop the current datagram and go back to
            // this check.
            while(!killme){

                if (m_DatagramSocket != null && m_ReceiveDatagramPacket != null) {
                    try {

                        // Block during the call to receive until message is
                        // received.
                        logger.mi(
                                this,
                                "Preparing to receive inbound messages");

                        // Set the length of the receive datagram packet
                        m_ReceiveDatagramPacket.setLength(resolvedDatagramSize);
                        // Blocks until a datagram arrives. If terminate() closes the socket, this
                        // throws a SocketException, which the IOException handler below treats as
                        // shutdown.
                        m_DatagramSocket.receive(m_ReceiveDatagramPacket);
                        // Number of bytes actually received, at most 2048; any excess in a longer
                        // datagram is cut off by receive().
                        int datalen = m_ReceiveDatagramPacket.getLength();
                        // create a byte array to hold that data
                        logger.mi(this, "Received a message with length: " + datalen);
                        byte[] data = new byte[datalen];
                        // Copies only the received bytes, because the shared buffer is overwritten
                        // by the next receive.
                        System.arraycopy(m_ReceiveDatagramPacket.getData(), 0, data, 0, datalen);
                        // Bit 0x100 of the device properties turns encryption on
                        if ((m_AnchorPt.getConfigData().getDeviceProperties() & 256L) == 256L) {
                            logger.mi(this, "Decrypting intbound message");
                            // Decrypts with the configured private key. Any failure here falls to
                            // the generic catch, which resets the packet length and keeps
                            // listening.
                            data = RSAEncryptionUtil.getInstance().decryptDataWithPadding(data, m_AnchorPt.getConfigData().getPrivateKey());
                        } else {
                            logger.mi(this, "Encryption is not on; digesting message as it is.");
                        }

                        // usedMsg keeps the full decoded text, including framing and anything
                        // after the first end marker. It is used for the duplicate record, for
                        // split parsing and for stream messages.
                        String msg = new String(data,MainAnchorPoint.getCharset());
                        String usedMsg=msg;
                        // An empty string is only logged here. It then gives an empty msg below,
                        // whose charAt(0) throws StringIndexOutOfBoundsException, which is caught
                        // by the generic handler.
                        if (msg.length() == 0) {
                            logger.e(this, "Received byte data of length: "+data.length+"            string created out of it is either null or length is 0?? why?? ... resetting datagramPacket. ");
                            m_ReceiveDatagramPacket.setLength(resolvedDatagramSize);
                        }

                        // Keep only the first segment, up to and including the
                        // first end-of-message control character.
                            try {
                            // For text "S abc E junk", where S and E are the start and end
                            // markers, this keeps "S abc E". If there is no end marker, indexOf
                            // returns -1 and the result is the empty string.
                            msg = msg.substring(0, msg.indexOf(MessageFormatter.EOM_EndOfMsg) + 1);
                        } catch (Exception lException) {
                            logger.e(this,"Exception in getting the string out of the data received: "+lException.toString()+" . Discarding data and not processing it.");
                            // Resets the receive length before skipping, since the later reset at
                            // the end of the pass is not reached.
                            m_ReceiveDatagramPacket.setLength(DEFAULT_DATAGRAM_SIZE);
                            continue;
                        }
                        // Verify if the message is surrounded by the
                        // start/end control character
                        if ((msg.charAt(0) == MessageFormatter.SOM_StartOfMsg)
                                && (msg.charAt(msg.length() - 1) == MessageFormatter.EOM_EndOfMsg)) {
                            // Strip the start and end control characters
                            msg = msg.substring(1, msg.length() - 1);
                            // From here on msg holds only the inner text between the markers.
                            logger.mi(this,"Message Received: " + msg);
                        } else {
                            logger.mi(this,"INVALID MESSAGE received: " + msg + " as it doesn't have start or end of msg.");
                            // Unframed data is dropped without an ACK and without being recorded.
                            continue;
                        }

                        /**
                         * First make sure the message is properly parsed or not.
                         */
                        HeaderInfo oHeader = AbstractMessage.getMsgHeader(msg,0);
                        // The header is read from offset 0 of the inner text.
                        if (oHeader != null) {
                            logger.i(this,"Header section properly parsed from RMGate message: " + oHeader.toString());
                            // Compares the declared length with the byte count after decryption. A
                            // mismatch is only logged and the message is still processed.
                            if((oHeader.getMsgLength()) != data.length){
                                logger.i(this,"*** Message length included in header: "+oHeader.getMsgLength()+" doesn't match data length that was read: "+data.length);

                            }else{

                                logger.i(this,"Data header length has same size of message: "+oHeader.getMsgLength()+" as that of the data that was read...");

                            }

                        } else {
                            logger.e(this,"Message from RMGate couldn't be parsed properly....!!!!");
                        }

                        // Only process messages addressed to this device.
                        if (oHeader.getDeviceId().equalsIgnoreCase(
                                m_AnchorPt.getConfigData().getDeviceID())) {
                            // The device ID match ignores case. A message for another device is
                            // skipped before any ACK, record or enqueue.
                            logger.f(this,"Device ID in the received message matches device ID configured, which is: "+oHeader.getDeviceId());
                            if ((oHeader.getMsgCode() == MessageFormatter.LOGINRESPONSEMSG)
                                    || (oHeader.getMsgCode() == MessageFormatter.LOGINRESPONSEMSG)) {
                                logger.f(this,"Login response found: "+oHeader.toString());
                            }

                        } else {
                            logger.e(this,"Device ID in the received message is: "+oHeader.getDeviceId()+" which doesn't match device ID of rmmobile, which is: "+m_AnchorPt.getConfigData().getDeviceID()+" so will not process the message with tag: "+oHeader.getMsgTag());
                            continue;
                        }

                        logger.f(this, "Header section of the received msg: " + oHeader.toString());
                        // The ACK is queued for every addressed message that asks for one, before
                        // the size, login-state, split and duplicate checks below.
                        if (oHeader.AckRequired()) {
                            logger.i(this,"Inbound msg requires ACK; sending ACK of inbound message with tag: "+oHeader.getMsgTag());
                            try {
                                // The ACK carries the tag of the inbound message so the sender can
                                // match it.
                                ACKMessage oACK = new ACKMessage(oHeader.getMsgTag(),m_AnchorPt);
                                String sACK = oACK.formatMessage();
                                byte[] ackBytes =  sACK.getBytes(MainAnchorPoint.getCharset());
                                long deviceProperties = m_AnchorPt.getConfigData().getDeviceProperties();
                                // Uses the same device-property bit as decryption, here tested
                                // after a cast to int, and encrypts with the configured public
                                // key.
                                if(((int)deviceProperties & 256)==256){
                                   // Have to encrypt the ACK and send to RMGate
                                        logger.f(this,"Have to encrypt ACKs -- Encrypting ACK");
                                        ackBytes = RSAEncryptionUtil.getInstance().encryptBlocksWithPadding(ackBytes, m_AnchorPt.getConfigData().getPublicKey());
                                        sACK = new String(ackBytes,MainAnchorPoint.getCharset());
                                }
                                InetAddress serverIP=null;
                                Integer serverPort=null;
                                try {
                                    // If the server host cannot be resolved, serverIP stays null
                                    // and no ACK is queued. A non-numeric port throws
                                    // NumberFormatException, which lands in the ackEx catch.
                                    serverPort = Integer.parseInt(m_AnchorPt.getConfigData().getServerPort());
                                    serverIP = InetAddress.getByName(m_AnchorPt.getConfigData().getServerIP());
                                    
                                } catch (UnknownHostException uhex) {
                                    logger.e(this, "UnknownHostException: "
                                            + uhex.toString());
                                    UIController
                                            .getInstance()
                                            .showException(
                                            "Fatal Error",
                                            "Please check RMMobile configuration and restart. "
                                            + uhex.toString());
                                }

                                if (serverIP != null && serverPort != null) {
                                    // Default route: the possibly encrypted ACK goes to the
                                    // configured server address and port.
                                    DatagramPacket oDatagramPacket = new DatagramPacket(ackBytes, ackBytes.length,serverIP,serverPort.intValue());
                                    String addressMessage = " to address: "+serverIP.toString()+" port: "+serverPort+" Original Message: ";
                                    // HoneyDo messages are ACK'ed back to the sender's address on port 1236
                                    if(oHeader.getMsgCode()==MessageFormatter.HONEYDOTHISMSG_AGENT){
                                        HoneyDoMessage honeyDoObj = new HoneyDoMessage(msg);
                                        honeyDoObj.getHDSection();
                                        int port = 1236;
                                        oACK = new ACKMessage(oHeader.getMsgTag(), m_AnchorPt);
                                        oACK.getHeaderInfo().setFlagbit(HeaderInfo.rmmobileFlagBit);
                                        sACK = oACK.formatMessage();
                                        ackBytes =  sACK.getBytes(MainAnchorPoint.getCharset());
                                        InetAddress address = m_ReceiveDatagramPacket.getAddress();
                                        oDatagramPacket = new DatagramPacket(ackBytes, ackBytes.length,address,port);
                                        addressMessage = "HoneyDo Ack to address: "+address.toString()+" port: "+String.valueOf(port)+" Original Message: ";
                                    }

                                    logger.mo(this,"sending ACK message: "+addressMessage+oACK.getOriginalFormattedMessage());
                                    // Handed to the outbound manager's queue rather than sent on
                                    // this socket.
                                    MainAnchorPoint.getAnchor().getOutboundMsgMgr().addDatagramToSend(oDatagramPacket);
                                }
                            } catch (Exception ackEx) {
                                // An ACK failure is only logged; the inbound message is still
                                // processed.
                                logger.mi(this, "Caught exception attempting to send ACK - " + ackEx.toString());
                            }
                        }

                        // Built from usedMsg; its CRC is what isDuplicateMsg compares for messages
                        // sharing a tag.
                        ReceivedMsgRecord oMsgRecord = new ReceivedMsgRecord(oHeader.getMsgTag(),oHeader.getMsgLength(),usedMsg);
                        
                        logger.mi(this, "Message Received: " + msg+" Received msg's Tag# "+oHeader.getMsgTag()+" Msg Code: "+Integer.toHexString(oHeader.getMsgCode()));
 
                            logger.mi(this,"Message size/Accepted size = "+oHeader.getMsgLength()+"/"+resolvedDatagramSize);
                            
                            
                            // Example: a declared length of 3000 is more than 2048, so the message
                            // is dropped here even though its ACK may already be queued.
                            if(oHeader.getMsgLength()>resolvedDatagramSize){
                                logger.f(this,"Message size of "+oHeader.getMsgLength()+" is outside the acceptable size contstraints of "+resolvedDatagramSize+".\nMessage is being ignored");

                                continue;
                            }else{

                                logger.f(this,"Message size of "+oHeader.getMsgLength()+" is within the acceptable size constraints");
                            }

                        
                        /*
                         * While a login request is pending, only the login
                         * response, an ACK or a fallback response is expected.
                         * Anything else is ignored unless a logon response is
                         * already known, in which case the message context
                         * ownership is released.
                         */
                        if (m_AnchorPt.m_MsgCntxt.isMessageLogingMsg()) {

                            if (oHeader.getMsgCode() == MessageFormatter.LOGINRESPONSEMSG) {
                                // A login response while waiting for login goes on to normal
                                // processing.
                                logger.mi(this,"Waiting for Login Response and received it - Cool");

                            } else if (oHeader.getMsgCode() == MessageFormatter.ACK) {

                                logger.i(this,"Waiting for loging response and reveived ACK.");
                            } else if (oHeader.getMsgCode() == MessageFormatter.CMD_FALLBACKRSP_MSGCODE) {

                                logger.mi(this,"Waiting for Login Response and received a fallback response.");

                            } else {
                                logger.mi(this,"Waiting for Login Response and received something else");
                                logger.mi(this,"Unwanted message: " + msg + " received.");
                                // While no logon response is stored, unexpected messages are
                                // dropped. Once one exists, ownership of the message context is
                                // released and this message goes on to normal processing.
                                if(m_AnchorPt.getConfigData().getLogonResponse()==null){
                                    logger.mi(this,"Ignoring message: " + msg);
                                    continue;
                                }
                                logger
                                        .mi(
                                                this,
                                                "Forcing to release ownership to NOT wait for login message because it thinks that"
                                                + "message context wasn't released for login request but login"
                                                + "response info has been received to release message"
                                                + "context: ");
                                m_AnchorPt.m_MsgCntxt.releaseOwnership();
                            }
                        }
                        // Only a binary payload can be a split message or a stream message; any
                        // other message goes straight to the duplicate check.
                        boolean isBinaryMsg = oHeader.isPayLoadBinary();

                        if(isBinaryMsg){

                            logger.i(this, "Msg with tag: "+oHeader.getMsgTag()+" has binary payload. Message length is: "+oHeader.getMsgLength()+" and header size/length is: "+oHeader.getHeaderLength());
                            // Messages with the stream code skip joining; the else branch below
                            // passes them on whole as usedMsg.
                            if(oHeader.getMsgCode()!=MessageFormatter.CMD_STREAM_MSGCODE){
                            // Binary payloads arrive split into HEAD ("1"), BODY ("2") and TAIL ("3") parts
                            SplitUpMessage splitMsg = new SplitUpMessage(usedMsg,m_AnchorPt);
                            // The body part marks where the datagram belongs in a split message.
                            String body = splitMsg.getBodyPart();

                            if (body.equals("1")) {
                                logger.i(this, "Msg with tag: "+oHeader.getMsgTag()+" is actually 'HEAD' of binary payload.");
                                // A new HEAD starts over and replaces any join in progress, even
                                // one that was never finished.
                                m_binaryPayload = splitMsg.getPayload();

                                m_splitMsgID = splitMsg.getSplitMsgID();
                                // Parts are not recorded or enqueued on their own; only the
                                // finished join reaches the manager.
                                continue;
                            }

                            if (body.equals("2")) {


                                logger.i(this, "Msg with tag: "+oHeader.getMsgTag()+" is actually 'BODY' of binary payload. And we have binaryPayload with length: "+(m_binaryPayload == null ? 0 : m_binaryPayload.length())+" to which this body will be appended to.");
                                // A BODY is appended only after a HEAD with the same split ID. A
                                // mismatched BODY is dropped but the join in progress is kept.
                                if (m_binaryPayload != null && splitMsg.getSplitMsgID().equalsIgnoreCase(m_splitMsgID)) {
                                    m_binaryPayload += splitMsg.getPayload();
                                } else {

                                    logger.e(this, "Split msg ID of the body : "
                                            + splitMsg.getSplitMsgID()
                                            + " doesn't match with that of header that was received earlier: " + m_splitMsgID);

                                }
                                continue;
                            }

                            logger.i(this, "Split message ");
                            // A body part other than "1", "2" or "3" falls through with msg still
                            // holding the inner text, and is treated as an ordinary message.
                            if (body.equals("3")) {


                                logger.i(this, "Msg with tag: "+oHeader.getMsgTag()+" is actually 'TAIL' of binary payload. And we have binaryPayload with length: "+(m_binaryPayload == null ? 0 : m_binaryPayload.length())+" to which this body will be appended to.");
                                if (m_binaryPayload != null && splitMsg.getSplitMsgID().equalsIgnoreCase(m_splitMsgID)) {

                                    // The last character of the TAIL payload is dropped before
                                    // appending; for a payload "xyz#" this appends "xyz". An empty
                                    // payload gives substring(0, -1), which throws and is caught
                                    // by the generic handler.
                                    String dropLastChar = splitMsg.getPayload().substring(0, splitMsg.getPayload().length() - 1);
                                    m_binaryPayload += dropLastChar;
                                } else {
                                    logger.e(this, "Split msg ID of the body : "
                                            + splitMsg.getSplitMsgID()
                                            + " doesn't match with that of header that was received earlier: " + m_splitMsgID);

                                    // A TAIL that does not match is skipped, and the earlier join
                                    // is left in place.
                                    continue;
                                }

                                // The joined payload replaces msg, and the state is cleared so the
                                // next HEAD starts fresh.
                                msg = m_binaryPayload;
                                m_binaryPayload = null;
                                m_splitMsgID = "";
                            }
                        }else{
                                logger.ptt(this, "Binary message is a PTT message with tag "+oHeader.getMsgTag()+" will be notifying Handler to process the message.");
                                // Stream messages are passed on whole, framing included.
                                msg=usedMsg;
                            }

                        }


                        // Checks by tag and CRC. A split message is checked under the tag of its
                        // TAIL datagram.
                        if (isDuplicateMsg(Integer.toString(oHeader.getMsgTag()),oMsgRecord)) {
                            if (oHeader.AckRequired()) {
                                logger.f(this,"ACK'ing inbound message with the tag#: " + oHeader.getMsgTag()+" that was received earlier.");
                                try {
                                    // A repeat that asks for an ACK gets one sent straight through
                                    // this listener's socket to the configured server, not through
                                    // the outbound queue.
                                    ACKMessage oACK = new ACKMessage(oHeader.getMsgTag(),m_AnchorPt);
                                    String sACK = oACK.formatMessage();
                                    byte[] ackBytes =  sACK.getBytes(MainAnchorPoint.getCharset());
                                    long deviceProperties = m_AnchorPt.getConfigData().getDeviceProperties();
                                    // Encrypted under the same device-property bit as the first
                                    // ACK; the special route used for one message code above is
                                    // not applied here.
                                    if((deviceProperties & 256L)==256L){
                                        ackBytes = RSAEncryptionUtil.getInstance().encryptBlocksWithPadding(ackBytes, m_AnchorPt.getConfigData().getPublicKey());
                                    }
                                    InetAddress serverIP=null;
                                    Integer serverPort=null;
                                    try {
                                        serverPort = Integer.parseInt(m_AnchorPt.getConfigData().getServerPort());
                                        serverIP = InetAddress.getByName(m_AnchorPt.getConfigData().getServerIP());
                                    } catch (UnknownHostException uhex) {
                                        logger.e(this, "UnknownHostException: "
                                                + uhex.toString());
                                        UIController
                                                .getInstance()
                                                .showException(
                                                "Fatal Error",
                                                "Please check RMMobile configuration and restart. "
                                                + uhex.toString());
                                    }

                                    DatagramPacket oDatagramPacket = new DatagramPacket(ackBytes, ackBytes.length,serverIP,serverPort.intValue());
                                    m_DatagramSocket.send(oDatagramPacket);
                                    // Any failure while building or sending this ACK is caught
                                    // below and only logged.
                                    logger.e(this, "ACK of msg#" + oACK.toString() + " sent to " + oDatagramPacket.getAddress());
                                } catch (Exception ackEx) {
                                    logger.e(this, "Caught exception attempting to send ACK - " + ackEx.toString());
                                }
                            }
                        } else {
                            // Remember the tag so later duplicates can be detected
                            try {
                                    // The tag is recorded before enqueueing. A failure while
                                    // recording is only logged, so the message is still delivered.
                                    addMessageToReceivedMessages(Integer.toString(oHeader.getMsgTag()),oMsgRecord);
                            
                            } catch (Exception addEx) {
                                logger.w(this,"Exception adding/removing msgs to 'receivedList': "+addEx.toString());


                            }

                            // Let the inbound message manager know a message has arrived
                            logger.f(this, "About to notify IBHandler to process message.");
                            // The time stamp and connected flag are updated only for new messages,
                            // not for repeats.
                            m_InboundMessageManager.setTimeLastMsgListener(System.currentTimeMillis());
                            m_AnchorPt.setRMConnected(true);

                            // msg is the inner text, the joined split payload, or the full usedMsg
                            // for stream messages.
                            m_InboundMessageManager.enqueueInboundMsg(msg);
                        }



                        // resetting the datagram packet here.
                        logger.e(this, "About to reset datagram Obj");
                        // Prepares the reused packet for the next receive().
                        m_ReceiveDatagramPacket.setLength(DEFAULT_DATAGRAM_SIZE);
                    } catch (IOException ioex) {

                        // A receive error during shutdown just goes back to the loop test. After
                        // terminate() the loop ends, either because killme is set or because the
                        // socket is null.
                        if ((m_AnchorPt.isExitPressed()) || killme) {
                            if (m_AnchorPt.isExitPressed()) {
                                logger
                                        .mi(this,
                                        "app is exiting, closing inbound listener...");
                            }
                            if (killme) {
                                logger
                                        .mi(this,
                                        "kill switch enabled in inbound listener, killing thread...");
                            }
                            continue;
                        }

                        try {
                            logger.w(this,
                                    "IOException in InboundMsgListener - " + ioex.toString());

                            // After repeated failures to receive, inform the user.
                            m_CountSleep++;
                            // Example: the tenth failure since the last alert shows the alert and
                            // sets the counter back to 0.
                            if (m_CountSleep >= 10) {
                                logger
                                        .mi(this,
                                        "Unable to receive messages for the past 10 minutes - Will retry automatically... but you can try to manually restart app");
                                m_UIController.showException(AlertsText.commError(),StringsText.messageFail());
                                m_CountSleep = 0;
                            }
                            // Asks the manager to restart the listener; this loop still continues
                            // with its next pass.
                            m_InboundMessageManager.restartInboundMessageListenerThread();

                        } catch (Exception ioexincln) {
                            ioexincln.printStackTrace();
                            // Not starting at this point. If new conn hasn't
                            // been created automatically, will have to
                            // manually.
                            logger
                                    .e(
                                    this,
                                    "Please restart RMMobile - Unable to restart msg listener internally: "
                                    + "\n"
                                    + UsefulTools
                                    .getExceptionStackTrace(ioex));
                            m_UIController
                                    .showException(AlertsText.fatalError(),
                                    StringsText.restartRMMobile());
                        }
                    } catch (Exception ex) {

			// Catches decryption, parsing and indexing errors. The datagram is dropped, the packet
			// length is reset, and listening goes on.
			logger.e(this,"Caught Exception in run method of InboundMessageListener trying to receive a message; process will continue listening - inner try - "+UsefulTools.getExceptionStackTrace(ex));
                        m_ReceiveDatagramPacket.setLength(DEFAULT_DATAGRAM_SIZE);

                    }
                } else {
                    // The socket is null either because binding failed or because terminate() ran,
                    // so the loop stops and the finally block runs.
                    break;
                }

            }

        } catch (Exception ex) {
                            // Reached on an interrupted config wait or a bad server port; the
                            // finally block then decides whether to restart.
                            logger.mi(this,"Caught Exception in run method of InboundMessageListener - attempting to open datagram connection. - outer try"+ex.toString());
        } finally {
            logger.mi(this, "Processing Finally block in InboundMessageListener. - outer try");
            try{

            if (m_DatagramSocket != null) {
                // Closing releases the bound port so a restarted listener can bind it again.
                m_DatagramSocket.close();
            }
            }catch(Exception e){
                e.printStackTrace();
            }
                

            // No restart on app exit or kill; otherwise a restart is requested.
            if ((m_AnchorPt.isExitPressed()) || killme) {
                if (m_AnchorPt.isExitPressed()) {
                logger.mi(this, "app is exiting, closing inbound listener...");
            }
                if (killme) {
                    logger.mi(this, "kill switch enabled in inbound listener, killing thread...");
                }
            } else {
            try {
                logger.mi(this, "Finally block - resetting the InboundMessageListener");

                // Uses the same counter as the loop, so failures counted there also count toward
                // the alert shown here.
                m_CountSleep++;
                if (m_CountSleep >= 10) {
                    m_UIController.showException(AlertsText.commError(),StringsText.messageFail());
                    m_CountSleep = 0;
                }
                // If the restart itself throws, the user is told to restart the app by hand.
                m_InboundMessageManager.restartInboundMessageListenerThread();
            } catch (Exception ioexincln) {
                logger.mi(this, "Finally block - caught exception resetting InboundMsgListener\n" + UsefulTools.getExceptionStackTrace(ioexincln));
                    // Not starting at this point. If new conn hasn't been
                    // created automatically, will have to manually.
                    m_UIController.showException(AlertsText.fatalError(),StringsText.restartRMMobile());
                    logger.e(this, "Fatal Error - InboundMessageListener has encountered critical failure, please restart application." + "\n" + UsefulTools.getExceptionStackTrace(ioexincln));
            }
            }
        }
    }

    /**
     * Maps a tag to its latest record; used by isDuplicateMsg and kept within the size limit by
     * addMessageToReceivedMessages.
     */
    private HashMap<String, ReceivedMsgRecord> m_IBMsgTags;

    /**
     * Keeps a bounded FIFO history. Since the size check comes before the add, the list grows to
     * 101 and then each add removes the oldest tag first, 101 to 100 to 101. A tag seen again with
     * a new CRC is appended a second time and its map entry replaced; when the older copy is
     * evicted, the map entry goes with it.
     */
    private void addMessageToReceivedMessages(String msgTag,
            ReceivedMsgRecord oMsgRecord) {

        if (m_InboundMessageTags.size() > 100) {
            String removeMsgTag = (String) m_InboundMessageTags.remove(0);
            m_IBMsgTags.remove(removeMsgTag);
        }

        m_InboundMessageTags.addElement(msgTag);
        m_IBMsgTags.put(msgTag, oMsgRecord);

    }

    /**
     * Sets killme before closing, so the IOException thrown from the blocked receive() is read as
     * shutdown. Nulling the socket makes the loop's null check stop run().
     */
    public void terminate() {
        logger.mi(this, "Terminate incomingMsgListener - datagramConnection.close()");
        killme=true;
        if (m_DatagramSocket != null) {
            logger.mi(this, "closing datagramConnection");
            m_DatagramSocket.close();
        }
        logger.mi(this, "terminate - nullifying oDatagramconnection  ");
        m_DatagramSocket = null;
    }

    /**
     * Returns true if a message with this tag and the same CRC was received
     * before, in which case its receive count is incremented.
     */
    private boolean isDuplicateMsg(String msgTag, ReceivedMsgRecord oMsg) {

        // Example: tag "42" was stored with CRC 7. A new message with tag 42 and CRC 7 raises the
        // stored count and returns true; one with CRC 9 returns false.
        if (m_IBMsgTags.containsKey(msgTag)) {
            ReceivedMsgRecord earlierMsg = m_IBMsgTags.get(msgTag);
            logger.i(this, "MsgTag: " + msgTag +" has been received before; checking to see if the content of the msg is exactly same as received before as well.Msg received earlier with the same tag has CRC: "+earlierMsg.getCRC()+" and CRC of current message received: "+oMsg.getCRC());
            // Same tag and same CRC as the earlier message means it is a duplicate
            if (earlierMsg.getCRC() == oMsg.getCRC()) {
                // msg recvd before and CRC matches. increment recvd count and return true to say dup-msg recvd
                earlierMsg.incrementNumTimesRecvd();
                logger.i(this, "MsgTag: " + msgTag +" msg: "+oMsg + " is a duplicate message; received: "+earlierMsg.getNumTimesReceived()+" so ignoring it. Although if it requires to be ACK'ed we have already done so.");
                return true;
            }
            // Same tag with a different CRC counts as a new message. The caller records it,
            // replacing the earlier record under that tag.
            return false;
        } else {
            // This tag hasn't been received before.
            return false;
        }
    }
}
