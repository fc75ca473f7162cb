package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.permanentstorage.mailmessages.AbstractMailMessageDO;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.list.ListModel;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MailListModel class is responsible for storing and retrieving added/deleted
 * mail from memory cache.
 * 
 * MailListModel adapts the ListModel to contain a CopyOnWriteArrayList of
 * AbstractMailMessageDO objects.
 * 
 * From the API java doc:  public class CopyOnWriteArrayList<E>
 * extends Object
 * implements List<E> 
 * A thread-safe variant of ArrayList in which all mutative operations 
 * (add, set, and so on) are implemented by making a fresh copy 
 * of the underlying array.  
 * This is ordinarly too costly, but may be more efficient 
 * than alternatives when traversal operations vastly outnumber mutations, 
 * and is useful when you cannot or don't want to synchronize traversals, 
 * yet need to preclude interference among concurrent threads.  
 * The "snapshot" style iterator method uses a reference to the state of the
 * array at the point that the iterator was created.  
 * This array never changes during the lifetime of the iterator, 
 * so interference is impossible and the iterator is guaranteed not to throw ConcurrentModificationException.
 * The iterator will not reflect additions, removals, or changes to the list since the iterator was created.
 * Element-changing operations on iterators themselves (remove, set, and add) are not supported.  
 * These methods throw UnsupportedOperationException.
 *
 */
public class MailListModel implements ListModel {
	/**
	 * Singleton Instance 
	 */
	private static MailListModel m_Instance;

	/**
	 * Local message storage.  Use adapter pattern to isolate this class from
	 * the ListModel.
	 */
    @SuppressWarnings("unchecked")
	private CopyOnWriteArrayList m_vMessages = null;
    
	@SuppressWarnings("unchecked")
	private CopyOnWriteArrayList m_SelectionListeners = null;
	
    /**
     * Selection index is not kept within the list size; any value passed to setSelectedIndex is
     * stored as is.
     */
    private volatile int m_CurrentIndex;

    @SuppressWarnings("unchecked")
	private CopyOnWriteArrayList m_DataChangedListeners;

    @SuppressWarnings("unchecked")
    private MailListModel(){
    	synchronized(this) {
    		m_vMessages = new CopyOnWriteArrayList();
    		m_CurrentIndex = 0;
    		m_DataChangedListeners = new CopyOnWriteArrayList();
    		m_SelectionListeners = new CopyOnWriteArrayList();
    	}
    }

    public static synchronized MailListModel getInstance()
    {
    	if( m_Instance == null )
    	{
    		m_Instance = new MailListModel();
    	}
        return m_Instance;
    }

    /**
     * Determines if the mail messages list is empty.
     * @return true if the list holds no messages
     */
    public boolean isEmpty() {
    	return(m_vMessages.isEmpty());
    }
    
	/**
	 * Interface method for ListModel; lookups by plain object are not supported.
	 * @return always -1
	 */
	public int indexOf(Object object) {
		// Always -1. Only callers whose argument has the static type AbstractMailMessageDO reach
		// the overload that searches the list.
		return -1;
	}

    /**
     * determines if the mail list contains a mail message record.
     * @param mail - mail message to check if present of not.
     * @return true if the message is in the list.
     */
    public boolean contains(final AbstractMailMessageDO mail) {
    	return(m_vMessages.contains(mail));
    }
    
    /**
     * Indicates the location of the given mail message record.
     * @param mail - mail message to check
     * @return the index of the message, or -1 if it is not in the list
     */
    public int indexOf(final AbstractMailMessageDO mail) {
    	if(m_vMessages.contains(mail)) {
    		return(m_vMessages.indexOf(mail));
    	} else {
    		return(-1);
    	}
    }
    
    /**
     * Retrieve the message record, at the specified index location.
     * @param index - to retrieve item
     * @return on success is the mail, otherwise null
     */
	public AbstractMailMessageDO getItemAt(int index) {
		// An index out of range returns null instead of throwing.
		if((index < m_vMessages.size()) && (index >= 0)) {
			return((AbstractMailMessageDO)m_vMessages.get(index));
		} else {
			return(null);
		}
	}

	/**
	 * Interface method for ListModel
	 * 
	 * @return the size of this list model.
	 */
	public int getSize() {
		return m_vMessages.size();
	}

	/**
	 * Interface method for ListModel
	 * 
	 * @return the current list item index.
	 */
	public int getSelectedIndex() {
		return m_CurrentIndex;
	}

	/**
	 * Interface method for ListModel
	 * 
	 * This notifies all the selection listeners. 
	 */
	public void setSelectedIndex(int index) {
		// Listeners are told even when the index is unchanged or outside the list.
		int previousIndex = m_CurrentIndex;
		m_CurrentIndex = index;
		notifySelectionListeners(previousIndex, index); 
	}

	
	/**
	 * Adds a data changed listener, once the data changes in the underlying model
	 * the listeners callback will be executed.
	 * @see #removeDataChangedListener
	 * @param l instance of data changed listener
	 */
	public synchronized void addDataChangedListener(DataChangedListener l) {
		synchronized(m_DataChangedListeners) {
			// A listener already registered is not added twice, so it is called once per change.
			if(!m_DataChangedListeners.contains(l)) {
				m_DataChangedListeners.add(l);
			}
		}
	}

