/*
 * Posts a form upload to a debugUpload.php endpoint through the inherited transaction queue, and
 * ignores the response. The constructor registers an inner listener that drops error and state
 * callbacks, reports that no signing is needed, and takes its password from a caller-provided
 * StringSupplier. setPasswordSupplier must therefore be called before any transaction asks for a
 * password. sendSupportEmail works out the URL once and then enqueues a FormTransaction carrying
 * the data and a sendEmail=true parameter.
 */
package com.milalia.eptt.core.control;

import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.Hashtable;

/**
 * Submits support emails to the service's debugUpload.php.
 */
public final class SupportEmailSender extends TransactionProcessor {
    
    /**
     * Supplies the password lazily, only at the moment the transaction processor asks for it.
     */
    public interface StringSupplier {
        String get();
    }
    
    private StringSupplier passwordSupplier = null;
    private NoOpListener listener = new NoOpListener();
    
    public SupportEmailSender(EventQueue eq, Network network, Util timer, VoicePrivacy vp) {
        super(eq, network, timer, vp);
        super.setListener(listener);
        super.setLogTag("SM");
    }
    
    public final void setPasswordSupplier(StringSupplier supplier) {
        passwordSupplier= supplier;
    }
    
    final class NoOpListener implements ProcessorListener {
        private SupportEmailSender owner = SupportEmailSender.this;
        
        @Override
        public final String getPassword() {
            // Throws NullPointerException if setPasswordSupplier was not called before a password is
            // requested.
            return owner.passwordSupplier.get();
        }
        
        @Override
        public final void onError(int arg0, String arg1) {}
        @Override
        public final void onStateChanged(int arg0) {}
        @Override
        public final boolean requiresSigning() {
            return false;
        }
    }
    
    @Override
    protected final void onResponse(byte[] arg0) {
        // Intentional NoOp.
    }
    
    public final void sendSupportEmail(byte[] data) {
        Hashtable params;
        params = new Hashtable(1);
        params.put("sendEmail", "true");
        
        // The URL is worked out only while it is unset, so later calls reuse the value stored on
        // the first call.
        if (super.url == null) {
            String peculiarProvisionUrl = "https://provision.example/provision/handset.php";
            final String REPLACE_ME = "handset.php";
            // Swaps the trailing script name of a fixed provisioning URL for debugUpload.php; an
            // index of 0 or -1 leaves url null and the error branch below runs.
            int index = peculiarProvisionUrl.indexOf(REPLACE_ME);
            if (index > 0) {
                super.url = peculiarProvisionUrl.substring(0, index) + "debugUpload.php";
            }
        }
        
        if (super.url != null) {            
            enqueue(new FormTransaction(super.url, params, data));
        } else {
            Debug.debug0(Debug.ERROR, "Cannot send support email. null URL.");
        }
    }
}
