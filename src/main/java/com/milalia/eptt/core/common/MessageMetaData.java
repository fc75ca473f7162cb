/*
 * Describes a message as it appears in a list: id, sender, group, time, type, a status code, a
 * short summary and three counters. It is built empty, copied from another header, or derived from
 * a full Message with a given status. Status converts the status codes to and from names.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

public final class MessageMetaData {
	
	public static final class Status
	{
		public static final int UNOPENED = 0;
		public static final int OPENED = 1;
		public static final int DELETED = 2;
		
		/**
		 * Any unlisted value also prints as "UNOPENED".
		 */
		public static final String toString(int v)
		{
			String str = "UNOPENED";
			switch(v)
			{
			case OPENED:
				str = "OPENED";
				break;
			case DELETED:
				str = "DELETED";
				break;
			default:
				break;
			}
			return str;
		}
		
		/**
		 * Case-insensitive; null or an unrecognised name gives UNOPENED.
		 */
		public static final int fromString(String v)
		{
			int status = UNOPENED;
			if ("OPENED".equalsIgnoreCase(v))
			{
				status = OPENED;
			} else if ("DELETED".equalsIgnoreCase(v))
			{
				status = DELETED;
			}
			return status;
		}
	}
	
	public int mid;
	public String from;
	public String group;
	public String[] receiverContacts;
	public Date timestamp;
	public int type;
	public int status;
	public String summary;
	public int  total;
	public int  received;
	public int  opened;
	
	public MessageMetaData()
	{
		this.receiverContacts = null;
	}
	
	/**
	 * The timestamp Date object is shared with the source. A null source leaves the Java defaults.
	 */
	public MessageMetaData(MessageMetaData mmd)
	{
		if (mmd == null) return;
		
		this.mid = mmd.mid;
		this.from         = mmd.from;
		this.group        = mmd.group;
		this.timestamp    = mmd.timestamp;
		this.type         = mmd.type;
		this.status       = mmd.status;
		this.summary      = mmd.summary;
		this.total        = mmd.total;
		this.received     = mmd.received;
		this.opened       = mmd.opened;
	}
	
	/**
	 * status is set even when msg is null; the other fields are filled only from a non-null msg.
	 */
	public MessageMetaData(Message msg, int status)
	{
		this.receiverContacts = null;
		this.status = status;
		if (msg == null) return;
		
		this.mid = msg.mid;
		this.from = msg.sender;
		this.group = msg.receiverGroup;
		this.timestamp = msg.timestamp;
		this.type = msg.type;
		// Summary ...
		int size = 64;
		int msgLen = msg.message.length();
		int summaryLen = msgLen;
		if (msgLen > size) summaryLen = size;
		this.summary = msg.message.substring(0, summaryLen);
		
		this.total = 0;
		this.received = 0;
		this.opened = 0;
	}
	
	public final String toString()
	{
		String time = "NULL";
		if (this.timestamp != null) time = this.timestamp.toString();
		return "MID: " + this.mid + " Fr: " + this.from + " G: " + this.group + " T: " + time + " : " + this.type + " : " + this.status + " : " + this.summary + " : " + this.total + " : " + this.received + " : " + this.opened;
	}
}
