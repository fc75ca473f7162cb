/*
 * Adds a device ID to the base payment record. The amount to charge keeps its default of zero,
 * because only the three-argument base constructor is used.
 */
package com.quatelin.mdcclient.lib.objects.payment;

public class AFCPayment_NFC extends AFCPayment
{
    private String m_DeviceID;

    public AFCPayment_NFC( String id_, TYPES type_, int paytype_, String deviceID_ )
    {
        super( id_, type_, paytype_ );
        m_DeviceID = deviceID_;
    }

    public String getDeviceID() { return m_DeviceID; }
    public void setDeviceID( String deviceID ) { m_DeviceID = deviceID; }
}
