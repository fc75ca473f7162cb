/*
 * Parses one downloaded target record, whose fields are separated by the \6 character, into raw
 * string fields, a hexadecimal flag word and an array of CommandDO. The commands are built from
 * parallel \7-separated sub-lists held inside five of those fields. The constructor does all the
 * parsing. It fills the fields by message index, then builds each command with the shared anchor
 * point, the target name and a 1-based position. Afterwards, holders of the object track a
 * detection count, a distance and a bitmask of TARGET_STATUS_* values through setters and the is*
 * tests. Setters change stored values but never re-run command parsing.
 */
package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

/**
 * Only the constructor fills this object from a message; m_MUWID, m_MUWKey and the status bits are
 * not in the message and start at Java's default of 0.
 */
public class TargetDO {
    /**
     * The event codes 101..103 are in a different range from the action codes 1..7 below, so the
     * two sets cannot collide if compared against the same value.
     */
    public static int PCTL_ACTION_EVENT__ENTERED_TARGET      = 101;
    public static int PCTL_ACTION_EVENT__EXITED_TARGET       = 102;
    public static int PCTL_ACTION_EVENT__ONGOING_TARGET_ACTIVITY = 103;
    /**
     * The constructor keeps the action field as raw text in m_Action, so comparing it with these
     * int codes needs a parse first.
     */
    public static final int PCTL_ACTION_EXECUTE      = 1;
    public static final int PCTL_ACTION_REGISTER     = 2;
    public final static int PCTL_ACTION_TEST_FIRE    = 3;
    public final static int PCTL_ACTION_REMOVE_ONE   = 4;
    public final static int PCTL_ACTION_REMOVE_ALL   = 5;
    public final static int PCTL_ACTION_QUERY_ONE    = 6;
    public final static int PCTL_ACTION_QUERY_ALL    = 7;

    public static final int PCTL_FIRENUM_SHIFT = 12; //shift it right 12 bits to get just firenum
    /**
     * The shift must equal the position of the mask's lowest set bit, which is 12 for 0xF000.
     * Changing one without the other makes getNumFire return a scaled or cut-off count.
     */
    public static final int PCTL_FLAG_FIRENUM_MASK = 0xF000;

    /**
     * Every status value except UNTOUCHED is a distinct power of two, so they combine as bits in
     * m_TargetStatus. UNTOUCHED (0) means no bit is set rather than being a bit of its own, so it
     * has to be tested with ==, as isUntouched does.
     */
    public static final int TARGET_STATUS_UNTOUCHED     = 0;
    public static final int TARGET_STATUS_ENTERED       = 1;
    public static final int TARGET_STATUS_EXITED        = 2;
    public static final int TARGET_STATUS_REALLY_ENTERED= 4;
    public static final int TARGET_STATUS_REALLY_EXITED = 8;
    public static final int TARGET_STATUS_ALREADY_FIRED = 16;

