package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;

/**
 * This class serves as an encapsulator for the structure of canned messages
 *
 */
public class CannedMessage {
    private MainAnchorPoint     m_AnchorPt;  
    private EventTimeInfo       m_EventTimeInfo;  
    private int                 m_MessageKey;  
    private String              m_Message;  
    
    /**
     * Constructor for a structure of canned message
     * 
     * @param anchor - MainAnchorPoint class containing the core runtime environment
     * @param eventTimeInfo - EventTimeInfo class containing the time of the event
     * @param messageKey - integer containing the canned message identifier
     * @param message - String containing the text of the canned message
     */
    public CannedMessage(MainAnchorPoint anchor, EventTimeInfo eventTimeInfo, int messageKey, String message) {
        // Every field is set once here and there are no setters, so a message keeps the values it
        // was built with.
        m_AnchorPt = anchor;
        m_EventTimeInfo = eventTimeInfo;
        m_MessageKey = messageKey;
        m_Message = message;
    }
    
    /**
     * returns the MainAnchorPoint class containing the core runtime environment
     * @return MainAnchorPoint
     */
    public MainAnchorPoint getAnchor() {
        return m_AnchorPt;
    }
    
    /**
     * returns the time of the message event
     * @return EventTimeInfo
     */
    public EventTimeInfo getEventTimeInfo() {
        // Returns the stored EventTimeInfo reference itself, so any change made through it is seen
        // by every holder of this message.
        return m_EventTimeInfo;
    }
    
    
    /**
     * returns the message key
     * @return an integer representing the message key
     */
    public int getKey() {
        return m_MessageKey;
    }
    
    /**
     * returns the message string
     * @return a string representing the message
     */
    public String getMessage() {
        return m_Message;
    }
}
