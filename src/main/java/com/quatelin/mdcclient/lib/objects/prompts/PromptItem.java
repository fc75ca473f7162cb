/*
 * Base type for one prompt built from a configuration PromptsListItem. The string factory splits
 * "ID:behavior" at the first ':', looks the ID up in the anchor's configuration, and passes the
 * entry to the item factory. The item factory picks a subclass from the entry's flags. The string
 * factory then stores the behavior text, read as hex, in m_Behavior. The constructor copies the
 * masked answer-format type, key and value, and the is* accessors test bits of the behavior.
 */
package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;

/**
 * This is the base class for Prompts.
 *
 *
 */
public abstract class PromptItem
{
    /**
     * Returns a PromptItem corresponding to the promptItemString.
     * Argument string is expected to be two ints concatenated: prompt ID and prompt behaviors.
     * Ex:  "2:8";
     */
    public static PromptItem createPromptItem( String promptItemString )
    {
        int i;

        // Get the prompt ID from the String.
        String currentItemString = "";
        // Collects the characters up to the first ':' as the ID text, so "2:8" gives "2"; with no
        // ':', the whole string is used.
        for( i = 0; i < promptItemString.length() && promptItemString.charAt( i ) != ':'; ++i )
            currentItemString += promptItemString.charAt( i );

        // Stays -1 if the ID text does not parse, and the configuration lookup below then runs
        // with -1.
        int id = -1;

        try
        {
            id = Integer.parseInt( currentItemString );
        }
        catch( NumberFormatException e )
        {
            if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 )
                RMLogger.getInstance().log( PromptItem.class, "Expected prompt ID did not properly parse.", RMLogger.DEBUG_CAT_ERROR );
        }

        PromptsListItem item = null;
        try
        {
            item = MainAnchorPoint.getAnchor().getConfigData().getConfigPrompt( id );
            item.getFlags(); // Throws when the prompt is missing.
        }
        catch( Exception e )
        {
            if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 )
                RMLogger.getInstance().log( PromptItem.class, "Prompt ID does not exist!", RMLogger.DEBUG_CAT_ERROR );
        }

        PromptItem returnValue = createPromptItem( item );

        // Skips the ':' so that only the characters after it are read as behavior.
        if( i < promptItemString.length() && promptItemString.charAt(i) == ':' ) ++i;

        currentItemString = "";
        for( ; i < promptItemString.length(); ++i )
            currentItemString += promptItemString.charAt(i);

        if( !currentItemString.equals("") )
        {
            try
            {
                // Behavior is read as hex: "2:8" gives 8, and "2:20" gives 0x20 (32). With no
                // behavior text, m_Behavior stays 0 and every is* test returns false.
                returnValue.m_Behavior = Integer.parseInt( currentItemString, 16 );
            }
            catch( NumberFormatException e )
            {
                if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN ) != 0 )
                    RMLogger.getInstance().log( PromptItem.class, "Expected prompt behavior bits did not properly parse.", RMLogger.DEBUG_CAT_WARN );
            }
        }

        return returnValue;
    }

    public static PromptItem createPromptItem( PromptsListItem item )
    {
        PromptItem returnValue = null;

        // Switches on the unmasked flags, while the constructor stores the masked value; flags
        // that match no case leave the result null.
        switch( item.getFlags() )
        {
            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_BLANK:
            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_MONEY:
            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_NUMBER:
            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_ALPHANUM:
            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_COUNTER:
                returnValue = new PromptItemBasic( item );
                break;

            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKLIST:
            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS:
            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_SIG_PNG:
                returnValue = new PromptItemPick( item );
                break;

            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_BUTTON:
                returnValue = new PromptItemButton( item );
                break;

            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_HTML:
                returnValue = new PromptItemHtml( item );
                // For HTML and NFC entries the stored type is overwritten with the exact constant
                // after construction, replacing the masked value set by the constructor.
                returnValue.setType( PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_HTML );
                break;

            case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_NFC:
                returnValue = new PromptItemPickPay( item );
                returnValue.setType( PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_NFC );
                break;
        }

        return returnValue;
    }

    /**
     * Behavior bit set; it is assigned only by the string factory and defaults to 0 otherwise.
     */
    protected int m_Behavior;
    protected final int m_ID;
    protected int m_Type;
    protected String m_PromptData;

    public PromptItem( PromptsListItem item )
    {
        // Only the answer-format bits of the flags are kept as the type.
        m_Type = item.getFlags() & PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_MASK;
        m_ID = item.getKey();
        m_PromptData = item.getValue();
    }

    public abstract String getLabelString();

    public int getID() { return m_ID; }

    public int getType() { return m_Type; }
    public void setType( int type_ )
    {
        m_Type = type_;
    }

    public final boolean isLooped(){ return ( ( m_Behavior & PromptsListItemEnum.PRMBHV_LOOP ) == PromptsListItemEnum.PRMBHV_LOOP  ); }
    public final boolean isOptional(){ return ( ( m_Behavior & PromptsListItemEnum.PRMBHV_OPTIONAL ) == PromptsListItemEnum.PRMBHV_OPTIONAL ); }
    /**
     * Keep-value is reported only when the loop bit is set too; the keep-value bit alone yields
     * false.
     */
    public final boolean isKeepValue(){ return ( isLooped() && ( ( m_Behavior & PromptsListItemEnum.PRMBHV_KEEPVAL ) == PromptsListItemEnum.PRMBHV_KEEPVAL ) ); }
    public final boolean isAcrossOK(){ return (  ( m_Behavior & PromptsListItemEnum.PRMBHV_ACROSS_OK ) == PromptsListItemEnum.PRMBHV_ACROSS_OK ); }
    public final boolean isQuestionRightJustified() { return ( ( m_Behavior & PromptsListItemEnum.PRMBHV_TXT_RIGHT ) == PromptsListItemEnum.PRMBHV_TXT_RIGHT ); }
    public final boolean isAnswerBelowQuestion(){ return ( ( m_Behavior & 0x20 ) == 0x20 ); }
    public final boolean isEmptyDisallowed(){ return ( ( m_Behavior & PromptsListItemEnum.PRMBHV_MUST_BE_NON_EMPTY ) == PromptsListItemEnum.PRMBHV_MUST_BE_NON_EMPTY ); }
}
