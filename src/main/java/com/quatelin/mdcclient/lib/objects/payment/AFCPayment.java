/*
 * Holds a payment request: an ID, whether it came in over NFC or QR, an integer pay type, and an
 * amount to charge. The amount stays zero unless the four-argument constructor or the setter
 * supplies it. Type and ID can be changed later; the pay type is fixed at construction.
 */
package com.quatelin.mdcclient.lib.objects.payment;

public class AFCPayment 
{
    public static enum TYPES { NFC_PAYMENT, QR_PAYMENT };

    protected TYPES m_Type;
    protected String m_ID;
    protected int m_PayType;
    protected int m_AmountToCharge = 0;

    public AFCPayment( String id_, TYPES type_, int paytype_ )
    {
        m_ID = id_;
        m_Type = type_;
        m_PayType = paytype_;
    }

    public AFCPayment( String id_, TYPES type_, int paytype_, int amount_ )
    {
        // Delegates to the three-argument constructor so that the ID, type and pay type are set in
        // one place before the amount.
        this( id_, type_, paytype_ );
        m_AmountToCharge = amount_;
    }

    public TYPES getType() { return m_Type; }
    public int getPayType() { return m_PayType; }
    public void setType( TYPES t ) { m_Type = t; }
    public String getID() { return m_ID; }
    public void setID( String id ) { m_ID = id; }
    public int getAmountToCharge(){ return m_AmountToCharge; }
    public void setAmountToCharge( int val ) { m_AmountToCharge = val; };
}
