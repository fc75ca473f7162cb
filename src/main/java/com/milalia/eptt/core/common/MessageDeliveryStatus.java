/*
 * Per-recipient received and opened flags, with their times, for the message whose id is in mid.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

public class MessageDeliveryStatus
{
	public static final class RecipientInfo
	{
		public String username;
		public boolean received;
		public boolean opened;
		public Date receivedTimestamp;
		public Date openedTimestamp;
	}
	
	public int mid = 0;
	public RecipientInfo[] userInfo = null;
}
