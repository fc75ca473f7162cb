/*
 * Handles a CommandDO, returning a boolean and possibly throwing, and reports a version string.
 */
package com.quatelin.mdcclient.lib.interfaces;

import com.quatelin.mdcclient.lib.objects.CommandDO;

public interface CommandHandlerInterface
{
	String getVersion();
	boolean doYourStuff(CommandDO commandDO) throws Exception;
}
