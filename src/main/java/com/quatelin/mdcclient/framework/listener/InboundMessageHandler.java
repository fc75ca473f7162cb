package com.quatelin.mdcclient.framework.listener;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.EchoDebugIgnore;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.framework.extensions.msginterceptor.AbstractMessageInterceptor;
import com.quatelin.mdcclient.lib.objects.ETAModel;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.SystemNodeProcessor;
import com.quatelin.mdcclient.lib.objects.SAModel;
import com.quatelin.mdcclient.lib.objects.TargetDO;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.tasks.ManifestUpdateTask;
import com.quatelin.mdcclient.lib.utils.CalendarHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.peripherals.PeripheralManager;
import com.quatelin.mdcclient.permanentstorage.device.LogonResponseStoreHelper;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchMessageDO;
import com.quatelin.mdcclient.protocol.messages.ACKMessage;
import com.quatelin.mdcclient.protocol.messages.AbstractMessage;
import com.quatelin.mdcclient.protocol.messages.DispatchMessage;
import com.quatelin.mdcclient.protocol.messages.DispatchResponseMessage;
import com.quatelin.mdcclient.protocol.messages.FallBackLoginResponse;
import com.quatelin.mdcclient.protocol.messages.HoneyDoMessage;
import com.quatelin.mdcclient.protocol.messages.ListItemsMessage;
import com.quatelin.mdcclient.protocol.messages.LogonResponseMessage;
import com.quatelin.mdcclient.protocol.messages.MUWStatusUpdateMessage;
import com.quatelin.mdcclient.protocol.messages.ManifestPerformanceMessage;
import com.quatelin.mdcclient.protocol.messages.ManifestUnitOfWorkMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.messages.MuwListSizeMessage;
import com.quatelin.mdcclient.protocol.messages.PTTMessage;
import com.quatelin.mdcclient.protocol.messages.PasswordResponseMessage;
import com.quatelin.mdcclient.protocol.messages.PromptAnswerDataUpdateMessage;
import com.quatelin.mdcclient.protocol.messages.TargetMessage;
import com.quatelin.mdcclient.protocol.messages.TimeSyncResponseMessage;
import com.quatelin.mdcclient.protocol.messages.SystemNodeMessage;
import com.quatelin.mdcclient.protocol.sections.MUWStatusUpdateInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestPerformanceInfo;
import com.quatelin.mdcclient.protocol.sections.PromptAnswerDataInfo;
import com.quatelin.mdcclient.targets.TargetsManager;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.alert.AlertController;
import com.quatelin.mdcclient.ui.components.containers.panes.CannedMessageListPane;
import com.quatelin.mdcclient.ui.components.containers.panes.LoginPane;
import com.quatelin.mdcclient.ui.components.containers.panes.PromptPaneInterface;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.quatelin.mdcclient.ui.components.dialogs.BasicLWUITDialog;
import com.quatelin.mdcclient.ui.components.dialogs.PTTDialog;
import com.sun.lwuit.events.ActionEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Thread that dequeues inbound messages and handles them according to their message code.
 */
public class InboundMessageHandler extends Thread implements EchoDebugIgnore {

    private static final String PTTMSG_COVERT_ALARM = "CovertAlarm";
    private static final String PTTMSG_REQUEST_TO_TALK = "Request to Talk";
    private static final String PTTMSG_TALK_INITATE_DENIED_BUSY = "Dispatcher is trying to reach you";
    private static final String PTTMSG_TALK_REQUEST_APPROVED = "Talk Request Approved";
    private static final String PTTMSG_TALK_REQUEST_DENIED = "Talk Request Denied";
    private static final String PTTMSG_TALK_REQUEST_QUEUED = "Talk Request Queued";
    private static final String VLUMSG_COVERT_ALARM = "Covert alarm";

    /**
     * The main anchor point.
     */
    private MainAnchorPoint m_AnchorPt;

    /**
     * Reference to the peripheral manager.
     */
    private PeripheralManager m_PeripheralManager;

    /**
     * Reference to the targets manager.
     */
    private TargetsManager m_TargetManager;

    /**
     * Set to stop the processing loop.
     */
    private volatile boolean m_Kill;

    /**
     * RmLogger instance
     */
    private RMLogger m_logger;

    // delay before resuming processing; 0 means no delay
    private long m_Wait = 0;
    private InboundMessageManager m_InboundMsgManager;