    //positions in each line
    private final static int MSGSECT_PERICTL_MINNUMFIELDS            = 14;
    /**
     * The indices run 0..13, which is why the minimum count is 14. The angle fields are out of
     * sequence, entry at 8 and exit at 12, so the message order differs from the order of the
     * field declarations below.
     */
    private final static int MSGSECT_PERICTL_FIELDNUM_ACTION         = 0; // PCTL_ACTION_??? value, 1 digit.
    private final static int MSGSECT_PERICTL_FIELDNUM_NAME           = 1; //unique name for mod/del of previous, also echoed back in resulting inbound messages.
    private final static int MSGSECT_PERICTL_FIELDNUM_CMD_FLGS       = 2;
    private final static int MSGSECT_PERICTL_FIELDNUM_CMD_KIND       = 3; //PCTL_CMDKND_??? value, 1 digit.
    private final static int MSGSECT_PERICTL_FIELDNUM_CMD_STR        = 4; //content depends on PCTL_CMDKND_???
    private final static int MSGSECT_PERICTL_FIELDNUM_LATITUDE       = 5; //decimal degree, +|-dd.fffff (up to 9 chars), else empty
    private final static int MSGSECT_PERICTL_FIELDNUM_LONGITUDE      = 6; //decimal degree, +|-dd.fffff (up to 10 chars), else empty
    private final static int MSGSECT_PERICTL_FIELDNUM_RADIUS         = 7; //yards, else empty
    private final static int MSGSECT_PERICTL_FIELDNUM_CMD_ANG_ENTRY  = 8; //entry angle 0..359 degrees directon of travel when breaking radius, else empty.
    private final static int MSGSECT_PERICTL_FIELDNUM_EFF_TIME       = 9;  //deviceTimeString, when becomes effective, or empty for 'always has been' (genesis).
    private final static int MSGSECT_PERICTL_FIELDNUM_EXP_TIME       = 10; //deviceTimeString, when expires, or empty for 'always will be' (armageddon).
    private final static int MSGSECT_PERICTL_FIELDNUM_WHEN_ACTIVE    = 11; //limit what days/hours it's active, syntax TBD; empty means 'always'.
    private final static int MSGSECT_PERICTL_FIELDNUM_CMD_ANG_EXIT   = 12; //exit angle 0..359 degrees directon of travel when breaking radius, else empty.
    private final static int MSGSECT_PERICTL_FIELDNUM_FLAGS    		 = 13;

    
    
    /**
     * Each holds the text of one message field exactly as split, empty strings included; the
     * trailing number is that field's message index.
     */
    private String m_Action;//0
    private String m_Name; //1
    private String m_CmdFlags; //2
    private String m_CmdKind; //3
    private String m_CmdString; //4
    private String m_LAT; //5
    private String m_LON; //6
    private String m_Radius; //7
    private String m_EffectiveTime; //9
    private String m_ExpirationTime; //10
    private String m_WhenActive; //11
    private String m_CmdEntryAngle; //8
    private String m_CmdExitAngle; //12
    /**
     * Parsed from field 13 as hexadecimal; it stays 0 when the record is rejected or that field
     * does not parse.
     */
    private int    m_CompleteTargetFlags; //13
    /**
     * Stays null when the record is too short or the sub-list counts disagree; individual slots
     * can be null when only that command failed to build.
     */
    private CommandDO[]  m_Commands; //parsed out of CmdFlags, CmdKind and CmdString
    private MainAnchorPoint m_AnchorPt; //passed on to each command

    /**
     * Starts at 0 and only incrementDectionCount changes it; no method here resets it.
     */
    private int m_numDetected = 0;
    /**
     * Until setDistFromDriver is called, this reads as Double.MAX_VALUE, the largest finite
     * double. Being a boxed Double, it can also be set to null.
     */
    private Double m_distFromDriver = Double.MAX_VALUE;

    private int m_MUWID;
    private int m_MUWKey;
    /**
     * Bitwise OR of TARGET_STATUS_* values; 0 means UNTOUCHED.
     */
    private int m_TargetStatus; //TARGET_STATUS_* bits

