package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;

/**
 * RMGate command DO class to hold the properties for every command
 *
 */
public class CommandDO {
    static final public int     PCTL_CMDFLG_CONSEC_RESP                 = 0x0001;
    static final public int     PCTL_CMDFLG_INC_RESP                    = 0x0002;
    /**
     * Values for m_CmdProtocol. MKC is the default when the command string has no protocol field.
     */
    static final public int     PCTL_PROTOCOL_TYPE_MKC                  = 0x0001;
    static final public int     PCTL_PROTOCOL_TYPE_CUBIC                = 0x0002;

    // attribute masks for the command flags
    static final public int     LCL_CMD_FLAG_RETRY                      = 0x0001;
    /**
     * These masks are tested against m_Flags, the flags passed to the constructor. The NOTIFY
     * masks share the values 0x0010 and 0x0020 with the CMP masks below; they are told apart only
     * by which field each one is tested against.
     */
    static public int           PCTL_CMDFLG_DO_CMD_ON_ENTRY             = 0x0001;
    static private int          PCTL_CMDFLG_DO_CMD_ON_EXIT              = 0x0002;
    static private int          PCTL_CMDFLG_SEND_NO_CMD_RESPONSE        = 0x0004;
    static private int          PCTL_CMDFLG_NOTIFY_SERVER_ON_ENTRY      = 0x0010;
    static private int          PCTL_CMDFLG_NOTIFY_SERVER_ON_EXIT       = 0x0020;
    /**
     * The CMP masks are tested against m_CmdFlags, the hexadecimal flags field of the command
     * string, not against m_Flags.
     */
    static final public int     PCTL_CMDFLG_CMP_COMMAND                 = 0x0010;
    static final public int     PCTL_CMDFLG_CMP_SUCC_COMMAND            = 0x0020;

    // the different kinds of commands
    static public int           PCTL_CMDKND_J1708                       = 1;
    static public int           PCTL_CMDKND_RS232                       = 2;
    static public int           PCTL_CMDKND_CLASS                       = 3;

    // Actual command kind
    private int                 m_CmdKind;
    // Actual command string
    private String              m_CmdString;
    // Command response pattern, if applicable
    private String              m_CmdRespPattern;

    private int                 m_CmdClassDesignator;
    private int                 m_CmdClassInstanceID;
    private int                 m_CmdClassOpCode;
    private String              m_CmdClassOpArgs;

    // Command response waiting time
    private long                m_CmdRespWaitTime;
    // Number of retries
    private int                 m_CmdNumRetries;
    // Port identifier
    private String              m_CmdPortIdentifier;
    // Message flags
    private int                 m_CmdFlags;
    // Command flags
    private int                 m_Flags;
    // Command entry angle
    private String              m_CmdEntryAngle;
    // Command exit angle
    private String              m_CmdExitAngle;
    // Command target
    private String              m_TargetName;
    // Command number
    private int                 m_CmdNum;

    /**
     * The constants below define the array positions of the "fields" that are
     * retrieved when parsing a tab delimited command string
     */
    private final int           PCTL_CMDSTR_ACTUAL_CMD                  = 0;

    /**
     * Fields after field 0 are optional. A string may stop after any of them, or leave one empty
     * to keep its default.
     */
    private final int           PCTL_CMDSTR_RESP_PATTERN                = 1;

    private final int           PCTL_CMDSTR_RETRY_WAIT                  = 2;

    private final int           PCTL_CMDSTR_RETRY_COUNT                 = 3;

    private final int           PCTL_CMDSTR_ZUBFIELD_PORTIDENTIFIER     = 4;

    private final int           PCTL_CMDSTR_CMD_PROTOCOL                = 5;

    private final int           PCTL_CMDSTR_FLAGS                       = 6;

    private final int           PCTL_CMDSTR_TIMEWAIT_B4_EXECUTE         = 7;

    // Time when the command was sent
    private long                m_TimeCmdSent;

    private GPSInfo             m_GPSInfo;

    // Number of attempts made for this command
    private int                 m_retryCount;