    public InboundMessageHandler(MainAnchorPoint anchorPt, InboundMessageManager ibMessageManager) {
        m_InboundMsgManager = ibMessageManager;
        m_Kill = false;
        // set thread name
        this.setName(this.getClass().getSimpleName());
        // get the logger instance
        m_logger = RMLogger.getInstance();
        // set reference to MainAnchorPoint
        m_AnchorPt = anchorPt;
        // set ref to peripheral manager
        m_PeripheralManager = m_AnchorPt.getPeripheralMgr();
        // set ref to targetmgr
        m_TargetManager = m_AnchorPt.getTargetMgr();
    }

    /**
     * Loop that dequeues and handles inbound messages until terminated.
     */
    public void run() {
        while (!m_Kill) {

            String sMsg;
            if (m_Wait > 0) {
                long temp = m_Wait;
                try {
                    m_Wait = 0;
                    m_logger.i(this, "Waiting: " + temp + " seconds before resuming 'processing' of inbound messages.");
                    Thread.sleep(temp);
                } catch (InterruptedException ie) {
                    m_logger.mi(this, "wait command couldn't finish.  received InterruptedException: " + UsefulTools.getExceptionStackTrace(ie));
                }
            }


            sMsg = null;
            try {
                byte[] sMsgBytes = m_InboundMsgManager.receive();
                // get message (or null)
                if (sMsgBytes != null) {
                    sMsg = new String(sMsgBytes, MainAnchorPoint.getCharset());
                }
            } catch (UnsupportedEncodingException e1) {
                m_logger.e(this, "UnsupportedEncodingException: " + UsefulTools.getExceptionStackTrace(e1));
                continue;

            } catch (Exception e) {
                m_logger.e(this, UsefulTools.getExceptionStackTrace(e));
                continue;
            }

            // Set last handled message timestamp
            m_InboundMsgManager.setTimeLastMsgHandler(System.currentTimeMillis());

            // nothing received
            if (sMsg == null) {
                continue;
            }

            int msgCode = AbstractMessage.getMsgHeader(sMsg).getMsgCode();

            // echo appropriate inbound msg to console
            if ((msgCode == MessageFormatter.CMD_SINGPRESB_MSGCODE) | msgCode == MessageFormatter.CMD_STREAM_MSGCODE)

            {
                if ((m_logger.getLogFlags() & 0x8000000000L) != 0)
                    m_logger.log(this, "DeQueued Message String: " + sMsg, 0x8000000000L);
            } else {
                m_logger.mi(this, "DeQueued Message String: " + sMsg);
            }

            m_logger.mi(this, "Processing inbound msg with tag#: " +
                    AbstractMessage.getMsgHeader(sMsg).getMsgTag() + " and MsgCode: " + Integer.toHexString(msgCode));


            switch (msgCode) {
                case MessageFormatter.LOGINRESPONSEMSG: {
                    m_logger.mi(this, "Received a Login Response Message - " + sMsg);
                    // create response message
                    LogonResponseMessage logonResponseMessage = new LogonResponseMessage(sMsg, MainAnchorPoint.getAnchor());

                    // allow outbound sender to have this response
                    MainAnchorPoint.getAnchor().m_MsgCntxt.setResponseMessage(logonResponseMessage);
                    // set logon response info into config data storage
                    MainAnchorPoint.getAnchor().getConfigData().setLogonResponse(logonResponseMessage.getLogonResponseInfo());

                    // Store the successful logon response
                    if (logonResponseMessage.getLogonResponseInfo().GetStatus() == 0) {
                        try {
                            String dummyField = "\u0006" + "dummy"; // append an extra field to the stored response
                            LogonResponseStoreHelper.setPreviousResponse(sMsg + dummyField);
                        } catch (Exception e) {
                            m_logger.f(this, "PreviousResponse could not write\n" + UsefulTools.getExceptionStackTrace(e));
                        }
                    }

                    m_logger.f(this, "done setting (login) responsemessage in msgcontxt");
                    break;
                }
                case MessageFormatter.CMD_FALLBACKRSP_MSGCODE: {
                    m_logger.mi(this, "Received a Fallback Login Response Message - " + sMsg);
                    // allow outbound sender to have this response
                    MainAnchorPoint.getAnchor().m_MsgCntxt.setResponseMessage(new FallBackLoginResponse(sMsg));
                    m_logger.f(this, "done setting (fallback login) responsemessage in msgcontxt; we are not in fallback mode.");
                    break;
                }
                case MessageFormatter.CMD_ADMINPSW_RESPONSE_MSGCODE: {
                    m_logger.mi(this, "Received a Password Response Message - " + sMsg);
                    // create response message
                    PasswordResponseMessage passwordResponseMessage = new PasswordResponseMessage(sMsg);
                    // allow outbound sender to have this response
                    MainAnchorPoint.getAnchor().m_MsgCntxt.setResponseMessage(passwordResponseMessage);

                    passwordResponseMessage.writeToFile();

                    break;
                }


                case MessageFormatter.DISPATCHRESPONSEMSG: {
                    m_logger.mi(this, "Handling DispatchResponse message - " + sMsg);
                    // create response message
                    DispatchResponseMessage dispatchResponseMessage = new DispatchResponseMessage(MainAnchorPoint.getAnchor(), sMsg);
                    // allow outbound sender to have this response
                    MainAnchorPoint.getAnchor().m_MsgCntxt.setDispatchResponseMessage(dispatchResponseMessage);
                    // update mail tree model
                    MailListModel.getInstance().addItem(dispatchResponseMessage.getDispRespMsgDO());
                    break;
                }


                case MessageFormatter.MANIFESTPERFORMACEMSG:
                    m_logger.mi(this, "Manifest performance msg: " + sMsg + " is received, so clear all ETA/SA info first.");
                    MUW_RecordManager.getInstance().clearETAInfoFromAllEndPoints();

                    // clear old ETA asOfTime value
                    ETAModel.getInstance().setETAAsOfTime("");
                    ManifestPerformanceMessage oManifestPerfMsg = new ManifestPerformanceMessage(MainAnchorPoint.getAnchor(), sMsg);
                    ManifestPerformanceInfo oMPerfSection = oManifestPerfMsg.getManifestPerfInfo();
                    setSaValue(oMPerfSection);
                    break;

                case MessageFormatter.MANIFESTUPDATEMSG:

                    try {
                        m_logger.i(this, "Received a Manifest status update msg. ");
                        MUWStatusUpdateMessage oMUWstatusUpdateMsg = new MUWStatusUpdateMessage(sMsg, MainAnchorPoint.getAnchor());
                        // get the status info section
                        MUWStatusUpdateInfo oStatusUpdateSection = oMUWstatusUpdateMsg.getMUWStatusUpdateInfo();
                        // get the manifest performance msg section
                        oMPerfSection = oMUWstatusUpdateMsg.getManifestPerformanceInfo();

                        // Create a reference of MUW record
                        ManifestUnitOfWorkDO oMUW = null;
                        if (oStatusUpdateSection != null) {
                            int muwID = Integer.parseInt(oStatusUpdateSection.getMUWID());
                            int muwKind = Integer.parseInt(oStatusUpdateSection.getMUWKind());
                            oMUW = MUW_RecordManager.getInstance().getMUW(muwID, muwKind);
                            if (oMUW != null) {
                                m_logger.f(this, "Updating muw: " + oMUW.toString());
                                if (oStatusUpdateSection.getMUWFlags() != null && oStatusUpdateSection.getMUWFlags().length() > 0)
                                    oMUW.setFlags(Integer.parseInt(oStatusUpdateSection.getMUWFlags(), 16));
                                if (oStatusUpdateSection.getInstanceID() != null && oStatusUpdateSection.getInstanceID().length() > 0)
                                    oMUW.setInstanceID(Integer.parseInt(oStatusUpdateSection.getInstanceID()));

                                if (oStatusUpdateSection.getAddress1Status() != null && oStatusUpdateSection.getAddress1Status().length() > 0) {
                                    m_logger.i(this, "Updating status of half1 of muw from: " +
                                            oMUW.getAddressOneDO().getStatus() + " to: " + oStatusUpdateSection.getAddress1Status());

                                    oMUW.getAddressOneDO().setStatus(
                                            Integer.parseInt(oStatusUpdateSection.getAddress1Status()));
                                }

                                if (oStatusUpdateSection.getAddress2Status() != null && oStatusUpdateSection.getAddress2Status().length() > 0) {
                                    m_logger.i(this, "Updating status of half2 of muw from: " +
                                            oMUW.getAddressTwoDO().getStatus() + " to: " + oStatusUpdateSection.getAddress2Status());
                                    oMUW.getAddressTwoDO().setStatus(
                                            Integer.parseInt(oStatusUpdateSection.getAddress2Status()));
                                }

                                MUW_RecordManager.insertManifestRecord(oMUW);
                            } else {
                                m_logger.f(this, "oMUW is a null object.");
                            }

                            setSaValue(oMPerfSection);
                        } else {
                            m_logger.e(this, "*** Error ***  Unable to extract manifest update section from status update message. ");
                        }
                    } catch (Exception e) {
                        m_logger.e(this, "*** Error *** handling ManifestUpdate msg.  \n" + UsefulTools.getExceptionStackTrace(e));
                    }

                    break;

                case MessageFormatter.PRMANSDMSG:

                    try {
                        m_logger.i(this, "Received a PRMANSDMSG - PromptAnswerDataUpdateMessage. ");
                        PromptAnswerDataUpdateMessage message = new PromptAnswerDataUpdateMessage(sMsg, MainAnchorPoint.getAnchor());
                        PromptAnswerDataInfo promptAnswerDataInfo = message.getSAPRESMessageInfo();
                        handleSAPRESUpdate(promptAnswerDataInfo);
                    } catch (Exception e) {
                        m_logger.w(this, "Error processing SAPRESMsg: " + UsefulTools.getExceptionStackTrace(e));
                    }

                    break;

                case MessageFormatter.MANIFESTMSG:
                    // MUWs are processed only in full MDC mode

                    if ((MainAnchorPoint.getAnchor().getConfigData().getLogonResponse()) != null) {
                        if (MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isFullMDCMode()) {
                            m_logger.mi(this, "Handling ManifestUnitOfWork message - " + sMsg);
                            try {
                                MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
                                ManifestUnitOfWorkMessage muwMessage = new ManifestUnitOfWorkMessage(sMsg, anchor);

                                ManifestUnitOfWorkDO muw = muwMessage.getMUWInfo().getManifestUnitOfWorkDO();
                                if (!anchor.isDriverSwapEnabled()) {

                                    MUW_RecordManager muw_record = MUW_RecordManager.getInstance();
                                    String oldDriverID = muw_record.getSavedDriverIDforTrip();
                                    String newDriverID = muw.getDriverID();
                                    m_logger.f(this, "muw_record: oldDriverID - " + oldDriverID +
                                            ",  driverID - " + newDriverID);

                                    if (!oldDriverID.equals(newDriverID))     // oldDriverID and newDriverID are not same.

                                        if (!"".equals(oldDriverID)        // oldDriverID is not empty.
                                                && !"".equals(newDriverID)) {    // newDriverID is not empty.
                                            // a different driver resets the saved tree
                                            muw_record.resetTree();
                                            muw_record.setSavedDriverIDforTrip(newDriverID);
                                        }
                                } // driver ID check applies only when driver swap is disabled
                                MUW_RecordManager.insertManifestRecord(muw);
                            } catch (WirelessClientException wcex) {
                                m_logger.w(this, "Caught WirelessClientException trying to processManifestRecord - " + wcex.getMessage());
                            }
                        } else {
                            m_logger.mi(this, "Ignoring received MUW message since we are not in MDC Mode.");
                        }
                    } else {
                        m_logger.i(this, "Received Manifest Msg but the LogonResponseInfo is not properly set up - " +
                                "Something went Wrong!.");
                    }
                    break;

                case MessageFormatter.MUWLISTSIZE:

                    m_logger.mi(this, "received a MUW List Size Message - " + sMsg);
                    MuwListSizeMessage muwListSizeMessage = new MuwListSizeMessage(sMsg);
                    ManifestUpdateTask.setManifestSize(muwListSizeMessage.getManifestSize());
                    break;

                case MessageFormatter.DISPATCHMSG:
                    m_logger.mi(this, "Handling Dispatch message - " + sMsg + "Inbound Message Tag#: " + AbstractMessage.getMsgHeader(sMsg).getMsgTag());
                    // Check for SAPRES messages wrapped in 0x15 delimiters
                    if (sMsg.contains("\u0015")) {
                        int textStart = sMsg.indexOf('\u0015') + 1;
                        String messageText = textStart <= sMsg.lastIndexOf('\u0015') ? sMsg.substring(textStart, sMsg.lastIndexOf('\u0015')) : "";
                        if (messageText.startsWith("SAPRES:")) {
                            if (messageText.length() > (messageText.indexOf(':') + 1))
                                handleSAPRESUpdate(new PromptAnswerDataInfo(messageText.substring(messageText.indexOf(':') + 1)));
                        }
                        break;
                    } else if (sMsg.contains(VLUMSG_COVERT_ALARM)) {
                        m_logger.f(this, "Received VLU message covert alarm...doing nothing");
                        break;
                    }

                    DispatchMessage message = new DispatchMessage(MainAnchorPoint.getAnchor(), sMsg);

                    DispatchMessageDO messageDO = message.getDispMsgDO();

                    boolean isLoggedIn = MainAnchorPoint.getAnchor().isDriverLoggedIn();
                    String vid = null;
                    String user = null;
                    if (messageDO.getMessageText().contains(PTTMSG_TALK_REQUEST_APPROVED)) {
                        try {

                            vid = messageDO.getMessageText().substring(messageDO.getMessageText().indexOf("vid=") + 4, messageDO.getMessageText().indexOf("; user"));
                            user = messageDO.getMessageText().substring(messageDO.getMessageText().indexOf("user=") + 5);

                            ESChatBridge.getInstance().setMostRecentContact(vid);
                            if ((m_logger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                                m_logger.log(this, "Connected to dispatch: " + vid + ", isLoggedIn: " + isLoggedIn, RMLogger.DEBUG_CAT_INFO);

                            if (isLoggedIn) {
                                new PTTDialog("PTT", user + " is calling...", vid).show();
                                ESChatBridge.getInstance().setDispatchRequest(false);
                            }

                        } catch (StringIndexOutOfBoundsException e) {
                            m_logger.c(this, "Improper message format: vid= " + vid + "; user= " + user + "\n" + UsefulTools.getExceptionStackTrace(e));
                        }
                    } else if (messageDO.getMessageText().contains(PTTMSG_REQUEST_TO_TALK)) {
                        try {

                            vid = messageDO.getMessageText().substring(messageDO.getMessageText().indexOf("vid=") + 4, messageDO.getMessageText().indexOf("; user"));
                            user = messageDO.getMessageText().substring(messageDO.getMessageText().indexOf("user=") + 5);

                            ESChatBridge.getInstance().setMostRecentContact(vid);
                            m_logger.i(this, "Connected to dispatch: " + vid + ", isLoggedIn: " + isLoggedIn);

                            if (isLoggedIn) {
                                new PTTDialog("PTT", user + " is calling...", vid).show();
                                ESChatBridge.getInstance().setDispatchRequest(true);
                            }
                        } catch (StringIndexOutOfBoundsException e) {
                            m_logger.c(this, "Improper message format: vid= " + vid + "; user= " + user + "\n" + UsefulTools.getExceptionStackTrace(e));
                        }
                    } else if (messageDO.getMessageText().contains(PTTMSG_TALK_INITATE_DENIED_BUSY)) {
                        try {
                            ESChatBridge.getInstance().showMissedCallDialog("IN_CALL");
                        } catch (StringIndexOutOfBoundsException e) {
                            m_logger.c(this, "Improper message format: user= " + user + "\n" + UsefulTools.getExceptionStackTrace(e));
                        }
                    } else if (messageDO.getMessageText().contains(PTTMSG_TALK_REQUEST_DENIED)) {
                        m_logger.f(this, "PTT talk request denied; doing nothing");
                    } else if (messageDO.getMessageText().contains(PTTMSG_TALK_REQUEST_QUEUED)) {
                        try {
                            UIController.getInstance().showDialog("PTT", "Call queued").setTimeout(3000L);
                        } catch (StringIndexOutOfBoundsException e) {
                            m_logger.c(this, "Improper message format: user= " + user + "\n" + UsefulTools.getExceptionStackTrace(e));
                        }
                    } else if (messageDO.getMessageText().contains(PTTMSG_COVERT_ALARM)) {
                        try {

                            vid = messageDO.getMessageText().substring(messageDO.getMessageText().indexOf("vid=") + 4, messageDO.getMessageText().indexOf("; user"));
                            user = messageDO.getMessageText().substring(messageDO.getMessageText().indexOf("user=") + 5);

                            ESChatBridge.getInstance().setMostRecentContact(vid);
                            if (!ESChatBridge.getInstance().getInCall()) {
                                ESChatBridge.getInstance().startCovertAlarmThread(vid);
                            }

                            m_logger.i(this, "Connected to dispatch: " + vid);
                        } catch (StringIndexOutOfBoundsException e) {
                            m_logger.c(this, "Improper message format: vid= " + vid + "\n" + UsefulTools.getExceptionStackTrace(e));
                        }
                    } else if (messageDO.isMailItem()) {
                        MailListModel.getInstance().addItem(messageDO);
                    } else if (messageDO.isPopup()) {
                        AlertController.getInstance().addToTail("Dispatch Message", messageDO.getMessageText());
                    }
                    break;

                case MessageFormatter.HONEYDOTHISMSG:
                case MessageFormatter.HONEYDOTHISMSG_AGENT:
                    HoneyDoMessage.takeAction(sMsg);
                    break;

                case MessageFormatter.CMD_PERICTL_MSGCODE:

                    m_logger.mi(this, "Received a RMwAgent Peripheral Cotrol Message - " + Integer.toHexString(msgCode));

                    TargetMessage rmwAgentMsg = new TargetMessage(sMsg, m_AnchorPt);
                    TargetDO oTarget = rmwAgentMsg.getTargetDO();

                    // defaults to execute
                    int peripherialActionCtrl = TargetDO.PCTL_ACTION_EXECUTE;

                    if (oTarget.getAction().length() > 0) {
                        try {
                            peripherialActionCtrl = Integer.parseInt(oTarget.getAction());
                            m_logger.f(this, "peripheralAction: " + peripherialActionCtrl);
                        } catch (Exception e) {
                            // letting it go!!!
                            m_logger.w(this, "Action field couldn't be parsed correctly in RMwAgent msg; " +
                                    "defaulting to  PCTL_ACTION_EXECUTE now");
                        }
                    }

                    switch (peripherialActionCtrl) {

                        case TargetDO.PCTL_ACTION_REMOVE_ALL:
                            m_logger.mi(this, "Inbound RMwAgent specific message is to remove all items from list of registered commands.");
                            try {
                                m_TargetManager.removeAllTargets();
                            } catch (Exception e) {
                                m_logger.w(this, "Couldn't perform 'remove all targets' from rmgate. \n" + UsefulTools.getExceptionStackTrace(e));
                            }
                            break;

                        case TargetDO.PCTL_ACTION_REMOVE_ONE:
                            m_logger.mi(this, "Inbound RMwAgent specific message is to remove the named item from list" +
                                    " of registered commands.  only NAME should be specified.");
                            try {
                                m_TargetManager.removeTarget(oTarget.getName());
                            } catch (Exception e) {
                                // letting it go!!!
                                m_logger.w(this, "Couldn't perform 'remove target' - letting it go. " + e.toString());
                            }
                            break;

                        case TargetDO.PCTL_ACTION_TEST_FIRE:
                            // not implemented
                            m_logger.mi(this, "Inbound RMwAgent specific message is to execute the previously registered named item.  only NAME should be specified.; it is not implemented right now on RMwAgent - TODO.");
                            break;

                        case TargetDO.PCTL_ACTION_REGISTER:
                            m_logger.mi(this, "Inbound RMwAgent specific message is to register a target.");
                            try {
                                m_TargetManager.addTarget(oTarget.getName(), oTarget);
                            } catch (Exception e) {
                                m_logger.w(this, "Bad target, had all sorts of properlems while parsing the (improper) commands with it...letting it go. \n" + UsefulTools.getExceptionStackTrace(e));
                            }
                            break;

                        case TargetDO.PCTL_ACTION_EXECUTE:
                            m_logger.mi(this, "Inbound RMwAgent specific message is to execute (forward) the command.");
                            m_PeripheralManager.executeNowCommand(rmwAgentMsg);
                            break;

                        default:
                            m_logger.mi(this, "Received a 'pericontrol' message type that is unrecognized - " + msgCode);
                    }


                    break;

                case MessageFormatter.SYSTEMNODEMSG:
                    m_logger.mi(this, "Received a System Node Message - " + sMsg);
                    try {
                        SystemNodeProcessor.getInstance().process(new SystemNodeMessage(sMsg));
                    } catch (Exception e) {
                        m_logger.e(this, UsefulTools.getExceptionStackTrace(e));
                    }
                    break;

                case MessageFormatter.ACK:
                    ACKMessage ackMsg = new ACKMessage(sMsg);
                    m_logger.mi(this, "Received ACK: " + sMsg + " for msg #: " + ackMsg.getMessageTag());
                    MainAnchorPoint.getAnchor().m_MsgCntxt.setACK(ackMsg);
                    // release ownership if the outbound sender owns the message context
                    if (MainAnchorPoint.getAnchor().m_MsgCntxt.getMsgContextOwner().
                            equals(OutboundMessageSender.class.getSimpleName())) {
                        MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
                    }
                    break;

                case MessageFormatter.CMD_STREAM_MSGCODE:
                    m_logger.ptt(this, "PTT Message received " + AbstractMessage.getMsgHeader(sMsg).getMsgTag());
                    try {
                        PTTMessage pttMessage = new PTTMessage(sMsg, MainAnchorPoint.getAnchor());
                        pttMessage.readMessage();
                        m_logger.ptt(this, "PTT Message received of ID " + Integer.toHexString(pttMessage.getStreamID()) +
                                " with SEQUENCE " + Integer.toHexString(pttMessage.getSequenceNumber()) + " and STATE " + pttMessage.getStreamState());
                    } catch (Exception e) {
                        m_logger.e(this, UsefulTools.getExceptionStackTrace(e));
                    }

                    break;


                case MessageFormatter.LISTMSG:
                    m_logger.mi(this, "Received a list of message items - " + sMsg);

                    try {
                        ListItemsMessage msg = new ListItemsMessage(sMsg, MainAnchorPoint.getAnchor(), true);
                        MainAnchorPoint.getAnchor().getConfigData().updateConfigListMessages(msg);
                        if (msg.iListType == 0) {
                            m_logger.f(this, "Refreshing CannedMessageListPane");
                            TabScreen.getInstance().getCannedMessageListTab().build(new CannedMessageListPane());
                        }
                    } catch (WirelessClientException rmmce) {
                        m_logger.w(this, "Caught WirelessClientException trying to updateConfigListMessages - " + rmmce.getMessage());
                    } catch (Exception e) {
                        m_logger.w(this, "Caught Exception trying to updateConfigListMessages - " + UsefulTools.getExceptionStackTrace(e));
                    }

                    break;

                case MessageFormatter.CMD_TIMESYNC_RESPONSE_MSGCODE:
                    // in fallback mode, offer to leave it and log in again
                    if (MainAnchorPoint.getAnchor().isInFallbackMode()) {
                        m_logger.f(this, "Received TimeSync while in fallback mode - terminating fallbackConnection check task.");

                        MainAnchorPoint.getAnchor().stopFallbackConnectionTask();

                        BasicLWUITDialog exitFallbackDialog = new BasicLWUITDialog("Connection Detected", true,
                                "Connectivity has been detected.  Would you like to exit fallback mode and login to resume normal operation?");
                        exitFallbackDialog.getOKButton().addActionListener((ActionEvent evt) -> {
                            // reset and return to login
                            MainAnchorPoint.resetAnchor();
                            UIController.resetUIController();
                            UIController.getInstance().show(new LoginPane());
                            MainAnchorPoint.getAnchor().startCommunicationListener();
                            MainAnchorPoint.getAnchor().startTimeSyncAndConnectivityChecks();
                            MainAnchorPoint.getAnchor().startNetConnectionReceiver();
                        });

                        exitFallbackDialog.getCancelButton().addActionListener((ActionEvent evt) -> {
                            MainAnchorPoint.getAnchor().startFallbackConnectionCheckTask();
                        });
                        exitFallbackDialog.showPacked("Center", false);
                    } else {
                        if ((m_logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
                            m_logger.log(this, "Received TimeSync response and setting it in the msgContext... ", RMLogger.DEBUG_CAT_FLOW);

                        MainAnchorPoint.getAnchor().m_MsgCntxt.setResponseMessage(
                                new TimeSyncResponseMessage(sMsg));
                    }
                    break;

                default:

                    m_logger.mi(this, "Received a message type that is unrecognized - " + msgCode);
            }

            // Restart the listener if the last received and last handled times drift too far apart
            if (m_InboundMsgManager.getTimeLastMsgListener() > 0 &&
                    Math.abs(m_InboundMsgManager.getTimeLastMsgListener() - m_InboundMsgManager.getTimeLastMsgHandler()) > 900000) // 15 minutes
            {
                m_logger.w(this, "Restarting  InboundMessageListener thread since the time btw the msg handled and received " +
                        "is more than 90 secs. ");
                try {
                    m_InboundMsgManager.restartInboundMessageListenerThread();
                } catch (Exception e) {
                    m_logger.i(this, "It was deemed necessary to restart IBListener thread but restart caused in exception: "
                            + e.toString());
                }
            }

        } // while loop
    }

    // function to insert/update prompts data
    public void handleSAPRESUpdate(PromptAnswerDataInfo promptAnswerDataInfo) {
        Integer promptIndex = promptAnswerDataInfo.getPromptIndex();
        // Get ref to the prompt screen selected by the response type
        PromptPaneInterface promptPaneInterface = null;
        switch (promptAnswerDataInfo.getFlags() & 0x0F) {
            case 1:
                promptPaneInterface = UIController.getInstance().getPromptPaneFromHistory(1);
                break;
            case 2:
                promptPaneInterface = UIController.getInstance().getPromptPaneFromHistory(2);
                break;
            case 3:
                promptPaneInterface = UIController.getInstance().getPromptPaneFromHistory(3);
                break;
            case 4:
                promptPaneInterface = UIController.getInstance().getPromptPaneFromHistory(4);
                break;
            case 5:
                promptPaneInterface = UIController.getInstance().getPromptPaneFromHistory(5);
                break;
            default:
                // unknown response type
                m_logger.e(this, "prompt error wasn't recognized: " + (promptAnswerDataInfo.getFlags() & 0x0F));
        }

        // return if screen doesn't exist
        if (promptPaneInterface == null) {
            return;
        }
        ArrayList<PromptContainer> items = promptPaneInterface.getPromptHierarchy().getAllPrompts();
        String[] answers = promptAnswerDataInfo.getAnswers();
        int answerCount = (answers == null) ? 0 : answers.length;

        if (promptAnswerDataInfo.isSingleAnswer()) {
            // Single answer update
            if (promptIndex == null) {
                // Error, answer was incomplete, so return
                m_logger.w(this, "SAPRES expected prompt index for single answer update, but index was not present, ignoring update.");
                return;
            }

            if (promptIndex < 0 || promptIndex >= items.size() || answerCount == 0) {
                m_logger.w(this, "SAPRES prompt index " + promptIndex + " or answer count " + answerCount +
                        " does not match the " + items.size() + " prompts, ignoring update.");
                return;
            }

            String answer = answers[0];
            items.get(promptIndex).getAnswer().setValue(answer);
            m_logger.f(this, "updating prompt with value: " + answer);
        } else {
            // Multi answer update
            int index = 0;
            // assign the answers to the prompts in order
            for (PromptContainer container : items) {
                if (index >= answerCount) {
                    m_logger.w(this, "SAPRES contained " + answerCount + " answers for " + items.size() + " prompts.");
                    break;
                }
                String answer = answers[index];
                m_logger.f(this, "updating prompt with value: " + answer);
                container.getAnswer().setValue(answer);

                index++;
            }
        }

        promptPaneInterface.refresh();
    }

    public void terminate() {
        m_Kill = true;
        interrupt();
    }

    public void setInboundMessageInterceptor(AbstractMessageInterceptor fallBackInterceptorA) {
        // no-op
    }

    private void setSaValue(ManifestPerformanceInfo oMPerfSection) {
        if (oMPerfSection != null) {
            if (oMPerfSection.getSAvalue() != null && oMPerfSection.getSAvalue().length() > 0) {
                // parse the SA value
                int scheduleAdherenceValue = 0;
                try {
                    scheduleAdherenceValue = Integer.parseInt(oMPerfSection.getSAvalue());
                } catch (Exception e) {
                    m_logger.e(this, "Error getting SA val from the manifestperformance msg: " + scheduleAdherenceValue);
                    return;
                }
                assignSAValue(scheduleAdherenceValue, oMPerfSection);
            } else {
                m_logger.i(this, "ASOFTIME field is empty, so clearing the schedule adherence info.");
                SAModel.getInstance().clearSA();
            }
        }
    }

    private void assignSAValue(int saVal, ManifestPerformanceInfo oMPerfSection) {
        int status;
        String sa;
        String asOfTime = oMPerfSection.getAsOfTime();
        if (saVal > 0) {
            sa = "+" + CalendarHelpers.getDurationFromSeconds(saVal);
            m_logger.i(this, "SA value is positive: " + saVal + " ahead of schedule: " + sa);
            status = SAModel.EARLY;
        } else if (saVal == 0) {
            sa = "+" + CalendarHelpers.getDurationFromSeconds(saVal);
            m_logger.i(this, "SA value is positive: " + saVal + " on schedule: " + sa);
            status = SAModel.ONTIME;
        } else {
            sa = "-" + CalendarHelpers.getDurationFromSeconds(Math.abs(saVal));
            m_logger.i(this, "SA value is negative: " + saVal + " behind schedule: " + sa);
            status = SAModel.BEHIND;
        }

        ETAModel.getInstance().setETAAsOfTime(asOfTime);

        SAModel.getInstance().setSA(status,
                CalendarHelpers.formatHHcolonMM(new Date(Long.parseLong(asOfTime))), sa, Math.abs(saVal));

    }
}