    //in ctor, we just parse the message and place the fields in our fields.
    public TargetDO(String wholeMsg, MainAnchorPoint anchorPt){
        // Stored first so that every CommandDO, including the one built by the single-command
        // fallback, receives the same anchor point.
        m_AnchorPt = anchorPt;
        // Top-level fields are split on \6, while the per-command sub-lists inside fields use \7,
        // so the two separators don't interfere.
        String[] piecesArr = StringHelpers.split(wholeMsg, '\6', false);
        // The count must be at least 14; 13 fields are rejected, while extra trailing fields are
        // ignored. On rejection every field stays null, m_Commands is null, the flags
        // are 0 and getNumFire returns 0.
        if ( piecesArr.length < MSGSECT_PERICTL_MINNUMFIELDS){
            RMLogger.getInstance().w(this, "Invalid Target downloaded with number of fields: " + piecesArr.length + " instead of: " + MSGSECT_PERICTL_MINNUMFIELDS);
            return;
        }

        //go through fields one at a time
        try {
            m_Action = piecesArr[MSGSECT_PERICTL_FIELDNUM_ACTION];
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_ACTION =  " + MSGSECT_PERICTL_FIELDNUM_ACTION + ";" + " --> " + " PCTL_ACTION_??? value, 1 digit.; not included . ");
        }
        try {
            m_Name = piecesArr[MSGSECT_PERICTL_FIELDNUM_NAME];
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_NAME =  " + MSGSECT_PERICTL_FIELDNUM_NAME + ";" + " --> " + "unique name for mod/del of previous, also echoed back in resulting inbound messages. ");
        }
        // After the count check, indices 0..13 always exist, so an exception in these blocks can
        // only come from the debug logging that follows each read. The assignment runs first, so
        // the field keeps its value even then.
        try {
            m_CmdFlags = piecesArr[MSGSECT_PERICTL_FIELDNUM_CMD_FLGS];
            // Detail is logged only when the DEBUG_CAT_DEV_ONLY bit is set in the logger's flags;
            // otherwise these blocks only assign.
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this, m_Name+" m_CmdFlags: " + m_CmdFlags + " m_CmdFlags.length: " + m_CmdFlags.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_NAME =  " + MSGSECT_PERICTL_FIELDNUM_CMD_FLGS + ";" + " --> " + "unique name for mod/del of previous, also echoed back in resulting inbound messages. ");
        }
        try {
            m_CmdKind = piecesArr[MSGSECT_PERICTL_FIELDNUM_CMD_KIND];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  m_Name+" m_CmdKind: " + m_CmdKind + " m_CmdKind.length: " + m_CmdKind.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_CMDKIND =  " + MSGSECT_PERICTL_FIELDNUM_CMD_KIND + ";" + " --> " + "PCTL_CMDKND_??? value, 1 digit.. ");
        }
        try {
            m_CmdString = piecesArr[MSGSECT_PERICTL_FIELDNUM_CMD_STR];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  m_Name+" m_CmdString: " + m_CmdString + " m_CmdString.length: " + m_CmdString.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_CMDSTR =  " + MSGSECT_PERICTL_FIELDNUM_CMD_STR + ";" + " --> " + "content depends on PCTL_CMDKND_???; not included ");
        }

        // The angles are read before the location fields, out of index order; this is harmless
        // because each read uses a fixed index and none depends on another, apart from m_Name in
        // the log text.
        try {
            m_CmdEntryAngle = piecesArr[MSGSECT_PERICTL_FIELDNUM_CMD_ANG_ENTRY];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  m_Name+" m_CmdEntryAngle: " + m_CmdEntryAngle + " m_CmdEntryAngle.length: " + m_CmdEntryAngle.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "// entry angle 0..359 degrees 'directon of travel when breaking radius', else empty.");
        }

