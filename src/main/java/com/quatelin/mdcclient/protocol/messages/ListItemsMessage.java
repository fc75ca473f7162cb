package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.permanentstorage.device.ListMessageHelper;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

/**
 * In-bound messages to the mobile device.
 * Generalized list containing: 
 *   Canned menu list
 *   No show list
 *   Break Type list
 *   Payment Type list, 
 *   Out of order list
 *   Prompts types.
 */
public class ListItemsMessage extends AbstractMessage
{
	/**
	 * Breaks down the message into its header, list type and raw list data,
	 * and stores the list if requested.
	 * @param sMsg		The formatted message (packed data)
	 */
	public ListItemsMessage( String sMsg, MainAnchorPoint anchorPt, boolean store )
	{
		try
		{
			String [] msgParts = StringHelpers.split( sMsg, MessageFormatter.SOX_StartOfInfo, false );
			String sHeader = msgParts[0];
			m_HeaderInfo = new HeaderInfo( sHeader );
			
			String msgFields = msgParts[1];
			iListType = Integer.parseInt( msgFields.substring( 0, 1 ) );
			sRawMsgArray = msgFields.substring( 2, msgFields.length() );

		}
		catch( Exception e )
		{
			if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN ) != 0)
				RMLogger.getInstance().log( this, "Exception: " + e.toString(), RMLogger.DEBUG_CAT_WARN );
			return;
		}
		
		init();
		
		if ( store ) 
		{
			storeListItems( sMsg );
		}
	}
	
	private void storeListItems( String sMsg ) 
	{
		switch( iListType )
		{
			case ConfigData.LIST_CANNED_MESSAGES:
			{
				if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0) 
					RMLogger.getInstance().log( this, "Storing canned messages", RMLogger.DEBUG_CAT_FLOW );
				ListMessageHelper lmh = new ListMessageHelper( MainAnchorPoint.getAnchor(), RMSerializeEnum.TYPE_CANNED );
				lmh.write( sMsg );
			}
			break;
			
			case ConfigData.LIST_NO_SHOW_REASONS:
			{
				if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0) 
					RMLogger.getInstance().log( this, "Storing no show list", RMLogger.DEBUG_CAT_FLOW );
				ListMessageHelper lmh = new ListMessageHelper( MainAnchorPoint.getAnchor(), RMSerializeEnum.TYPE_NO_SHOW );
				lmh.write( sMsg );
			}
			break;
			
			case ConfigData.LIST_PAYMENT_TYPES:
			{
				if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0) 
					RMLogger.getInstance().log( this, "Storing payment types", RMLogger.DEBUG_CAT_FLOW );
				ListMessageHelper lmh = new ListMessageHelper( MainAnchorPoint.getAnchor(), RMSerializeEnum.TYPE_PAYMENT );
				lmh.write( sMsg );
			}
			break;
			
			case ConfigData.LIST_BREAK_TYPES:
			{
				if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0) 
					RMLogger.getInstance().log( this, "Storing break types", RMLogger.DEBUG_CAT_FLOW );
				ListMessageHelper lmh = new ListMessageHelper( MainAnchorPoint.getAnchor(), RMSerializeEnum.TYPE_BREAK );
				lmh.write( sMsg );
			}
			break;
			
			case ConfigData.LIST_PROMPTS:
			{
				if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0) 
					RMLogger.getInstance().log( this, "Storing prompts", RMLogger.DEBUG_CAT_FLOW );
				ListMessageHelper lmh = new ListMessageHelper( MainAnchorPoint.getAnchor(), RMSerializeEnum.TYPE_PROMPT );
				lmh.write( sMsg );
			}
			break;
			
			case ConfigData.LIST_OUT_OF_ORDER_REASONS:
			{
				if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0) 
					RMLogger.getInstance().log( this, "Storing out of order list", RMLogger.DEBUG_CAT_FLOW );
				ListMessageHelper lmh = new ListMessageHelper( MainAnchorPoint.getAnchor(), RMSerializeEnum.TYPE_OUT_OF_ORDER );
				lmh.write( sMsg );
			}
			break;
			
			default:
			{
				if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN ) != 0)
					RMLogger.getInstance().log( this, "Unrecognized list type " + iListType, RMLogger.DEBUG_CAT_WARN );
			}
		}
	}

	/**
	 * Splits the raw list data into its items
	 * @return the list items
	 */
	public String [] getListAsStringArray()
	{
		return StringHelpers.split( sRawMsgArray, MessageFormatter.FSP_InfoSecFieldSep, false );
	}

	/**
	 * See AbstractMessage.init for details
	 */
	protected void init()
	{
		bRequiresImmediateSend = false;
		bRequiresResponse = false;
		bRequiresACK = m_HeaderInfo.AckRequired();	// Applies to INBOUND messages:  tells if an ACK response is needed
		bHasGPS = false;
		
		m_ResponseMessageSize = 0;
	}

	/**
	 * Inbound message; nothing to format
	 */
	public String formatMessage()
	{
		return "";
	}
	
	// Message fields
	public int iListType = 0;
	public String sRawMsgArray;
}
