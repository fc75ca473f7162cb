package com.milalia.eptt.core.contacts;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.common.WebserviceFailureResponse;
import com.milalia.eptt.core.common.WebserviceRequest;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;

/**
 * Fetches the contact, group and group member lists from the list web service (list syncer
 * version 3). Each request is a JSON WebserviceRequest; with voice privacy it is sent encrypted and
 * signed, without it as a plain body. The reply is parsed into a List and handed to the
 * ListCallback. start and stop resume and pause the processor.
 */
public final class ContactListSync extends TransactionProcessor {

    public interface ListCallback {
        void onStateChanged(int state);

        void onError(int error, String errorString);

        void onListReceived(List list);
    }

    /** The list web service address and user; all instances use the values set last. */
    private static String serviceUrl = null;
    private static String serviceUsername = null;

    private JsonParser parser;
    private VoicePrivacy vp;
    private ListCallback callback = null;
    private Callbacks processorCallbacks = new Callbacks();
    private int requestId = 0;
    /** Type of the list the answered request asks for: 0 contacts, 1 groups, 3 group members. */
    private int currentType = -1;
    /** Type of the list each queued request asks for, by its transaction. */
    private final Hashtable requestTypes = new Hashtable();

    final class Callbacks implements ProcessorListener {
        @Override
        public void onStateChanged(int state) {
            if (callback != null) {
                callback.onStateChanged(state);
            }
        }

        @Override
        public void onError(int type, String extra) {
            Debug.debug3(Debug.ERROR, "LS: error ", Integer.toString(type), ": ", extra);
            if (callback != null) {
                callback.onError(type, extra);
            }
        }

        /** Encrypted transactions sign themselves; plain bodies are not signed. */
        @Override
        public boolean requiresSigning() {
            return false;
        }

        @Override
        public String getPassword() {
            return null;
        }
    }

    public ContactListSync(EventQueue eventQueue, Network network, Util util, JsonParser parser, VoicePrivacy vp) {
        super(eventQueue, network, util, vp);
        super.setListener(processorCallbacks);
        super.setLogTag("LS");
        this.parser = parser;
        this.vp = vp;
    }

    /**
     * Sets the list web service address and user name for every list syncer.
     */
    public static void setServiceCredentials(String url, String username) {
        serviceUrl = url;
        serviceUsername = username;
    }

    public void setListener(ListCallback listener) {
        this.callback = listener;
    }

    /** Lets queued requests run again after stop. */
    public void start() {
        int state = getState();
        if (state == TransactionProcessorState.PAUSED || state == TransactionProcessorState.PAUSE_PENDING) {
            resume();
        }
    }

    /** Pauses the processor; a running request is allowed to finish. */
    public void stop() {
        pause();
    }

    /**
     * Queues a request for one list. type 0 asks for contacts, 1 for groups and 3 for the members
     * of group gid.
     */
    public void requestList(int type, int gid) {
        String service;
        switch (type) {
            case Protocol.LIST_TYPE_CONTACT:
                service = "ListContacts";
                break;
            case Protocol.LIST_TYPE_GROUP:
                service = "ListGroups";
                break;
            case Protocol.LIST_TYPE_GROUP_LIST_BASE:
                service = "ListGroupMembers";
                break;
            default:
                Debug.debug1(Debug.WARN, "LS: no list service for type ", Integer.toString(type));
                if (callback != null) {
                    callback.onError(WebserviceFailureResponse.FAILURE_BAD_REQUEST_PARAM, "type " + type);
                }
                return;
        }

        setCredentials(serviceUrl, serviceUsername);
        requestId++;

        String nonce = null;
        if (vp != null) {
            byte[] n = vp.getTransactionNonce();
            if (n != null) {
                nonce = Helpers.toHexString(n);
            }
        }
        WebserviceRequest request = new WebserviceRequest(service, (type == Protocol.LIST_TYPE_GROUP_LIST_BASE) ? gid : requestId, nonce);
        String body = parser.packListSyncRequest(request);
        Debug.debug2(Debug.DEBUG, "LS: requestList: ", service, body);

        if (vp != null) {
            EncryptedTransaction trans = new EncryptedTransaction(body);
            trans.setHeaders(WebserviceRequest.getHeaders());
            requestTypes.put(trans, Integer.valueOf(type));
            enqueue(trans);
        } else {
            final Hashtable headers = WebserviceRequest.getHeaders();
            FormTransaction trans = new FormTransaction(serviceUrl, null, body.getBytes()) {
                {
                    this.headers = headers;
                }
            };
            requestTypes.put(trans, Integer.valueOf(type));
            enqueue(trans);
        }
    }

    /**
     * A renamed contact changes the contact list on the server, so the contact list is fetched
     * again.
     */
    public void updateContact(String oldName, String newName) {
        Debug.debug3(Debug.DEBUG, "LS: updateContact: ", oldName, " -> ", newName);
        requestList(Protocol.LIST_TYPE_CONTACT, 0);
    }

    @Override
    protected void onResponse(byte[] data) {
        currentType = ((Integer) requestTypes.remove(currentTransaction)).intValue();
        List list = parser.parseListResponse(new String(data), currentType);
        if (list != null) {
            if (callback != null) {
                callback.onListReceived(list);
            }
            return;
        }
        WebserviceFailureResponse.Failure failure = parser.getLastError();
        int code = (failure != null) ? failure.code : WebserviceFailureResponse.FAILURE_OTHER;
        String details = (failure != null && failure.details != null)
                ? failure.details.param + "=" + failure.details.value : null;
        if (callback != null) {
            callback.onError(code, details);
        }
    }
}
