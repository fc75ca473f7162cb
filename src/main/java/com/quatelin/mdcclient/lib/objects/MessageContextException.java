/*
 * A checked exception; the no-argument form leaves its message null.
 */
package com.quatelin.mdcclient.lib.objects;

public class MessageContextException extends Exception 
{
	public MessageContextException() 
	{	
	}

	public MessageContextException(String message) 
	{
		super(message);
	}
}
