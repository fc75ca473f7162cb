package com.quatelin.mdcclient.lib.interfaces;

import java.io.File;

/**
 * Receives the file to refresh and returns nothing.
 */
public interface AbstractFileRefresher
{
	/**	Functor to refresh returned file.										*/
	void refresh(File fileContainer);
}
