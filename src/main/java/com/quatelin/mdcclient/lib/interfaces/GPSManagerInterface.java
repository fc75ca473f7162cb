/*
 * Supplies the last GPS information as a raw byte array.
 */
package com.quatelin.mdcclient.lib.interfaces;

public interface GPSManagerInterface
{
	byte[] getLastGPSInfo();
}
