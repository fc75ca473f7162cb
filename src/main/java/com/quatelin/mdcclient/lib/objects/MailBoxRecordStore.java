package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.lib.interfaces.MailStoreChangedListener;
import com.quatelin.mdcclient.permanentstorage.mailmessages.AbstractMailMessageDO;

import java.util.LinkedList;
import java.util.Vector;

/**
 * One shared store of mail messages. Every add and remove is reported to the registered listeners.
 */
public class MailBoxRecordStore {

    private static MailBoxRecordStore m_Instance = null;
    private Vector<AbstractMailMessageDO> m_MailMessages = new Vector<AbstractMailMessageDO>();
    private LinkedList<MailStoreChangedListener> m_Listeners = new LinkedList<MailStoreChangedListener>();

    private MailBoxRecordStore() {}

    public static MailBoxRecordStore getInstance() {
        if (m_Instance == null) {
            m_Instance = new MailBoxRecordStore();
        }

        return m_Instance;
    }

    public void addMessage(AbstractMailMessageDO mail) {
        m_MailMessages.add(mail);	
        
        // operation 0: message added
        notifyStoreChanged(mail, MailStoreChangedListener.ADD);
    }
    
    public void removeMessage(AbstractMailMessageDO mail) {
        m_MailMessages.remove(mail);
        
        // operation 1: message removed
        notifyStoreChanged(mail, MailStoreChangedListener.DEL);
    }
    
    public int size() {
        return m_MailMessages.size();
    }
    
    public void registerListener(MailStoreChangedListener listener) {
        m_Listeners.add(listener);
    }
    
    public void deregisterListener(MailStoreChangedListener listener) {
        m_Listeners.remove(listener);
    }

    /**
     * Listeners are called in registration order on the caller's thread. Registering or
     * deregistering from inside a callback takes effect from the next notification on, since
     * a copy of the listener list is iterated.
     */
    private void notifyStoreChanged(AbstractMailMessageDO mail, int operation) {
        for (MailStoreChangedListener listener : new LinkedList<MailStoreChangedListener>(m_Listeners)) {
            listener.onMailStoreChanged(mail, operation);
        }
    }

}
