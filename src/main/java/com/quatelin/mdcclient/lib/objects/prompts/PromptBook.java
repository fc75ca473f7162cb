/*
 * Parses a prompt specification string into a list of pages as the object is constructed. A string
 * containing '+', ':', BEL or a backslash is split on BEL, and each piece is passed to PromptPage.
 * Any other string is read as a list of prompt IDs; each ID is looked up in the anchor's
 * configuration, and the matches are placed together in the first paragraph of the first page. If
 * parsing throws, the error is logged and the pages added up to that point are kept.
 * getAllPromptItems flattens the items of all pages into one list.
 */
package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.util.ArrayList;

/**
 * This class acts as a container for a collection of Pages.
 *
 */
public class PromptBook extends ArrayList<PromptPage>
{
    protected final String m_PromptString;

    public PromptBook( String promptsString )
    {
        m_PromptString = promptsString;
        // The flag check comes before the call, so no log text is built when UI logging is
        // disabled.
        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
        RMLogger.getInstance().log( this, "Beginning parse of prompt String to PromptBook...", RMLogger.DEBUG_CAT_UI  );

        try
        {
            // Any exception from parsing, including a failing Integer.parseInt on a
            // compatibility-style ID, ends up in this catch.
            parsePromptString( m_PromptString );
        }
        catch( Exception e )
        {
            // The log entry includes the raw input string and the stack trace, so a bad
            // specification can be reproduced from the log.
            if(( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 )
            RMLogger.getInstance().log( this, "ERROR PARSING PROMPT USAGE: \n" + promptsString + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR );
        }

        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
        RMLogger.getInstance().log( this, "Finished parse of prompt String to PromptBook.", RMLogger.DEBUG_CAT_UI  );
    }

    /**
     * This method parses the prompt String.
     *
     * Strings in the pages format contain a '+', '\', ':' or BEL separator.
     * Any other String is parsed as a plain list of prompt IDs.
     *
     */
    private void parsePromptString( String string )
    {
        String promptBookString = new String( string );

        if(promptBookString.indexOf('+') != -1 || promptBookString.indexOf(':') != -1 || promptBookString.indexOf('\007') != -1 || promptBookString.indexOf("\\") != -1)
        {
            promptBookString = promptBookString.replaceAll("\\s", "");

            for( int i = 0; i < promptBookString.length(); ++i )
            {
                String currentPageString = "";

                while( i < promptBookString.length() && promptBookString.charAt(i) != '\007' ) currentPageString += promptBookString.charAt(i++);

                add( new PromptPage( currentPageString ) );
            }
        }
        else // Parse using MUW compatibility style.
        {
            // Each token returned here is later fed to Integer.parseInt, so a token that is not a
            // number aborts the rest of the parse through the constructor's catch.
            String[] muwSpecificPrompts = StringHelpers.splitInteger(promptBookString);

            if( muwSpecificPrompts.length > 0 )
            {
                for( String muwPrompt : muwSpecificPrompts )
                {
                    // A configuration lookup that returns null is logged and skipped; the
                    // remaining IDs are still processed.
                    PromptsListItem prompt = MainAnchorPoint.getAnchor().getConfigData().getConfigPrompt( Integer.parseInt(muwPrompt) );

                    if( prompt != null )
                    {
                        // The first page and its first paragraph are created only when needed, so
                        // every compatibility-style item lands in page 0, paragraph 0, and an
                        // input with no valid IDs leaves the book empty.
                        if( isEmpty() )
                            add(new PromptPage());

                        if( get(0).isEmpty() )
                            get( 0 ).add( new PromptParagraph() );

                        get( 0 ).get( 0 ).add( PromptItem.createPromptItem( prompt ) );
                    }
                    else
                    {
                        if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                            RMLogger.getInstance().log( this, "Prompt was NULL.  Discarding...", RMLogger.DEBUG_CAT_FLOW );
                    }
                }
            }
        }
    }

    /**
     * Items are collected page by page, in page order, into a new list; changing that list does
     * not change the book.
     */
    public ArrayList<PromptItem> getAllPromptItems()
    {
        ArrayList<PromptItem> items = new ArrayList<PromptItem>();
        for( PromptPage page : this )
        {
            for( PromptItem item : page.getAllPromptItems() )
            {
                items.add( item );
            }
        }
        return items;
    }
}
