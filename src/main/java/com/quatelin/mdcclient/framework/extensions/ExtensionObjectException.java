/*
 * Checked exception for extension-object failures, with or without a message.
 */
package com.quatelin.mdcclient.framework.extensions;

public class ExtensionObjectException extends Exception
{
    public ExtensionObjectException(){
    }

    public ExtensionObjectException(String sMsg)
    {
        super(sMsg);
    }
}