    /**
     * Field order for class-kind command strings: designator, instance ID, opcode, then operation
     * arguments.
     */
    private final int           PCTL_CMD_STR_DESIGNATOR_INDEX           = 0;

    private final int           PCTL_CMD_STR_INSTANCEID_INDEX           = 1;

    private final int           PCTL_CMD_STR_OPCODE_INDEX               = 2;

    private final int           PCTL_CMD_STR_OPARGS_INDEX               = 3;

    // Whether the first response of a repeating type was received
    private boolean             m_bFirstRespForConsTypeReceieved        = false;

    /**
     * Holds local bits such as LCL_CMD_FLAG_RETRY. Within this class, setCmdAsRetryJ17 is the only
     * method that sets bits, and nothing clears them.
     */
    private long                m_LocalTargetCmdFlags;

    // Whether the command is marked as part of a group
    public boolean              m_MarkedAsPartOfGroup                   = false;
    private CommandDO[]         m_GroupedCommands;

    // Protocol MKC or CUBIC
    private int                 m_CmdProtocol                           = PCTL_PROTOCOL_TYPE_MKC;

    /**
     * Stays 0 unless the command string supplies field 7.
     */
    private long                m_CmdWaitB4Execute;

    // The flag that triggered the command execution
    private int                 m_flagTriggered;

    // The command was successfully responded
    private boolean             m_CmdSuccess                            = false;

