/*
 * Holds one text or image message with its sender, its recipients (a group, a contact list or
 * both) and its time, and can turn itself into a reply in place. Every constructor first resets
 * all fields to defaults (mid 0, type TEXT, the rest null) and then fills them from nothing,
 * another Message, a MessageMetaData header or explicit values. setRecipient and reply rewrite the
 * recipient fields, and getReceiverContactsAsString and toString render them. Type holds the type
 * codes and converts them to and from names.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

import java.util.Date;

public final class Message {
	
	/**
	 * Message id; 0 after the no-argument constructor and after reply().
	 */
	public int mid;
	public String sender;
	public String receiverGroup;
	/**
	 * Individual recipients, or null when there are none; entries must be non-null for reply() and
	 * for the filtered getReceiverContactsAsString().
	 */
	public String[] receiverContacts;
	public Date timestamp;
	public int type;
	public String message;
	public String imageMessage;
	public String summary;
	public int templateId;
	
	public static final String RTT_MESSAGE = "!!!Request to Talk!!!"; 
	public static final String EMERGENCY_MESSAGE = "!!!Emergency Call!!!"; 

    public Message() {
    	this.mid = 0;
    	this.sender = null;
    	this.receiverGroup = null;
    	this.receiverContacts = null;
    	this.timestamp = null;
    	this.type = Type.TEXT;
    	this.message = null;
    	this.imageMessage = null;
    	this.summary = null;
    	templateId = 0;
    }
    
    /**
     * A null source leaves the defaults. The contacts array and the timestamp are duplicated, so
     * changing them on the copy does not touch the source; strings are shared, which is harmless
     * because they are immutable.
     */
    public Message(Message message)
	{
		this.mid = 0;
		this.sender = null;
		this.receiverGroup = null;
		this.receiverContacts = null;
		this.timestamp = null;
		this.type = Type.TEXT;
		this.message = null;
		this.imageMessage = null;
		this.summary = null;
		templateId = 0;
		if (message == null) return;
		this.mid = message.mid;
		this.sender = message.sender;
		this.receiverGroup = message.receiverGroup;
		if (message.receiverContacts != null)
		{
			int count = message.receiverContacts.length;
			this.receiverContacts = new String[count];
			if (this.receiverContacts != null)
			{
				for (int i = 0; i < count; i++) this.receiverContacts[i] = message.receiverContacts[i];
			} else
			{
				Debug.debug0(Debug.WARN, "M: Fail Message copy");
			}
		}
		if (message.timestamp != null) this.timestamp = new Date(message.timestamp.getTime());
		this.type = message.type;
		this.message = message.message;
		templateId = message.templateId;
	}
	
	/**
	 * Starts a reply draft from a list header: it takes the id, sender, group, time and type, but
	 * no text and no contacts. A DELETED header only logs a warning, and its fields are still
	 * copied.
	 */
	public Message(MessageMetaData mmd)
	{
		this.mid = 0;
		this.sender = null;
		this.receiverGroup = null;
		this.receiverContacts = null;
		this.timestamp = null;
		this.type = Type.TEXT;
		this.message = null;
		this.imageMessage = null;
		this.summary = null;
		templateId = 0;
		if (mmd == null) return;
		if (mmd.status == MessageMetaData.Status.DELETED) Debug.debug1(Debug.WARN, "M: Replying to a deleted mid: ", String.valueOf(mmd.mid));
		this.mid = mmd.mid;
		this.sender = mmd.from;
		this.receiverGroup = mmd.group;
		if (mmd.timestamp != null) this.timestamp = new Date(mmd.timestamp.getTime());
		this.type = mmd.type;
		
		// Note, the reply message is not constructed here, this is up to the client
	}
    
	/**
	 * Group-addressed message; time is stored as the given Date object, not duplicated.
	 */
	public Message(int msgId, String from, String groupGuid, Date time, String msg) 
	{
    	this.mid = 0;
    	this.sender = null;
    	this.receiverGroup = null;
    	this.receiverContacts = null;
    	this.timestamp = null;
    	this.type = Type.TEXT;
    	this.message = null;
    	this.imageMessage = null;
    	this.summary = null;
    	templateId = 0;
    	
    	this.mid = msgId;
    	this.sender = from;
    	this.receiverGroup = groupGuid;
    	this.receiverContacts = null;
    	this.timestamp = time;
    	this.type = Type.TEXT;
    	this.message = msg;
    }
    
	/**
	 * Contact-addressed message; the to array and time are stored as given, so later changes to
	 * the caller's array show up here.
	 */
	public Message(int msgId, String from, String[] to, Date time, String msg) 
	{
    	this.mid = 0;
    	this.sender = null;
    	this.receiverGroup = null;
    	this.receiverContacts = null;
    	this.timestamp = null;
    	this.type = Type.TEXT;
    	this.message = null;
    	this.imageMessage = null;
    	this.summary = null;
    	templateId = 0;
    	
    	this.mid = msgId;
    	this.sender = from;
    	this.receiverGroup = null;
    	this.receiverContacts = to;
    	this.timestamp = time;
    	this.type = Type.TEXT;
    	this.message = msg;
    }
	
	/**
	 * Readdresses the message to one contact and clears the group; null only logs a warning and
	 * leaves the recipients unchanged.
	 */
	public final void setRecipient(String to)
	{
		if (to == null) 
		{
			Debug.debug0(Debug.WARN, "M: Fail setRecipient: null");
			return;
		}
		this.receiverGroup = null;
		this.receiverContacts = new String[1];
		this.receiverContacts[0] = to;
		return;
	}
	
	/**
	 * Joins the contacts with ", "; with filterSender, entries equal to sender are skipped.
	 * Example: contacts [A, B, C], sender B and filter true give "A, C". Returns null with no
	 * contacts, and "" when every entry is filtered out.
	 */
	public final String getReceiverContactsAsString(boolean filterSender)
	{
		String recipients = "";
		if (this.receiverContacts == null) return null; // Exit early
		int count = this.receiverContacts.length;
		boolean first = true;
		for (int i = 0; i < count; i++)
		{
			if (filterSender && this.receiverContacts[i].equals(this.sender)) continue;
			// first keeps the separator off the front even when leading entries were skipped.
			if (!first) recipients += ", ";
			recipients += this.receiverContacts[i];
			first = false;
		}
		return recipients;
	}
	
	// Creates a reply to this message
	public final void reply(String myself)
	{
		// Rewrites the message in place as a reply from myself: the recipients become the original
		// contacts minus myself and the sender, followed by the sender unless the sender is
		// myself; receiverGroup is kept, and the id, time and text are reset.
		this.mid = 0;
		if (this.receiverContacts != null)
		{
			int receivers = 0;
			if (this.receiverContacts.length > 0) receivers = this.receiverContacts.length;
			/* Check if the sender is in the list */
			int add_sender = 0;
			// sender must be non-null here whenever contacts exist.
			if (!this.sender.equals(myself)) add_sender = 1;
			/* Find how many I am responding to */
			int remove_me = 0;
			int j;
			for (j = 0; j < receivers; j++)
			{
				// Counts the entries the second pass drops, so tmp is sized exactly. Example:
				// contacts [A, B, me], sender A, myself me: receivers 3, add_sender 1, remove_me
				// 2, finalSize 2, result [B, A].
				if ((this.receiverContacts[j].equals(myself)) || (this.receiverContacts[j].equals(this.sender))) remove_me++;
			}
			int finalSize = (receivers + add_sender - remove_me);
			if (finalSize > 0)
			{
				String[] tmp = new String[finalSize];
				int index = 0;
				for (j = 0; j < receivers; j++)
				{
					if ((this.receiverContacts[j].equals(myself)) || (this.receiverContacts[j].equals(this.sender))) continue;
					tmp[index] = this.receiverContacts[j];
					index++;
				}
				if (add_sender > 0) tmp[index] = this.sender;
				this.receiverContacts = tmp;
			} else
			{
				// Nobody is left to answer, e.g. contacts [me] sent by me: 1 + 0 - 1 = 0, so the
				// contacts become null.
				Debug.debug0(Debug.WARN, "M: reply: receiverContacts empty");
				this.receiverContacts = null;
			}
		}
		this.sender = myself;
		this.timestamp = new Date();
		this.message = null;
		return;
	}
	
    /**
     * The codes are tested as bit flags in toString.
     */
    public final static class Type
	{
		public static final int TEXT = 1;
		public static final int IMAGE = 2;
		
		public static final String toString(final int value)
		{
			String str = "";
			// Each bit is tested separately, so 3 gives "TEXTIMAGE", and 0 or 4 gives "".
			if ((value & TEXT) == TEXT) str += "TEXT";
			if ((value & IMAGE) == IMAGE) str += "IMAGE";
			return str;
		}
		
		public static final int parseString(String str)
		{
			// Exact, case-sensitive match; anything else, including null, gives -1.
			if ("TEXT".equals(str)) return Type.TEXT;
			if ("IMAGE".equals(str)) return Type.IMAGE;
			return -1;
		}
	}
    
    public final String toString()
    {
    	String recipients = null;
    	
    	if (this.receiverGroup != null)
    	{
    		recipients = this.receiverGroup;
    	}
    	if (this.receiverContacts != null)
    	{
    		// Contacts are wrapped in parentheses after the group, e.g. "G, (A, B)"; with neither
    		// set the text is "NULL".
    		recipients = ((recipients != null) ? recipients + ", " : "") + "(" + getReceiverContactsAsString(false) + ")";
    	}
    	if (recipients == null) recipients = "NULL";
    	
		String time = "NULL";
		if (this.timestamp != null) time = this.timestamp.toString();
		
    	return "MID: " + this.mid + " : " + time + " TID: " + this.templateId + " Fr: " + this.sender + " To: " + recipients + " T: " + this.type + " : " + this.message;
    }
}
