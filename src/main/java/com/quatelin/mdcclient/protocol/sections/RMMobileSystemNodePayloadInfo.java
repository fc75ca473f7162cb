/*
 * A payload type with no content of its own: formatProtocolSection always returns null instead of
 * a string.
 */
package com.quatelin.mdcclient.protocol.sections;

public class RMMobileSystemNodePayloadInfo extends AbstractSystemNodePayloadInfo
{
	


	/**
	 * @see com.quatelin.mdcclient.protocol.sections.AbstractSystemNodePayloadInfo#formatProtocolSection()
	 */
	public String formatProtocolSection()
	{
		return null;
	}

}
