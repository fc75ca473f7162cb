package com.quatelin.mdcclient.framework.rms;

import java.io.IOException;

/**
 * This interface helps persist a Data Object to the RMS Memory. All persistable
 * objects should implement it.
 */
public interface RMSPersistableDO {
	/**
	 * Return a byte array representation of a persistable object.
	 */

	public byte[] toByteArray() throws IOException;
}
