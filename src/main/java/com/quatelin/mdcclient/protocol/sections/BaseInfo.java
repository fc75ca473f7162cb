/*
 * Common base whose subclasses each render one protocol section string.
 */
package com.quatelin.mdcclient.protocol.sections;

public abstract class BaseInfo
{
	public abstract String formatProtocolSection();
}