        try {
            m_CmdExitAngle = piecesArr[MSGSECT_PERICTL_FIELDNUM_CMD_ANG_EXIT];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  m_Name+" m_CmdExitAngle: " + m_CmdExitAngle + " m_CmdExitAngle.length: " + m_CmdExitAngle.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "// exit angle 0..359 degrees 'directon of travel when breaking radius', else empty.");
        }

        try {
            m_LAT = piecesArr[MSGSECT_PERICTL_FIELDNUM_LATITUDE];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  m_Name+" m_LAT: " + m_LAT + " m_LAT.length: " + m_LAT.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_LATITUDE    =  " + MSGSECT_PERICTL_FIELDNUM_LATITUDE + "; " + " --> " + "decimal degree, +|-dd.fffff (up to 9 chars), else empty; not included ");
        }
        try {
            m_LON = piecesArr[MSGSECT_PERICTL_FIELDNUM_LONGITUDE];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  m_Name+" m_LON: " + m_LON + " m_LON.length: " + m_LON.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_LONGITUDE    =  " + MSGSECT_PERICTL_FIELDNUM_LONGITUDE + ";" + " --> " + "decimal degree, +|-dd.fffff (up to 10 chars), else empty; not included ");
        }
        try {
            m_Radius = piecesArr[MSGSECT_PERICTL_FIELDNUM_RADIUS];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  m_Name+" m_Radius: " + m_Radius + " m_Radius.length: " + m_Radius.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_RADIUS    =  " + MSGSECT_PERICTL_FIELDNUM_RADIUS + ";" + " -->" + "yards, else empty; not included");
        }
        try {
            m_EffectiveTime = piecesArr[MSGSECT_PERICTL_FIELDNUM_EFF_TIME];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  m_Name+" m_EffectiveTime: " + m_EffectiveTime + " m_EffectiveTime.length: " + m_EffectiveTime.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_ANGLE    =  " + MSGSECT_PERICTL_FIELDNUM_EFF_TIME + ";  " + "--> " + "deviceTimeString, when becomes effective, or empty for 'always has been' (genesis). ");
        }
        try {
            m_ExpirationTime = piecesArr[MSGSECT_PERICTL_FIELDNUM_EXP_TIME];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  m_Name+" m_ExpirationTime: " + m_ExpirationTime + " m_ExpirationTime.length: " + m_ExpirationTime.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_EXP_TIME    =  " + MSGSECT_PERICTL_FIELDNUM_EXP_TIME + ";  " + "--> " +"deviceTimeString, when expires, or empty for 'always will be' (armageddon).");
        }
        try {
            m_WhenActive = piecesArr[MSGSECT_PERICTL_FIELDNUM_WHEN_ACTIVE];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  m_Name+" m_WhenActive: " + m_WhenActive + " m_WhenActive.length: " + m_WhenActive.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        }catch (Exception e){
            RMLogger.getInstance().w(this, "Exception in parsing TargetDO message; field MSGSECT_PERICTL_FIELDNUM_WHEN_ACTIVE    =  " + MSGSECT_PERICTL_FIELDNUM_WHEN_ACTIVE + ";  " + "--> " + "limit what days/hours it's active, syntax TBD; empty means 'always'.");
        }
        
        try {
            // With radix 16, "2A05" gives 0x2A05 = 10757, and getNumFire then yields 2. Text above
            // 7FFFFFFF, such as "F000FFFF", overflows int and throws, which leaves the flags at 0.
            m_CompleteTargetFlags = Integer.parseInt(piecesArr[MSGSECT_PERICTL_FIELDNUM_FLAGS], 16); //they are in hex!!
            // Logged in hex to match the wire form; this call is skipped when parsing throws.
            RMLogger.getInstance().f(this, m_Name + " TargetFlags: " + Integer.toHexString(m_CompleteTargetFlags));
        }catch (Exception e){
            //unparsable flags are left at 0
        }

        //determine how many command we are parsing
        try {
            // Flags and kinds are split without padding. Each must produce the same number of
            // pieces as the other three sub-lists for the multi-command path to run.
            String[] CmdFlagFieldsStringArr = StringHelpers.split(m_CmdFlags, '\7', false);
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this, m_Name+" flagSF.length: " + CmdFlagFieldsStringArr.length, RMLogger.DEBUG_CAT_DEV_ONLY);
            }
            String[] cmdKindSF = StringHelpers.split(m_CmdKind, '\7', false);
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this, m_Name+" cmdKindSF.length: : " + cmdKindSF.length, RMLogger.DEBUG_CAT_DEV_ONLY);
            }
            // The command string and both angle fields get one space added on each side before
            // splitting. Those spaces land in the first and last pieces, and trim() strips them
            // again when the pieces are handed to CommandDO.
            String[] cmdStringSF = StringHelpers.split(" " + m_CmdString + " ", '\7', false);
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this, m_Name+" cmdStringSF.length: : " + cmdStringSF.length, RMLogger.DEBUG_CAT_DEV_ONLY);
            }

            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this, m_Name+" m_CmdEntryAngle:" +  m_CmdEntryAngle + "m_CmdEntryAngle.length: " + m_CmdEntryAngle.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
            String[] cmdEntryAngleSF = StringHelpers.split(" " + m_CmdEntryAngle + " ", '\7', false);
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this, m_Name+" cmdEntryAngleSF: : " + cmdEntryAngleSF.length, RMLogger.DEBUG_CAT_DEV_ONLY);
            }

            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this, m_Name+" m_CmdExitAngle:" +  m_CmdExitAngle + "m_CmdExitAngle.length: " + m_CmdExitAngle.length(), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
            String[] cmdExitAngleSF = StringHelpers.split(" " + m_CmdExitAngle + " ", '\7', false);
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this, m_Name+" cmdExitAngleSF: : " + cmdExitAngleSF.length, RMLogger.DEBUG_CAT_DEV_ONLY);
            }

            // Example: flags "1\72" and kinds "3\74" split into 2 pieces each, but a command
            // string with no \7 gives 1. The check then fails, the error is logged and m_Commands
            // stays null; the single-command fallback is not tried on this path.
            if (!(CmdFlagFieldsStringArr.length == cmdKindSF.length && CmdFlagFieldsStringArr.length == cmdStringSF.length
                    && CmdFlagFieldsStringArr.length == cmdEntryAngleSF.length && CmdFlagFieldsStringArr.length == cmdExitAngleSF.length)){
                RMLogger.getInstance().e(this, "Improperly formatted command(s) with Target '" + m_Name + "' were sent down; flags, " +
                        "cmdKind and cmdStrings, cmdEntryAngle, cmdExitAngles' length don't match, therefore, can't construct commands");
                return;
            }
            //all five sub-field arrays have the same number of elements here
            m_Commands = new CommandDO[CmdFlagFieldsStringArr.length];
            // Index i takes the i-th piece of every sub-list. Flags and kind are parsed as decimal
            // here, unlike the hex target flags. A failure leaves only its own slot null and the
            // loop continues, so later commands keep their 1-based numbers.
            for (int cmdCtr=0;cmdCtr<CmdFlagFieldsStringArr.length;cmdCtr++){
                try {
                    m_Commands[cmdCtr] = new CommandDO(m_AnchorPt, Integer.parseInt(CmdFlagFieldsStringArr[cmdCtr]), Integer.parseInt(cmdKindSF[cmdCtr]), cmdStringSF[cmdCtr].trim(), cmdEntryAngleSF[cmdCtr].trim(), cmdExitAngleSF[cmdCtr].trim(), m_Name, cmdCtr + 1); //1-biased
                }catch (Exception e){
                    RMLogger.getInstance().e(this, "Improperly formatted command(s) with Target '"+m_Name+"' were sent down; flags, can't construct command[" + cmdCtr + "]" + UsefulTools.getExceptionStackTrace(e));
                }
            }
        }catch (Exception e){
            // Reached only when something before the loop throws, such as a split or a debug log
            // call; failures inside the loop are caught per command and never reach this block.
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                RMLogger.getInstance().log(this,  "Exception in parsing subfields, which means there was only one element for Command (flag, cmdKind, cmdString), right????. " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_DEV_ONLY);
            }
            //try to parse the one and only command.
            try {
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY ) != 0 ){
                    RMLogger.getInstance().log(this, "One command only: cmdFlags: " + m_CmdFlags + " cmdKind: " + m_CmdKind + " cmdString: " + m_CmdString + " entryAngle: " + m_CmdEntryAngle + " exitAngle: " + m_CmdExitAngle, RMLogger.DEBUG_CAT_DEV_ONLY);
                }
                // The one-element array is assigned before CommandDO is built. If parsing or
                // construction fails below, getCommands therefore returns an array holding one
                // null rather than null.
                m_Commands = new CommandDO[1];
                // The whole fields are passed unsplit and untrimmed, so a flags or kind value that
                // still contains \7 fails parseInt here.
                m_Commands[0] = new CommandDO(m_AnchorPt, Integer.parseInt(m_CmdFlags), Integer.parseInt(m_CmdKind), m_CmdString, m_CmdEntryAngle, m_CmdExitAngle, m_Name, 1); //1-biased

            }catch (Exception e1){
                RMLogger.getInstance().e(this, "Improperly formatted command with Target '"+m_Name+"' were sent down; can't construct the only command. " + UsefulTools.getExceptionStackTrace(e1));
                e1.printStackTrace();
            }
        }

    }

    /**
     * These getters return the message text unchanged, with no trimming or number conversion.
     */
    public String getAction() {
        return m_Action;
    }

    public String getName() {
        return m_Name;
    }

    public String getLAT() {
        return m_LAT;
    }

    public String getLON() {
        return m_LON;
    }

    public String getRadius() {
        return m_Radius;
    }

    public String getEffectiveTime() {
        return m_EffectiveTime;
    }

    public String getExpiratetionTime() {
        return m_ExpirationTime;
    }

    public String getWhenActive() {
        return m_WhenActive;
    }

    /**
     * Returns the internal array itself, so writes to its slots change this target. It can be null
     * or hold null entries as described at the field.
     */
    public CommandDO[] getCommands() {
        return m_Commands;
    }
    
    /**
     * The full int parsed from hex; getNumFire extracts bits 12-15 from it.
     */
    public int getTargetFlags(){
        return m_CompleteTargetFlags;
    }
    
    /** return the fire-count nibble of the target flags */
    public int getNumFire(){
        // For example,
        // 0x2A05 & 0xF000 = 0x2000, and 0x2000 >> 12 = 2. Because the mask is positive, the result
        // is always 0..15, even for negative flags.
        int numFireFlag = getTargetFlags() & PCTL_FLAG_FIRENUM_MASK; //get leftmost 4 bits
        return numFireFlag >> PCTL_FIRENUM_SHIFT; //move the fire count down to the low bits
    }
    
    /**
     * Adds one per call, with no upper bound.
     */
    public void incrementDectionCount(){
        m_numDetected++;
    }
    
    public int getNumDected(){ return m_numDetected; }

    /**
     * Flags are appended as a decimal int, so 0x2A05 prints as 10757, unlike the hex in the
     * constructor's log. Null fields print as "null". Commands, status bits, distance and
     * detection count are left out.
     */
    public String toString() {

        StringBuffer buff = new StringBuffer();
        buff.append("Action: " );
        buff.append(m_Action);
        buff.append( " Name: " );
        buff.append(m_Name);
        buff.append(" Flags: ");
        buff.append(m_CompleteTargetFlags);
        buff.append( " CmdFlags: ");
        buff.append(m_CmdFlags);
        buff.append( " CmdKind: ");
        buff.append(m_CmdKind);
        buff.append(" CmdString: ");
        buff.append(m_CmdString);
        buff.append( " EntryAngle: ");
        buff.append(m_CmdEntryAngle);
        buff.append( " ExitAngle: ");
        buff.append(m_CmdExitAngle);
        buff.append( " LAT: " );
        buff.append(m_LAT);
        buff.append( " LON: " );
        buff.append(m_LON);
        buff.append( " radius: ");
        buff.append(m_Radius);
        buff.append( " EffectiveTime: ");
        buff.append(m_EffectiveTime);
        buff.append( " ExpirationTime: ");
        buff.append(m_ExpirationTime);
        buff.append( " WhenActive: ");
        buff.append(m_WhenActive);
        buff.append(" numFire: ");
        buff.append(getNumFire());

        return buff.toString();
    }

    synchronized public int getStatusFlags(){
        return m_TargetStatus;
    }
    /**
     * ORs bits in, so this can only add status: ENTERED (1) followed by REALLY_ENTERED (4) leaves
     * 5. Removing bits needs clearStatus or setTargetFired, which replace the whole value.
     */
    synchronized public void setStatusFlags(int targetFlag){
        m_TargetStatus |= targetFlag;
    }
    /**
     * Drops every bit, making isUntouched true again.
     */
    public void clearStatus(){
        m_TargetStatus = TargetDO.TARGET_STATUS_UNTOUCHED;
    }
    /**
     * Assigns rather than ORs: a status of 5 (entered and really entered) becomes 16, so isEntered
     * and isReallyEntered both turn false once fired.
     */
    public void setTargetFired(){
        m_TargetStatus = TargetDO.TARGET_STATUS_ALREADY_FIRED;
    }



    /**
     * Setters store values directly. Changing the command string, kind or angles does not rebuild
     * m_Commands, which only setM_Commands replaces. No setter exists for the command flags or the
     * target flags.
     */
    public void setAction(String m_Action) {
        this.m_Action = m_Action;
    }

    public void setM_Name(String m_Name) {
        this.m_Name = m_Name;
    }

    public void setM_CmdKind(String m_CmdKind) {
        this.m_CmdKind = m_CmdKind;
    }

    public void setM_CmdString(String m_CmdString) {
        this.m_CmdString = m_CmdString;
    }

    public void setM_Commands(CommandDO[] m_Commands) {
        this.m_Commands = m_Commands;
    }

    public void setM_LAT(String m_LAT) {
        this.m_LAT = m_LAT;
    }

    public void setM_CmdEntryAngle(String entryAngle) { m_CmdEntryAngle = entryAngle;}
    public void setM_CmdExitAngle(String exitAngle) { m_CmdExitAngle = exitAngle;}

    public void setM_LON(String m_LON) {
        this.m_LON = m_LON;
    }

    public void setM_Radius(String m_Radius) {
        this.m_Radius = m_Radius;
    }

    public void setM_EffectiveTime(String m_EffectiveTime) {
        this.m_EffectiveTime = m_EffectiveTime;
    }

    public void setM_ExpiratetionTime(String m_ExpiratetionTime) {
        this.m_ExpirationTime = m_ExpiratetionTime;
    }

    public void setM_WhenActive(String m_WhenActive) {
        this.m_WhenActive = m_WhenActive;
    }

    /**
     * Both values stay 0 unless set here, since the constructor never touches them.
     */
    public int getMUWKey() {
        return m_MUWKey;
    }

    public void setMUWKey(int MUWKey) {
        this.m_MUWKey = MUWKey;
    }

    public int getMUWID() {
        return m_MUWID;
    }

    public void setMUWID(int MUWID) {
        this.m_MUWID = MUWID;
    }

    /**
     * Returns the boxed value, which is null if null was set.
     */
    public Double getDistFromDriver() {
        return m_distFromDriver;
    }

    public void setDistFromDriver(Double distFromDriver) {
        this.m_distFromDriver = distFromDriver;
    }
    
    /**
     * Tests a single bit, so once set it stays true through later setStatusFlags calls until
     * clearStatus replaces the value.
     */
    public boolean isAlreadyFired(){
        return (m_TargetStatus & TARGET_STATUS_ALREADY_FIRED) != 0;
    }
    
    /**
     * Each of these tests only its own bit: a status of 4 alone gives isEntered false and
     * isReallyEntered true.
     */
    public boolean isEntered(){
        return (m_TargetStatus & TARGET_STATUS_ENTERED) != 0;
    }
    public boolean isReallyEntered(){
        return (m_TargetStatus & TARGET_STATUS_REALLY_ENTERED) != 0;
    }
    public boolean isExited(){
        return (m_TargetStatus & TARGET_STATUS_EXITED) != 0;
    }
    public boolean isReallyExited(){
        return (m_TargetStatus & TARGET_STATUS_REALLY_EXITED) != 0;
    }
    /**
     * Compares the whole value with 0, so any set bit, even only ALREADY_FIRED, makes this false.
     */
    public boolean isUntouched(){
        return m_TargetStatus == TARGET_STATUS_UNTOUCHED;
    }
}
