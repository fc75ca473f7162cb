/*
 * Accepts a file name as a log when it contains both '[' and ']', in either order.
 */
package com.quatelin.mdcclient.debug;

import java.io.File;
import java.io.FilenameFilter;

public class RMLogFilter implements FilenameFilter
{

	@Override
	public boolean accept(File dir, String filename)
	{
		boolean retBool = false;
		if ((filename.indexOf("[") >= 0) && (filename.indexOf("]") >= 0))
		{
			retBool = true;
		}
		return retBool;
	}
}
