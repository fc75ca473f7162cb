/*
 * Keeps the account callback only through a WeakReference, so subclasses must call get() and allow
 * for null.
 */
package com.quatelin.mdcclient.peripherals.nfc;

import java.lang.ref.WeakReference;

public abstract class AbstractNFCReadHandler
{
    protected WeakReference<AccountCallback> mAccountCallback;

    public AbstractNFCReadHandler(AccountCallback accountCallback)
    {
        mAccountCallback = new WeakReference<AccountCallback>(accountCallback);
    }
}
