package com.quatelin.mdcclient.framework.listtypes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A 'threadsafe' queue class.
 */
public class Queue
{
	/**
	 * @link
	 * @clientCardinality 1
	 * @supplierCardinality 0..*
	 * @pdOid e1d0237a-15a7-4721-a1da-66e2b37a1044 */
	private Vector<Object> m_queue;
	
    /**
     * The anchor argument is not used; the queue starts with Vector's default capacity.
     */
    public Queue(MainAnchorPoint anchor)
        {
    	m_queue = new Vector<Object>();
    	}
    public Queue(int initialSize)
        {
        // Sizes below 1 fall back to Vector's default capacity, so 0 or a negative size never
        // throws.
        if (initialSize >= 1)
            {
            m_queue = new Vector<Object>(initialSize);
            }
        else
            {
            m_queue = new Vector<Object>();
            }
        }
	/**
	 * Adds a new element at the end of the queue.
	 */
    public synchronized void enQueue(Object obj)
        {
        m_queue.addElement(obj);        
        }
    /**
     * Adds an element to the top of the queue.
     * 
     * @param  obj  The element to be placed at the top of the queue.
     */
    public synchronized void enQueueAtTop(Object obj)
    	{
    	m_queue.insertElementAt(obj, 0);	
    	}
    /**
     * Removes an element from the top of the queue.
     * 
     * @return  An object which was at the top of the queue.
     */
    public synchronized Object deQueue()
        {
        // An empty queue yields null rather than an exception, so a queued null looks the same as
        // an empty queue.
        Object obj = null;
        
        if (!m_queue.isEmpty())
            {
            obj = m_queue.elementAt(0);
            m_queue.removeElementAt(0);
            }
        
        return obj;
        }
    /**
     * Tells whether the queue is empty.
     */
    public boolean isEmpty()
        {
        return (m_queue.isEmpty());    
        }
    public int size()
    	{
    	return m_queue.size();	
    	}
    public int availableRoom()
    	{
    	// Vector grows past its capacity, so this is the room left before the next growth, not a
    	// limit. For example, capacity 10 holding 4 items gives 6.
    	return m_queue.capacity() - m_queue.size();	
    	}
    /**
     * Removes an element from the top of the queue and returns it as a String.
     * 
     * @return  A queued object item in string form.
     */
    public synchronized String deQueueString()
        {
        // Java locks are re-entrant, so calling the synchronized deQueue here does not deadlock.
        Object obj = deQueue();
        // An empty queue or a null element gives a single space, never null.
        if (obj == null)
        	return " ";
        return obj.toString();
        }
    public void printQueue()
        {
        Enumeration<Object> enumerationOfQueue = m_queue.elements();
        while (enumerationOfQueue.hasMoreElements())
            {
            String nextQueueContent = String.valueOf(enumerationOfQueue.nextElement());
            // Each element is written only when log flag 0x100 is set.
            if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
                RMLogger.getInstance().log(this, nextQueueContent + " ", RMLogger.DEBUG_CAT_FLOW);
            }
        }
    public Object getNextInQueue()
    	{
    	// Throws NoSuchElementException on an empty queue, unlike deQueue, and leaves the element
    	// in place.
    	return m_queue.firstElement();	
    	}
    public Object getItemInQueue(int location)
    	{
    	// Throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
    	return m_queue.get(location);	
    	}
    public int getItemIndexInQueue(Object item)
    	{
    	// Matches by equals and returns -1 when the item is absent.
    	return m_queue.indexOf(item);	
    	}
    
    public boolean removeItemFromQueue(Object item)
    	{
    	// Removes only the first equal element and returns false if none matched.
    	return m_queue.remove(item);
    	}
}
