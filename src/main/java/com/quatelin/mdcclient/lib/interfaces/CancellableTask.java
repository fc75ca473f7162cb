/*
 * A named Runnable that reports failure with a message and can be cancelled.
 */
package com.quatelin.mdcclient.lib.interfaces;

public interface CancellableTask extends Runnable
{
	String getName();
	void setName(String taskName);
	boolean hasFailed();
	String getFailureMessage();
	boolean cancel();
}
