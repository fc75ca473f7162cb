/*
 * Sends an administrative password request to the server and turns the outcome into UI navigation.
 * execute() first syncs time through TimeSync if the anchor is not synced, then waits for the
 * outbound queue to drain. It takes the shared message context, asking the outbound sender to let
 * go if needed, enqueues the request, and polls the context until a response, an ACK for its tag,
 * or a TTL expiry. Each failure path sets m_Response before throwing, and getFailureMessage() maps
 * that code to text. onFinished() uses the recorded exception, that code and the password file to
 * pick a dialog or pane, and shows nothing in background mode.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listener.OutboundMessageSender;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.messages.PasswordRequestMessage;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.ConfigPane;

import java.io.File;

/**************************************************************************
 * Runs a task that sends a <code>PasswordRequestMessage</code>
 * to the server, syncing time with the server first if needed.
 * <br clear="all">
 **************************************************************************
 */ 
public class PasswordTask extends AndroidTaskImpl {
  /**
   * Outcome codes set by execute() and syncTimeWithServer(). getFailureMessage() maps most of them
   * to a StringsText message. DEVICE_ID_NULL and PASSWORD_REQUEST_NOT_ATTEMPTED have no case there
   * and fall to StringsText.unknown(), so they still count as failures in onFinished().
   */
  private enum PasswordTaskResponse {
    ALL_OK, INTERRUPTED_WAITING_TO_SEND_TSR, COULD_NOT_GET_MESSAGE_CONTEXT_TSR, COULD_NOT_SEND_TSR, COULD_NOT_QUEUE_MESSAGE_TSR, RECEIVED_NO_TSR_RESPONSE, RECEIVED_NULL_TSR, DEVICE_ID_NULL, COULD_NOT_GET_MESSAGE_CONTEXT_PASSWORD_REQUEST, COULD_NOT_QUEUE_PASSWORD_MESSAGE, RECEIVED_NO_PASSWORD_RESPONSE, PASSWORD_REQUEST_NOT_ATTEMPTED, PASSWORD_RESPONSE_TTL_EXPIRED;
  }

  /**
   * Starts as not-attempted and is reset to ALL_OK when execute() begins. It is read after
   * execute() by getFailureMessage() and onFinished() to choose what the user sees.
   */
  private PasswordTaskResponse m_Response = PasswordTaskResponse.PASSWORD_REQUEST_NOT_ATTEMPTED;
  /**
   * Text set on a failure path; null means none was set, and the catch blocks then fill in a
   * generic message. For a TTL expiry, getFailureMessage() returns it as is.
   */
  private String               m_DisplayTextForFailedAttempt;
  private RMLogger             m_RMLogger = RMLogger.getInstance();

  /**
   * The modal flag is written to the anchor's shared background-process state, which onFinished()
   * later reads to decide whether to show any UI. For example, new PasswordTask(false) marks a
   * background run, so every dialog and pane in onFinished() is skipped.
   */
  public PasswordTask(boolean isModal) {
    super("Contacting Server. Please wait.", isModal);
    //a non-modal task runs as a background process
    MainAnchorPoint.getAnchor().setBackgroundProcess(! isModal);
  }  // end: PasswordTask

