package com.quatelin.mdcclient.framework.listtypes;

import java.util.Vector;

/**
 * A 'threadsafe' stack class.
 */
public class Stack
{
	/**
	 * @link
	 * @clientCardinality 1
	 * @supplierCardinality 0..*
	 * @pdOid acdf3f60-305d-4745-8cfe-d95d639a69d0 */
	private Vector<Object> m_stack;

	public Stack()
		{
		m_stack = new Vector<Object>();
		}
	public Stack(int initialSize)
	    {
		// Sizes below 1 fall back to Vector's default capacity instead of throwing.
		if (initialSize >=1)
			{
			m_stack = new Vector<Object>(initialSize);
			}
		else
		    {
		    m_stack = new Vector<Object>();
		    }
	    }
	/**
	 * Adds a new element at the end of the stack.
	 */
	public synchronized void push(Object obj)
		{
		m_stack.add(obj);
		}
	/**
	 * Removes an element from the end of the stack and returns it as an Object.
	 * 
	 * @return  The object which was at the end of the stack, or null if the stack is empty.
	 */
	public synchronized Object pop()
		{
		// An empty stack yields null, never an exception.
		if (m_stack.isEmpty())
			return null;
		else
			{
			Object retEl = m_stack.lastElement();
			// The last element added is removed first (LIFO).
			m_stack.removeElementAt(m_stack.size()-1);
			return retEl;
			}
		}
	/**
	 * Tells whether the stack is empty.
	 */
	public boolean isEmpty()
		{
		return (m_stack.isEmpty());
		}
    public int size()
    	{
    	return m_stack.size();	
    	}
    public int availableRoom()
    	{
    	// This is the room left before Vector grows, not a hard limit.
    	return m_stack.capacity() - m_stack.size();	
    	}
}