    /** 
     * Constructor for the command
     * 
     * @param flags - int containing the command flags
     * @param kind - int indicating the command kind
     * @param actualCmd - String containing the actual command
     * @param entryAngle - String containing the entry angle
     * @param exitAngle - String containing the exit angle
     * @param targetName - String containing the command target name
     * @param cmdNum - int containing the command #
     */
    public CommandDO(MainAnchorPoint anchor, int flags, int kind,
            String actualCmd, String entryAngle, String exitAngle,
            String targetName, int cmdNum) {
        // The kind is stored before parsing because it selects the parsing branch. Both values are
        // kept even if parsing fails.
        m_Flags = flags;
        m_CmdKind = kind;

        // For J1708 and RS232 commands the zubfields need to be extracted
        try {

            // Example for the J1708 and RS232 kinds: "CMD\tPAT\t500\t3\tCOM1\t2\t30\t100" yields
            // command CMD, pattern PAT, wait 500, 3 retries, port COM1, protocol 2 (CUBIC), flags
            // 0x30 and wait-before-execute 100.
            String[] sCmdString = StringHelpers.split(actualCmd, '\t', false);

            // If the split returns null, the raw string is kept as the command whatever the kind,
            // and every other field keeps its default.
            if (sCmdString != null) {

                // Each field is read only when it is present and non-empty. A missing field leaves
                // its default: 0, null, or the MKC protocol.
                if (m_CmdKind == PCTL_CMDKND_J1708 || m_CmdKind == PCTL_CMDKND_RS232) {

                    // See if the actual command is present in there
                    m_CmdString = sCmdString[PCTL_CMDSTR_ACTUAL_CMD];

                    // See if the responses pattern is present and needs to be executed
                    if (sCmdString.length > PCTL_CMDSTR_RESP_PATTERN) {
                        String sTmp = sCmdString[PCTL_CMDSTR_RESP_PATTERN];
                        if (sTmp != null && sTmp.length() > 0) {
                            m_CmdRespPattern = sTmp;
                        }
                    }

                    // See if an optional respWaitTime for the command is present
                    if (sCmdString.length > PCTL_CMDSTR_RETRY_WAIT) {
                        String sTmp = sCmdString[PCTL_CMDSTR_RETRY_WAIT];
                        if (sTmp != null && sTmp.length() > 0) {
                            // A non-numeric value throws here and is caught by the outer catch.
                            // Fields parsed before it keep their values, and every later field
                            // keeps its default.
                            m_CmdRespWaitTime = Long.parseLong(sTmp);
                        }
                    }

                    // See if an optional numRetries for the command is present
                    if (sCmdString.length > PCTL_CMDSTR_RETRY_COUNT) {
                        String sTmp = sCmdString[PCTL_CMDSTR_RETRY_COUNT];
                        if (sTmp != null && sTmp.length() > 0) {
                            m_CmdNumRetries = Integer.parseInt(sTmp);
                        }
                    }

                    // See if an optional portIdentifier for the command is
                    // present
                    if (sCmdString.length > PCTL_CMDSTR_ZUBFIELD_PORTIDENTIFIER) {
                        String sTmp = sCmdString[PCTL_CMDSTR_ZUBFIELD_PORTIDENTIFIER];
                        if (sTmp != null && sTmp.length() > 0) {
                            m_CmdPortIdentifier = sTmp;
                        }
                    }

                    // See if an optional cmdProtocol for the command is present
                    if (sCmdString.length > PCTL_CMDSTR_CMD_PROTOCOL) {
                        String sTmp = sCmdString[PCTL_CMDSTR_CMD_PROTOCOL];
                        if (sTmp != null && sTmp.length() > 0) {
                            // Any integer is accepted. A value other than 1 or 2 makes both
                            // isMKCJ17Command and isCUBICJ17Command return false.
                            m_CmdProtocol = Integer.parseInt(sTmp);
                        }
                    }

                    // See if an optional cmdFlags for the command is present
                    if (sCmdString.length > PCTL_CMDSTR_FLAGS) {
                        String sTmp = sCmdString[PCTL_CMDSTR_FLAGS];
                        if (sTmp != null && sTmp.length() > 0) {
                            // Parsed as hexadecimal: "30" becomes 0x30 (48), which sets both
                            // PCTL_CMDFLG_CMP_COMMAND and PCTL_CMDFLG_CMP_SUCC_COMMAND.
                            m_CmdFlags = Integer.parseInt(sTmp, 16);
                        }
                    }

                    // See if an optional timeWaitB4Execute for the command is
                    // present
                    if (sCmdString.length > PCTL_CMDSTR_TIMEWAIT_B4_EXECUTE) {
                        String sTmp = sCmdString[PCTL_CMDSTR_TIMEWAIT_B4_EXECUTE];
                        if (sTmp != null && sTmp.length() > 0) {
                            m_CmdWaitB4Execute = Long.parseLong(sTmp);
                        }
                    }
                }
                else if (m_CmdKind == PCTL_CMDKND_CLASS) {
                    // Just try to get the basic params out for logging.
                    try {
                        // Each class field is parsed in its own try block. A missing or
                        // non-numeric field leaves only that value at 0 and does not stop the
                        // fields after it.
                        m_CmdClassDesignator = Integer.parseInt(sCmdString[PCTL_CMD_STR_DESIGNATOR_INDEX]);
                    }
                    catch (Exception e) {
                        // Bad class fields are logged only when the logger flags include 8; the
                        // outer catch below logs regardless of the flags.
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
                            RMLogger.getInstance()
                                    .log(
                                            this,
                                            "*** Invalid PCTL_CMDKND_CLASS sent from rmgate, unable to extract 'classDesignator'.",
                                            RMLogger.DEBUG_CAT_ERROR);
                        }
                    }
                    try {
                        m_CmdClassInstanceID = Integer.parseInt(sCmdString[PCTL_CMD_STR_INSTANCEID_INDEX]);
                    }
                    catch (Exception e) {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) { 
                            RMLogger.getInstance()
                                    .log(
                                            this,
                                            "*** Invalid PCTL_CMDKND_CLASS sent from rmgate, unable to extract 'classInstanceID'.",
                                            RMLogger.DEBUG_CAT_ERROR);
                        }
                    }
                    try {
                        m_CmdClassOpCode = Integer.parseInt(sCmdString[PCTL_CMD_STR_OPCODE_INDEX]);
                    }
                    catch (Exception e) {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
                            RMLogger.getInstance()
                                    .log(
                                            this,
                                            "*** Invalid PCTL_CMDKND_CLASS sent from rmgate, unable to extract 'requestedOpCode'.",
                                            RMLogger.DEBUG_CAT_ERROR);
                        }
                    }
                    try {
                        // A missing operation-arguments field falls back to an empty string, while
                        // the integer class fields stay at 0.
                        m_CmdClassOpArgs = sCmdString[PCTL_CMD_STR_OPARGS_INDEX];
                    }
                    catch (Exception e) {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
                            RMLogger.getInstance()
                                    .log(
                                            this,
                                            "*** Invalid PCTL_CMDKND_CLASS sent from rmgate, unable to parse 'operationArgs'.",
                                            RMLogger.DEBUG_CAT_ERROR);
                        }
                        m_CmdClassOpArgs = ""; // No op args or error with them.
                    }

