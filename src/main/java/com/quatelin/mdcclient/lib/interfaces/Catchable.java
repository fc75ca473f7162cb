/*
 * A RunnableExecutable that also reports whether it failed and why.
 */
package com.quatelin.mdcclient.lib.interfaces;

public interface Catchable extends RunnableExecutable
{
	boolean hasFailed();
	String getFailureMessage();
}
