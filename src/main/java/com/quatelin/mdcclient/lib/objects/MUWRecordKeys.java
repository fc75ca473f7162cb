package com.quatelin.mdcclient.lib.objects;

/**
 *
 * This class is a container for Manifest Unit-of-Work record keys.
 * 
 * Accessors and Mutators are not used. This class
 * is merely a container.
 * 
 */
public class MUWRecordKeys
{
    // Data members
    public int m_MUW_ID = 0;
    public int m_MUW_Key = 0;

    /**
     * Keys of the unit's two addresses, each paired with its history flag below.
     */
    public int m_MUW_Addr1_Key = 0;
    public int m_MUW_Addr2_Key = 0;

    public boolean m_MUW_Addr1_In_History = false;
    public boolean m_MUW_Addr2_In_History = false;
}
