/*
 * Holds one queued alert in one of two exclusive forms: a plain title-and-body pair, or a dispatch
 * mail message with the fixed title "Dispatch Alert" and no body.
 */
package com.quatelin.mdcclient.ui.alert;

import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchMessageDO;

public class Alert {
	/**
	 * Null for plain alerts; dialogs test this to choose between the plain and the message button
	 * layout and text.
	 */
	private final DispatchMessageDO m_MailMessage;
	
	private final String m_Title;
	private final String m_Body;
	
	public Alert(String title, String message) {
		m_Body = message;
		m_Title = title;
		m_MailMessage = null;
	}
	
	public Alert(DispatchMessageDO mailMessage) {
		m_MailMessage = mailMessage;
		m_Title = "Dispatch Alert";
		m_Body = null;
	}
	
	public DispatchMessageDO getMailMessage() {
		return m_MailMessage;
	}
	
	public String getTitle() {
		return m_Title;
	}
	
	public String getBody() {
		return m_Body;
	}

	/**
	 * Null fields print as "null", so a message alert shows "Body: null" and a plain one "Message:
	 * null".
	 */
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
	
		stringBuffer.append("Title: ");
		stringBuffer.append(m_Title);
		stringBuffer.append(" Body: ");
		stringBuffer.append(m_Body);
		stringBuffer.append(" Message: ");
		stringBuffer.append(m_MailMessage);
		
		
		return stringBuffer.toString();		
	}
			
}