                    // Keep the complete string
                    m_CmdString = actualCmd;
                }
            }
            else {
                // If not then just assume to be a fresh clean run command
                m_CmdString = actualCmd;
            }
        }
        catch (Exception e) {
            // Something bad has just happened
            RMLogger.getInstance()
                    .log(
                            this,
                            "Unable to parse cmdString zubfields from target: "
                                    + targetName
                                    + " to extract the actual j17. response pattern, wait time and retry count."
                                    + UsefulTools.getExceptionStackTrace(e),
                            RMLogger.DEBUG_CAT_ERROR);
        }

        // Set after the try block, so these values are stored even when parsing the command string
        // failed.
        m_CmdEntryAngle = entryAngle;
        m_CmdExitAngle = exitAngle;
        m_TargetName = targetName;
        m_CmdNum = cmdNum;
    }

    /**
     * returns the command flags
     * @return int containing the command flags
     */
    public int getFlags() {
        return m_Flags;
    }

    /**
     * returns the command kind
     * @return int containing the command kind
     */
    public int getCmdKind() {
        return m_CmdKind;
    }

    /**
     * returns the command string
     * @return String containing the command string
     */
    public String getCmdString() {
        return m_CmdString;
    }

    /**
     * returns the entry angle
     * @return String containing the entry angle
     */
    public String getEntryAngle() {
        return m_CmdEntryAngle;
    }

    /**
     * returns the exit angle
     * @return String containing the exit angle
     */
    public String getExitAngle() {
        return m_CmdExitAngle;
    }

    /**
     * returns the command response pattern
     * @return String containing the command response pattern
     */
    public String getCmdRespPattern() {
        return m_CmdRespPattern;
    }

    /**
     * get the port
     * @return String containing the port identifier
     */
    public String getPort() {
        return m_CmdPortIdentifier;
    }

    /**
     * get the protocol
     * @return int containing the command protocol
     */
    public int getProtocol() {
        return m_CmdProtocol;
    }

    /**
     * determine if the command is MKC J17 command
     * @return true if the command is MKC J17 command
     */
    public boolean isMKCJ17Command() {
        // Compares against the parsed protocol field, or against the MKC default if that field was
        // absent or empty.
        return m_CmdProtocol == PCTL_PROTOCOL_TYPE_MKC;
    }

    /**
     * determine if the command is CUBIC J17 command
     * @return true if the command is CUBIC J17 command
     */
    public boolean isCUBICJ17Command() {
        return m_CmdProtocol == PCTL_PROTOCOL_TYPE_CUBIC;
    }

    /**
     * get the command flags
     * @return int containing the command flags
     */
    public int getCmdFlags() {
        return m_CmdFlags;
    }

    /**
     * set the flag indicating that the first message of a repeating type was received
     * @param status is a boolean indicating if the first of a repeating type was received
     */
    public void setFirstMsgOfRepeatingTypeReceived(boolean status) {
        m_bFirstRespForConsTypeReceieved = status;
    }

    /**
     * determine if the response is first for a repeating type
     * @return boolean indicating if the first of a repeating type was received
     */
    public boolean isFirstResponseForRepeatingType() {
        return m_bFirstRespForConsTypeReceieved;
    }

    /**
     * get the time to wait before the command is executed
     * @return long containing the time to wait before the command is executed
     */
    public long getTimeWaitB4Execute() {
        return m_CmdWaitB4Execute;
    }

    /**
     * set the command response pattern
     * @param respPattern String containing the response pattern
     */
    public void setCmdRespPattern(String respPattern) {
        m_CmdRespPattern = respPattern;
    }

    /**
     * get the command target
     * @return the target
     */
    public String getTargetName() {
        return m_TargetName;
    }

    /**
     * get the command number
     * @return int containing the command number
     */
    public int getCmdNum() {
        return m_CmdNum;
    }

    /**
     * set the command number
     * @param num int containing the command number
     */
    public void setCmdNum(int num) {
        m_CmdNum = num;
    }

    /**
     * determine if the command is to be performed on entry
     * @return boolean indicating if the command is to be performed on entry
     */
    public boolean doCommandOnEntry() {
        return (m_Flags & PCTL_CMDFLG_DO_CMD_ON_ENTRY) == PCTL_CMDFLG_DO_CMD_ON_ENTRY;
    }

    /**
     * determine if the command is to be performed on exit
     * @return boolean indicating if the command is to be performed on exit
     */
    public boolean doCommandOnExit() {
        return (m_Flags & PCTL_CMDFLG_DO_CMD_ON_EXIT) == PCTL_CMDFLG_DO_CMD_ON_EXIT;
    }

    /**
     * determine if the server is to be notified on entry
     * @return boolean indicating if the server is to be notified on entry
     */
    public boolean doNotifyServerOnEntry() {
        return (m_Flags & PCTL_CMDFLG_NOTIFY_SERVER_ON_ENTRY) == PCTL_CMDFLG_NOTIFY_SERVER_ON_ENTRY;
    }

    /**
     * determine if the server is to be notified on exit
     * @return boolean indicating if the server is to be notified on exit
     */
    public boolean doNotifyServerOnExit() {
        return (m_Flags & PCTL_CMDFLG_NOTIFY_SERVER_ON_EXIT) == PCTL_CMDFLG_NOTIFY_SERVER_ON_EXIT;
    }

    /**
     * determine if no response is required
     * @return boolean indicating if no response is required
     */
    public boolean isNoResponseRequired() {
        return (m_Flags & PCTL_CMDFLG_SEND_NO_CMD_RESPONSE) == PCTL_CMDFLG_SEND_NO_CMD_RESPONSE;
    }

    /**
     * determine if we should not proceed to execute next command until all retries fail
     * @return boolean indicating if we should not proceed to execute next command until all retries fail
     */
    public boolean dontProceedToNextCmdUntilAllRetryFail() {
        // m_CmdFlags is 0 unless the command string supplied the flags field, so both CMP checks
        // are false by default.
        return (m_CmdFlags & PCTL_CMDFLG_CMP_COMMAND) != 0;
    }

    /**
     * determine if we should not proceed to execute next command until we have received
     * a successful response to the current command
     * @return boolean indicating if we should not proceed to execute next command until we have received
     * a successful response to the current command
     */
    public boolean dontProceedToNextCmdUntilSuccesfulResponse() {
        return (m_CmdFlags & PCTL_CMDFLG_CMP_SUCC_COMMAND) != 0;
    }

    /**
     * set the flag indicating that no response is required
     */
    public void setNoResponseRequired() {
        // Sets the bit in m_Flags, so isNoResponseRequired returns true from then on. No method
        // clears it.
        m_Flags |= PCTL_CMDFLG_SEND_NO_CMD_RESPONSE;
    }

    /**
     * generate a string representation of this class
     * @return String containing a string representation of this class
     */
    public String toString() {
        // Class fields are printed only for the class kind, and the CMP checks only for J1708.
        // m_Flags and m_CmdFlags are printed in decimal here.
        StringBuffer sb = new StringBuffer();
        sb.append("CmdFlags: ");
        sb.append(m_Flags);
        sb.append(" CmdKind: ");
        sb.append(m_CmdKind);
        sb.append(" CmdString: ");
        sb.append(m_CmdString);
        if (m_CmdKind == PCTL_CMDKND_CLASS) {
            sb.append(" CmdClassDesignator: ");
            sb.append(m_CmdClassDesignator);
            sb.append(" CmdClassInstanceID: ");
            sb.append(m_CmdClassInstanceID);
            sb.append(" CmdClassOpCode: ");
            sb.append(m_CmdClassOpCode);
            sb.append(" CmdClassOpArgs: ");
            sb.append(m_CmdClassOpArgs);
        }
        sb.append(" EntryAngle: ");
        sb.append(m_CmdEntryAngle);
        sb.append(" ExitAngle: ");
        sb.append(m_CmdExitAngle);
        sb.append(" RespPattern: ");
        sb.append(m_CmdRespPattern);
        sb.append(" TargetName: ");
        sb.append(m_TargetName);
        sb.append(" CmdNum: ");
        sb.append(m_CmdNum);
        sb.append(" CmdResponseTime: ");
        sb.append(m_CmdRespWaitTime);
        sb.append(" CmdNumRetries: ");
        sb.append(m_CmdNumRetries);
        sb.append(" Port: ");
        sb.append(m_CmdPortIdentifier);
        sb.append(" Protocol: ");
        sb.append(m_CmdProtocol);
        sb.append(" Flags: ");
        sb.append(m_CmdFlags);
        sb.append(" WaitB4Exec: ");

        sb.append(m_CmdWaitB4Execute);

        if (m_CmdKind == PCTL_CMDKND_J1708) {
            sb.append(" PCTL_CMDFLG_CMP_COMMAND: ");
            sb.append(dontProceedToNextCmdUntilAllRetryFail());
            sb.append(" PCTL_CMDFLG_CMP_SUCC_COMMAND: ");
            sb.append(dontProceedToNextCmdUntilSuccesfulResponse());
        }

        return sb.toString();
    }

    /**
     * generate Z-String representation of this class
     * @return String containing Z-String representation of this class
     */
    public String zString() {
        // A shorter form than toString that prints m_CmdFlags in hexadecimal. For example, 48
        // prints as "30", matching the field as it appears in the command string.
        StringBuffer sb = new StringBuffer();
        sb.append("CmdString: ");
        sb.append(m_CmdString);
        sb.append(" RespPattern: ");
        sb.append(m_CmdRespPattern);
        sb.append(" TargetName: ");
        sb.append(m_TargetName);

        if (m_CmdKind == PCTL_CMDKND_J1708) {
            sb.append(" PCTL_CMDFLG_CMP_COMMAND: ");
            sb.append(dontProceedToNextCmdUntilAllRetryFail());
            sb.append(" PCTL_CMDFLG_CMP_SUCC_COMMAND: ");
            sb.append(dontProceedToNextCmdUntilSuccesfulResponse());
        }

        try
        {
            sb.append(" Flags: ");
            sb.append(Integer.toHexString(m_CmdFlags));
        }
        catch( Exception e )
        {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
                 RMLogger.getInstance().log(this, "Error printing cmd flags: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
              }
        }
        
        return sb.toString();
    }

    /**
     * get the time the command was sent
     * @return long containing the time the command was sent
     */
    public long getTimeCmdSent() {
        return m_TimeCmdSent;
    }

    /**
     * set the time the command was sent
     * @param timeCmdSent long containing the time the command was sent
     */
    public void setTimeCmdSent(long timeCmdSent) {
        m_TimeCmdSent = timeCmdSent;
    }

    /**
     * get the amount of time to wait for a response to this command
     * @return long containing the amount of time to wait for a response to this command
     */
    public long getRespWaitTime() {
        return m_CmdRespWaitTime;
    }

    /**
     * set the amount of time to wait for a response to this command
     * @param respWaitTime long containing the amount of time to wait for a response to this command
     */
    public void setRespWaitTime(long respWaitTime) {
        m_CmdRespWaitTime = respWaitTime;
    }

    /**
     * get the number of times to retry this command
     * @return int containing the number of times to retry this command
     */
    public int getNumRetries() {
        return m_CmdNumRetries;
    }

    /**
     * set the number of times to retry this command
     * @param numRetries int containing the number of times to retry this command
     */
    public void setNumRetries(int numRetries) {
        m_CmdNumRetries = numRetries;
    }

    /**
     * set the number of retry attempts
     * @param retryCount int containing the number of retry attempts
     */
    public void setRetryCount(int retryCount) {
        // Counts the attempts made so far. This is separate from m_CmdNumRetries, the allowed
        // number parsed from the command string.
        m_retryCount = retryCount;
    }

    /**
     * get the number of retry attempts
     * @return int containing the number of retry attempts
     */
    public int getRetryCount() {
        return m_retryCount;
    }

    /**
     * set the GPSInfo class for this command
     * @param oGPSInfo GPSInfo class for this command
     */
    public void setGPSInfo(GPSInfo oGPSInfo) {
        m_GPSInfo = oGPSInfo;
    }

    /**
     * get the GPSInfo class for this command
     * @return the GPSInfo class for this command
     */
    public GPSInfo getGPSInfo() {
        return m_GPSInfo;
    }

    /**
     * get the LocalTargetCmdFlags value for this command
     * LCL_CMD_FLAG_RETRY indicates the command should be resent
     * @return  long containing the LocalTargetCmdFlags value for this command
     */
    public long getLocalTargetCmdFlags() {
        return m_LocalTargetCmdFlags;
    }

    /**
     * set the LocalTargetCmdFlags value to indicate that the command
     * should be resent
     */
    public void setCmdAsRetryJ17() {
        // Only ORs in the retry bit. Other bits in m_LocalTargetCmdFlags are left unchanged.
        m_LocalTargetCmdFlags |= LCL_CMD_FLAG_RETRY;
    }

    /**
     * set the flag that triggered the command execution
     * @param flag int containing the flag that triggered the command execution
     */
    public void setCommandFlagThatTriggeredExecution(int flag) {
        m_flagTriggered = flag;
    }

    /**
     * get the command flag that triggered the command execution
     * @return int containing the command flag that triggered the command execution
     */
    public int getCommandFlagThatTriggeredExecution() {
        return m_flagTriggered;
    }

    /**
     * get the command class designator
     * @return int containing the command class designator
     */
    public int getCmdClassDesignator() {
        return m_CmdClassDesignator;
    }

    /**
     * get the command class instance ID
     * @return int containing the command class instance ID
     */
    public int getCmdClassInstanceID() {
        return m_CmdClassInstanceID;
    }

    /**
     * get the command operation code
     * @return int containing the command operation code
     */
    public int getCmdClassOpCode() {
        return m_CmdClassOpCode;
    }

    /**
     * get the command operation arguments
     * @return String containing the command operation arguments
     */
    public String getCmdClassOpArgs() {
        return m_CmdClassOpArgs;
    }

    /**
     * determine if the command was executed successfully
     * @return boolean indicating if the command was executed successfully
     */
    public boolean isCmdSuccess() {
        return m_CmdSuccess;
    }

    /**
     * set the command as successfully executed or not
     * @param cmdSuccess boolean indicating if the command was executed successfully
     */
    public void setCmdSuccess(boolean cmdSuccess) {
        m_CmdSuccess = cmdSuccess;
    }

    /**
     * determine if the command is part of a group
     * @return boolean indicating if the command is part of a group
     */
    public boolean isMarkedAsPartOfGroup() {
        return m_MarkedAsPartOfGroup;
    }

    /**
     * set the command as part of a group or not
     * @param markedAsPartOfGroup boolean indicating if the command is part of a group
     */
    public void setMarkedAsPartOfGroup(boolean markedAsPartOfGroup) {
        m_MarkedAsPartOfGroup = markedAsPartOfGroup;
    }

    /**
     * get the group of commands
     * @return CommandDO[] containing the group of commands
     */
    public CommandDO[] getGroupedCommands() {
        // Returns the stored array itself, not a copy. It is null until setGroupedCommands is
        // called.
        return this.m_GroupedCommands;
    }

    /**
     * set the group of commands
     * @param groupedCommands CommandDO[] containing the group of commands
     */
    public void setGroupedCommands(CommandDO[] groupedCommands) {
        this.m_GroupedCommands = groupedCommands;
    }

}