  public void execute() throws Exception {
    // Reset before any step can fail. If syncTimeWithServer() throws a WirelessClientException
    // whose message matches none of its known texts, the code stays ALL_OK and getFailureMessage()
    // returns null.
    m_Response = PasswordTaskResponse.ALL_OK;
    int msgTag;
    if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
      m_RMLogger.log(this,"Processing password request.", RMLogger.DEBUG_CAT_INFO);
    PasswordRequestMessage msg;
    m_DisplayTextForFailedAttempt = null;
    // if we aren't synced with server, do so now
    if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer() == false)
      syncTimeWithServer();
    // Reached only if syncTimeWithServer() returned without throwing, because its exceptions leave
    // execute() before the try block below. The two branches differ only in what they log.
    if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer() == true) {
      if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
        m_RMLogger.log(this,"Creating PasswordRequest message with the synced time.", RMLogger.DEBUG_CAT_FLOW);
    } else {
      if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
        m_RMLogger.log(this,"Creating PasswordRequest message with device time.", RMLogger.DEBUG_CAT_FLOW);
    }
    // The tag goes into the header and is later passed to validACK(), so only an ACK for this
    // request ends the wait.
    msgTag = MessageFormatter.getNextMessageTag();
    //create PasswordRequest message
    msg = new PasswordRequestMessage(new HeaderInfo(MainAnchorPoint
        .getAnchor().getConfigData().getDeviceID(), MessageFormatter.CMD_ADMINPSW_REQUEST_MSGCODE, msgTag, true), MainAnchorPoint
        .getAnchor().getMACAddress());
    //log message
    if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
      m_RMLogger.log(this,"Password Msg: " + msg.getOriginalFormattedMessage(), RMLogger.DEBUG_CAT_FLOW);
    // wait until there's no further messages to be sent
    while (MainAnchorPoint.getAnchor().getOutboundMsgMgr().isOutboundMsgQueueEmpty() == false)
      Thread.sleep(100);
    // Both the success path and each catch release the message context. The catches rethrow, so
    // the failure still reaches the caller.
    try {
      // take control of msg context
      boolean ready = MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership(getClass().getSimpleName());
      // Ownership is tried up to three times, 100 ms apart. The outbound sender is told to release
      // only when the current owner's name is this class's simple name or OutboundMessageSender's;
      // any other owner is simply retried.
      if (ready == false) {
        // if this context is owned by this task or the outbound message sender
        if ((MainAnchorPoint.getAnchor().m_MsgCntxt.getMsgContextOwner()).equals(getClass().getSimpleName()) || 
            (MainAnchorPoint.getAnchor().m_MsgCntxt.getMsgContextOwner()).equals(OutboundMessageSender.class.getSimpleName())) {
          // tell outbound msg sender to quit and release control
          MainAnchorPoint.getAnchor().getOutboundMsgMgr().makeOBSenderReleaseOwnership();
        }  // end: if

        Thread.sleep(100);
        // If the second and third attempts also fail, the task fails with
        // COULD_NOT_GET_MESSAGE_CONTEXT_PASSWORD_REQUEST.
        if (MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership(getClass().getSimpleName()) == false) {
          Thread.sleep(100);
          if (MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership(getClass().getSimpleName()) == false) {
            // Text and code are set before throwing, so the WirelessClientException catch keeps
            // this specific text instead of its generic one.
            m_DisplayTextForFailedAttempt = "Please try again to request password! Error trying to send password request message; "
                + "could not get control of MessageContext.";
            m_Response = PasswordTaskResponse.COULD_NOT_GET_MESSAGE_CONTEXT_PASSWORD_REQUEST;
            throw new WirelessClientException(m_DisplayTextForFailedAttempt);
          }  // end: if
        }  // end: if
      }
      // send message
      if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
        m_RMLogger.log(this,"enqueing outbound password message", RMLogger.DEBUG_CAT_FLOW);
      // enqueue password request message
      if (MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(msg, false) == false) {
        // No display text is set here, so the catch below supplies the internal-error text, while
        // getFailureMessage() reports the queue failure from StringsText.
        m_Response = PasswordTaskResponse.COULD_NOT_QUEUE_PASSWORD_MESSAGE;
        throw new WirelessClientException("Unable to queue outbound message.");
      }  // end: if
      // wait until a response arrives, the TTL expires or the message is ACKed
      while (MainAnchorPoint.getAnchor().m_MsgCntxt.responseReceived() == false && 
          MainAnchorPoint.getAnchor().m_MsgCntxt.ttlExpired() == false &&
          MainAnchorPoint.getAnchor().m_MsgCntxt.validACK(msgTag) == false) {
        // Polls every 250 ms with no limit of its own. The wait ends only through a response, a
        // matching ACK, or the context's TTL expiring.
        Thread.sleep(250);
      }
      // An ACK for this tag with no response is treated as an old gateway that sends no password
      // reply. The plain Exception thrown here goes to the general catch, and onFinished() then
      // opens the configuration pane.
      if (MainAnchorPoint.getAnchor().m_MsgCntxt.validACK(msgTag)) {
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
          m_RMLogger.log(this,"Connecting to old RMGate", RMLogger.DEBUG_CAT_INFO);
        m_Response = PasswordTaskResponse.RECEIVED_NO_PASSWORD_RESPONSE;
        throw new Exception("Connecting to old RMGate - do not need a password response");
      } else {
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
          m_RMLogger.log(this,"receiving password response or ttl expired.", RMLogger.DEBUG_CAT_FLOW);  
      } // end if
      // Checked after the ACK case, so a TTL expiry is acted on only when no matching ACK was
      // seen.
      if (MainAnchorPoint.getAnchor().m_MsgCntxt.ttlExpired()) {
        // When awaitingACK() returns true, the ACK-received wording is chosen; otherwise the
        // before-ACK wording is used.
        m_DisplayTextForFailedAttempt = (MainAnchorPoint.getAnchor().m_MsgCntxt.awaitingACK() ? 
            "ACK received, but TTL expired waiting for password response. Please try again." :
              "TTL expired for password request before ACK was recieved. Please try again.");
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
          m_RMLogger.log(this,"Password request timed-out: " + m_DisplayTextForFailedAttempt, RMLogger.DEBUG_CAT_WARN);
        // The TTL response code makes getFailureMessage() return the timeout text above, so
        // onFinished() takes the error branch.
        m_Response = PasswordTaskResponse.PASSWORD_RESPONSE_TTL_EXPIRED;
        throw new Exception("TTL Exception - Please revisit configuration settings.");
      } // end if

      // received password response, so release the message context
      MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
      if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
        m_RMLogger.log(this,"released ownership of password response message",RMLogger.DEBUG_CAT_FLOW);
    } catch (WirelessClientException rmmce) {
      // The exception is rethrown unchanged after release, so the caller sees the original
      // WirelessClientException.
      MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
      if (m_DisplayTextForFailedAttempt == null)
        m_DisplayTextForFailedAttempt = "Internal communication error; please try again.";
      if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
        m_RMLogger.log(this,"Caught WirelessClientException trying to send " + 
            "password request message: " + UsefulTools.getExceptionStackTrace(rmmce), RMLogger.DEBUG_CAT_WARN);
      throw rmmce;
    } catch (Exception e) {
      MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
      if (m_DisplayTextForFailedAttempt == null)
        m_DisplayTextForFailedAttempt = "General communication error; please try again.";
      if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
        m_RMLogger.log(this,"Caught Exception trying to send " + 
            "password request message: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_WARN);
      // Non-WirelessClientException failures are wrapped around the display text. For example, a
      // TTL expiry before the ACK becomes "Communication Failure\n[TTL expired for password
      // request before ACK was recieved. Please try again.]."
      throw new Exception("Communication Failure\n[" + m_DisplayTextForFailedAttempt + "].");
    }
  }  // end: execute

  // send TSR to server and wait for new time
  private void syncTimeWithServer() throws Exception {
    // Each failure of TimeSync.perform() records a response code and is rethrown, so execute()
    // stops before building the password request.
    try {
      new TimeSync().perform();
    } catch (WirelessClientException rmce) {
      // The code is chosen by matching substrings of the exception message against known TimeSync
      // texts; a message that matches none leaves m_Response unchanged.
      if (rmce.getMessage().contains("Unable to execute TimeSync - deviceId is null; configData has not been initialized.") == true)
        m_Response = PasswordTaskResponse.DEVICE_ID_NULL;
      else if (rmce.getMessage().contains("Please try again to login! Error trying to sync Time with server; could not get control of MessageContext. ") == true)
        m_Response = PasswordTaskResponse.COULD_NOT_GET_MESSAGE_CONTEXT_TSR;
      else if (rmce.getMessage().contains("Unable to queue outbound message.") == true)
        m_Response = PasswordTaskResponse.COULD_NOT_QUEUE_MESSAGE_TSR;
      else if (rmce.getMessage().contains("Unable to sync time with server; can not proceed to logon!") == true)
        m_Response = PasswordTaskResponse.RECEIVED_NO_TSR_RESPONSE;
      else if (rmce.getMessage().contains("Timesync response was null!") == true)
        m_Response = PasswordTaskResponse.RECEIVED_NULL_TSR;
      throw rmce;
    } catch (InterruptedException ie) {
      // This clause comes before the general Exception clause, so an interrupt gets its own code.
      m_Response = PasswordTaskResponse.INTERRUPTED_WAITING_TO_SEND_TSR;
      throw ie;
    } catch (Exception e) {
      m_Response = PasswordTaskResponse.COULD_NOT_SEND_TSR;
      throw e;
    }
  }  // end: syncTimeWithServer

  /**
   * Returns error string if a failure occurred. <code>null</code>
   * if no failure was detected.
   */
  public String getFailureMessage() {
    // Null means success. onFinished() takes its error branches only when this is non-null and an
    // exception was recorded.
    String reasonForFailure = null;
    switch (m_Response) {
      case ALL_OK:
        break;
      case INTERRUPTED_WAITING_TO_SEND_TSR:
        reasonForFailure = StringsText.threadInterrupted();
        break;
      case COULD_NOT_SEND_TSR:
        reasonForFailure = StringsText.timeSyncException();
        break;
      case RECEIVED_NO_TSR_RESPONSE:
        reasonForFailure = StringsText.timeSyncFailed();
        break;
      case RECEIVED_NULL_TSR:
        reasonForFailure = StringsText.timeSyncNull();
        break;
      case RECEIVED_NO_PASSWORD_RESPONSE:
        reasonForFailure = StringsText.passwordResponseNotReceived();
        break;
      case COULD_NOT_GET_MESSAGE_CONTEXT_TSR:
        reasonForFailure = StringsText.tsrContextFailure();
        break;
      case COULD_NOT_GET_MESSAGE_CONTEXT_PASSWORD_REQUEST:
        reasonForFailure = StringsText.passwordRequestContextFailure();
        break;
      case COULD_NOT_QUEUE_PASSWORD_MESSAGE:
        reasonForFailure = StringsText.passwordRequestQueueFailure();
        break;
      case COULD_NOT_QUEUE_MESSAGE_TSR:
        reasonForFailure = StringsText.tsrQueueFailure();
        break;
      case PASSWORD_RESPONSE_TTL_EXPIRED:
        // The only case that uses text built during execute(), so the user learns whether the ACK
        // came before the TTL ran out.
        reasonForFailure = m_DisplayTextForFailedAttempt;
        break;
      default:
        reasonForFailure = StringsText.unknown();
        break;
    }
    return reasonForFailure;
  }  // end: getFailureMessage

  /**
   * Provides sub-classes a way to receive control after <code>execute</code>
   * returns.
   * 
   */
  public void onFinished() {
    // The progress dialog is dismissed before any pane or dialog is shown.
    dismissProgressDialog();
    // If either the exception or the failure message is missing, success is judged instead by
    // whether the password file exists.
    if ((getException() != null) && (getFailureMessage() != null)) {
      if (m_Response == PasswordTaskResponse.DEVICE_ID_NULL) {
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
          m_RMLogger.log(this,"ConfigData not present", RMLogger.DEBUG_CAT_FLOW);
        // Background runs skip all UI here; the branch only logs.
        if (MainAnchorPoint.getAnchor().isBackgroundProcess() == false) {
          UIController.getInstance().showServerDialog();
        } // end if
      } else if (m_Response == PasswordTaskResponse.RECEIVED_NO_PASSWORD_RESPONSE) {
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
          m_RMLogger.log(this,"No Password Response - ACKed back", RMLogger.DEBUG_CAT_FLOW);
        if (MainAnchorPoint.getAnchor().isBackgroundProcess() == false) {
          ConfigPane configScreen = new ConfigPane();
          UIController.getInstance().show(configScreen);
        } // end if
      } else { // all other errors
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
          m_RMLogger.log(this,"Other Password Error", RMLogger.DEBUG_CAT_FLOW);
        if (MainAnchorPoint.getAnchor().isBackgroundProcess() == false) {
          getException().printStackTrace();
          UIController.getInstance().showServerDialog();
          UIController.getInstance().showDialog("Task Error", getFailureMessage());
        } // end if
      }
    } else {
      // On this path, success depends on the file at getExternalSerialPSW() existing, not on
      // m_Response; a missing file leads to the encryption hint.
      File file = new File(MainAnchorPoint.getExternalSerialPSW());
      if (file.exists()) {
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
          m_RMLogger.log(this,"Received Password Response", RMLogger.DEBUG_CAT_FLOW);
        if (MainAnchorPoint.getAnchor().isBackgroundProcess() == false) {
          UIController.getInstance().showPasswordDialog();
        } // end if
      } else {
        if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
          m_RMLogger.log(this,"File was not created", RMLogger.DEBUG_CAT_FLOW);
        if (MainAnchorPoint.getAnchor().isBackgroundProcess() == false) {
          UIController.getInstance().showServerDialog();
          UIController.getInstance().showDialog("Task Error", "Check if encryption is properly configured");
        } // end if
      } // end if
    } // end if
  }  // end: onFinished
}  // end: class PasswordTask
