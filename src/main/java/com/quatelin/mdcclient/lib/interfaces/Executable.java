/*
 * A single execute() action that may throw any checked Exception.
 */
package com.quatelin.mdcclient.lib.interfaces;

public interface Executable
{
	void execute() throws Exception;	
}
