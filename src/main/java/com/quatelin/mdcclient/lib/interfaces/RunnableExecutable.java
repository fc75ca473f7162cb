/*
 * A Runnable that also offers execute(), which, unlike run(), may throw checked exceptions.
 */
package com.quatelin.mdcclient.lib.interfaces;

public interface RunnableExecutable extends Runnable
{
	void execute() throws Exception;
}