	/**
	 * Removes a registered data changed listener.
	 * 
	 * @param l instance of data changed listener
	 */
	public void removeDataChangedListener(DataChangedListener l) {
		synchronized(m_DataChangedListeners) {
			if(m_DataChangedListeners.contains(l)) {
				m_DataChangedListeners.remove(l);
			}
		}
	}

	/**
	 * Gets a buffer of all registered listeners implementing the DataChangedListener interface.
	 * @return buffer filled with all data changed listeners, if none are registered an empty list is
	 * 		   returned.
	 */
	@SuppressWarnings("unchecked")
	public Vector<DataChangedListener> getDataChangedListeners() {
		// Returns a copy. Listeners added or removed later do not show in the returned Vector.
		DataChangedListener[] listeners = (DataChangedListener[])m_DataChangedListeners.toArray(new DataChangedListener[m_DataChangedListeners.size()]);
		Vector<DataChangedListener> values = new Vector<DataChangedListener>();
		for(DataChangedListener l : listeners)
		{
		    values.add(l);
		}
		return(values);
	}

	/**
	 * Adds a selection changed listener, once the selection changes in the underlying model
	 * the listeners selection changed callback will be executed.
	 * @see #removeSelectionListener
	 * @param l instance of selection listener
	 */
	public void addSelectionListener(SelectionListener l) {
		synchronized(m_SelectionListeners) {
			if(!m_SelectionListeners.contains(l)) {
				m_SelectionListeners.add(l);
			}
		}		
	}

	public void removeSelectionListener(SelectionListener l) {
		synchronized(m_SelectionListeners) {
			if(m_SelectionListeners.contains(l)) {
				m_SelectionListeners.remove(l);
			}
		}		
	}

	/**
	 * Gets a buffer of all addListener() listeners implementing the SelectionListener interface.
	 * @return buffer filled with all selection listeners, if none are registered an empty list is
	 * 		   returned.
	 */
	@SuppressWarnings("unchecked")
	public Vector<SelectionListener> getSelectionListeners() {
		SelectionListener[] listeners = (SelectionListener[])m_SelectionListeners.toArray(new SelectionListener[m_SelectionListeners.size()]);
		Vector<SelectionListener> values = new Vector<SelectionListener>();
		for(SelectionListener l : listeners)
		{
		    values.add(l);
		}
		return(values);
	}

	/**
	 * Add mail message record to the list.
	 * @param item to be added to the list.
	 */
	public void addItem(Object item) {
		// Any item that is not an AbstractMailMessageDO throws ClassCastException here.
		this.addItem((AbstractMailMessageDO)item);
	}

	@SuppressWarnings("unchecked")
	public void addItem(AbstractMailMessageDO item) {
		synchronized (m_vMessages) {
			m_vMessages.add(item);
			// Type 1 means added, at the index of the new last element. Listeners run while the
			// message list lock is held.
			notifyObservers(DataChangedListener.ADDED, m_vMessages.size() - 1);
		}
	}

	public void removeItem(int index) {
		synchronized (m_vMessages) {
			// An index out of range throws IndexOutOfBoundsException before any listener is told.
			m_vMessages.remove(index);
			notifyObservers(0, index);
		}
	}

	public void removeItem(final AbstractMailMessageDO mail) {
		synchronized (m_vMessages) {
			// The index must be read before removal. A mail not in the list yields -1, and
			// listeners are still told with -1.
			int index = m_vMessages.indexOf(mail);
			m_vMessages.remove(mail);
			notifyObservers(0, index);
		}
	}

	public void notifyChanged(final AbstractMailMessageDO mail) {
		synchronized (m_vMessages) {
			int index = m_vMessages.indexOf(mail);
			// Type 2 means changed. A mail not in the list is reported with index -1.
			notifyObservers(2, index);
		}
	}

	/**
	 * notify the data changed listeners that the list has changed.
	 * @param type of the change
	 * @param index of list item.
	 */
	@SuppressWarnings("unchecked")
	private void notifyObservers(int type, int index)
	{
		synchronized(m_DataChangedListeners)
		{
			if(m_DataChangedListeners != null && m_DataChangedListeners.size() > 0)
			{
				// The iterator is a snapshot, so a listener added during a callback is not called
				// until the next change. Listeners run under this lock, and also under the message
				// lock when called from add or remove.
				Iterator iter = m_DataChangedListeners.iterator();
				while(iter.hasNext())
				{
					((DataChangedListener)iter.next()).dataChanged(type, index);
				}
			}
		}
	}
	
