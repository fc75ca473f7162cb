/*
 * Checked exception that carries only an optional message.
 */
package com.quatelin.mdcclient.lib.objects;

public class WirelessClientException extends Exception
{
    public WirelessClientException()
    {
        super();
    }

    public WirelessClientException(String sMsg)
    {
        super(sMsg);
    }
}