	/**
	 * notify the selection listeners the selection in the list changed
	 * @param previousSelection index selected before the change
	 * @param currentSelection index selected now
	 */
	private void notifySelectionListeners(int previousSelection, int currentSelection)
	{
		synchronized(m_SelectionListeners)
		{
			if(m_SelectionListeners != null && m_SelectionListeners.size() > 0)
			{
				for(Object listener : m_SelectionListeners)
				{
					((SelectionListener)listener).selectionChanged(previousSelection, currentSelection);
				}
			}
		}
	}
	
	/**
	 * Retrieve the number of mail messages stored in memory.
	 * 
	 * @return the size
	 */
    public int size() {
    	synchronized(m_vMessages) {
    		return(m_vMessages.size());
    	}
    }
    
    /**
     * mark mail as read in the mail cache and notify observers/listeners of the change
     * 
     * @param mail to mark as read.
     */
    public void markMessageRead(final AbstractMailMessageDO mail) {
    	// A null mail is not marked. Listeners are told only when the mail is in the list.
    	if(mail != null) {
    		mail.markAsRead();
    	}
    	if(m_vMessages.contains(mail)) {
    		notifyObservers(2, m_vMessages.indexOf(mail));
    	}
    }
    
    /**
     * Return the first message object in the list
     * @return msg the first message object
     */
    public AbstractMailMessageDO getFirst()
    {
    	if( m_vMessages != null && !m_vMessages.isEmpty() )
    	{
	        // Null entries are skipped, so this returns the first non-null message, or null if
	        // there is none.
	        for(Object obj: m_vMessages)
	        {
	        	AbstractMailMessageDO mail = (AbstractMailMessageDO)obj;
	            if(mail != null)
	            {
	                return mail;
	            }
	        }
    	}
        return null;
    }
    
    /**
     * Returns the last mail message object in the list
     * @return msg last message object
     */
    public AbstractMailMessageDO getLast()
    {
    	AbstractMailMessageDO last = null;
    	if( m_vMessages != null && !m_vMessages.isEmpty() )
    	{
	        for(Object obj: m_vMessages )
	        {
	        	AbstractMailMessageDO mail = (AbstractMailMessageDO)obj;
	            if(mail != null)
	            {
	                last = mail;
	            }
	        }

    	}
    	return last;
    }

    /**
     * Return the next message relative to the current
     * location
     * @param AbstractMailMessageDO mc
     * @return AbstractMailMessageDO mc next mail message context 
     */
    public AbstractMailMessageDO getNext(AbstractMailMessageDO mc)
    {
        if(mc == null)
        {
            return null;
        }
        
        // A single-entry list holding mc goes on and wraps to getFirst, which returns mc itself.
        if(m_vMessages.size() <= 1 &&  !m_vMessages.contains(mc))
        {
            return null;
        }
        
        int location = m_vMessages.indexOf(mc);
        
        // Returns the next non-null entry after mc, wrapping to the first. For [a, b, c],
        // getNext(c) returns a.
        for(int i = location + 1; i < m_vMessages.size(); i++)
        {
            if(m_vMessages.get(i) != null && i != location)
            {
                return (AbstractMailMessageDO)m_vMessages.get(i);
            }
        }
       return getFirst();
    }
    
    
    /**
     * Return the previous message relative to the current 
     * location
     * @param AbstractMailMessageDO mc
     * @return AbstractMailMessageDO last mail message context
     */
    public AbstractMailMessageDO getPrev(final AbstractMailMessageDO mc)
    {
        if(mc == null)
        {
            return null;
        }
        
        if( m_vMessages.size() <= 1  &&  !m_vMessages.contains(mc))
        {
            return null;
        }
        
        int location = m_vMessages.indexOf(mc);
        
        //
        // falling one location is what we want
        //
        for(int i = location; i >= 0; i--)
        {
            if(m_vMessages.get(i) != null && i != location)
            {
                return (AbstractMailMessageDO)m_vMessages.get(i);
            }
        }
       return getLast();
    }
    
    /**
     * Returns the number of mail messages in the list
     * @return The size of the list,
     */ 
    public int getNumMessages()
    {
        // Flag 0x100 is the same value as the 256 passed as the log level.
        if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
        {
            RMLogger.getInstance().log( this, "m_vMessage.size(): ", RMLogger.DEBUG_CAT_FLOW);
        }
        return((m_vMessages != null) ? m_vMessages.size() : 0);
    }
    
    /**
     * Returns the number of unread mail messages in the list
     * @return The number of unread messages
     */
    public int getNumMessagesUnread()
    {
    	if( m_vMessages != null && !m_vMessages.isEmpty() )
    	{
	    	int count = 0;
	        for(Object obj : m_vMessages)
	        {
	        	AbstractMailMessageDO mc = (AbstractMailMessageDO)obj;
	            if(mc.isUnread())
	            {
	                count++;
	            }
	        }
	        return(count);
    	}
        return(0);
    }
}
