/*
 * Runs the messaging side of the client over a queue of form transactions and a local cache of
 * message data. Public calls wrap each request in a task on the event queue, and the tasks call
 * back into the package-level helpers here, which build MessageTransaction objects and enqueue
 * them on the inherited queue. Each server reply arrives in onResponse as CRLF-separated KEY=value
 * lines and is routed by its RESPONSE value to a parser. The parsers fill two caches, a window of
 * list metadata and a most-recent-first list of full messages, and report to the registered
 * observer. Every parser and failure path clears currentTransaction.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageSort;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.MessagingResult;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.groups.ContactListManager;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends the transaction processor so it inherits the request queue and current transaction, and
 * serves as the public MessageManager API.
 */
public final class MessageManagerImpl extends TransactionProcessor implements MessageManager {
    /**
     * Holds paging and caching limits until setPlatformInfo replaces it; the constructor sizes
     * every container from these defaults.
     */
    PlatformInfo platformInfo = new PlatformInfo();
    /**
     * Static, so one value is shared by all instances and changed by setPlatformInfo. It is the
     * number of metadata slots in metaDataCache and the upper bound on messageCache entries.
     */
    public static int cacheSize;
    /**
     * Initial capacity for messageCache, two pages of messages with the cache on and one page with
     * it off.
     */
    private static int cacheCapacity;
    /**
     * Full Message objects, most recently fetched or read first; parseMessage drops the last entry
     * once the size reaches cacheSize.
     */
    Vector messageCache;
    /**
     * Metadata window of cacheSize slots; slot i holds the message at absolute list position
     * cacheStartIndex + i, and unfilled slots are null.
     */
    MessageMetaData[] metaDataCache;
    /**
     * Absolute list position of slot 0 of metaDataCache, taken from the server's STARTINDEX reply.
     */
    private int cacheStartIndex = 0;
    private TransactionCallbacks callbacks;
    /**
     * Never null: registerObserver falls back to nullObserver, so callers can report without
     * checking.
     */
    Observer observer;
    private NullObserver nullObserver;
    private ContactListManager.Session transport;
    private EventQueue eventQueue;
    /**
     * Sort order sent with each list request as SORTORDER; starts at 1.
     */
    int sortOrder;
    /**
     * Gates onMessageNotification and refreshStatusList.
     */
    boolean enabled;
    boolean refreshPending;
    /**
     * Server TOTAL, then adjusted locally: addToMetaDataCache adds one and removeFromMetaDataCache
     * subtracts one.
     */
    int totalMessages;
    int unopenedMessages;
    {
        // The callbacks object must exist before the constructor body runs, because the
        // constructor hands it to setListener; an instance initializer runs before that body.
        nullObserver = new NullObserver();
        observer = nullObserver;
        transport = null;
        callbacks = new TransactionCallbacks();
        sortOrder = 1;
        enabled = true;
        refreshPending = false;
        totalMessages = 0;
        unopenedMessages = 0;
    }
    public MessageManagerImpl(EventQueue eventQueue,
                              Network network, Util util, VoicePrivacy voicePrivacy) {
        // The processor is wired to the callbacks and the "MM" log tag before any transaction can
        // be queued.
        super(eventQueue, network, util, voicePrivacy);
        super.setListener(callbacks);
        super.setLogTag("MM");
        this.eventQueue = eventQueue;
        // With the default of 10 per page and 3 cached pages, for example, capacity is 20 and
        // cacheSize is 30.
        cacheCapacity = platformInfo.messagesPerPage * 2;
        cacheSize = platformInfo.messagesPerPage * platformInfo.maxMessagePagesToCache;

        // Replaces the inherited queue with one sized for a page of requests plus one, growing by
        // one at a time.
        queue = new Vector(platformInfo.messagesPerPage + 1, 1);
        messageCache = new Vector(cacheCapacity, platformInfo.messagesPerPage);
        metaDataCache = new MessageMetaData[cacheSize];
    }

    // ----------------------------------------------------------------
    // Utility methods
    // ----------------------------------------------------------------
    private static Vector splitList(String input, Character deliminator) {
        Vector result = null;
        if ((input != null) && (input.length() > 0)) {
            result = new Vector();
            int start = 0;
            int delim = 0;
            while (start < input.length()) {
                delim = input.indexOf(deliminator.charValue(), start);
                // No delimiter left, so the remaining tail is the last field and the list is
                // returned at once.
                if ((delim < 0) && (start < input.length())) {
                    // Grab the last one incase there was no trailing delimiter
                    try {
                        result.addElement(input.substring(start));
                    }
                    catch (Exception e) {
                        // Just incase...
                    }
                    return(result);
                } else {
                    result.addElement(input.substring(start, delim));
                }
                // Steps past the delimiter; if it was the last character, start equals the length
                // and the loop ends with no empty trailing field.
                start = delim+1;
            }
          }

        return(result);
    }


    /**
     * Queues a GET_MESSAGE_LIST request for the given page number unless a covering request is
     * already waiting. With the cache on, the request starts up to two pages earlier so that pages
     * before and after the wanted one arrive in one reply.
     */
    private void requestMessagePage(int startingPage)
    {
        int page = startingPage;
        Debug.debug1(Debug.DEBUG, "MM: getMessageListInternal: ", Integer.toString(page));

        // If this page, or one after it is already on the transaction queue, do
        // nothing.
        boolean requestInQueue = false;
        int vs = queue.size();
        MessageTransaction m;

        for (int i=0; i<vs; i++) {
            m = (MessageTransaction)queue.elementAt(i);
            // A queued list request whose original page lies in [page, page +
            // maxMessagePagesToCache) suppresses this one; with page 4 and 3 cached pages, queued
            // requests for pages 4, 5 or 6 match.
            if ( (m.type == MessagingTransactionType.GET_MESSAGE_LIST) &&
                 (m.page >= page) &&
                 (m.page < (page + platformInfo.maxMessagePagesToCache)) ) {
                Debug.debug2(Debug.DEBUG, "MM: pageRequestInQueue: request for page ",
                             Integer.toString(page),
                             " already queued.");
                requestInQueue = true;
                break;
            }
        }

        if (!requestInQueue) {
            // If the cache is enabled and the requested page is 2 or less, just get page "one",
            // else request from 2 pages before the requested page.
            // Without the cache, request the page itself
            int reqPage = 1;
            int startIndex = 0;
            if (platformInfo.messageCacheEnabled
                && page > 2) {
                // Centres the window: asking for page 5 requests from page 3.
                reqPage = page - 2;
                // Cap the number of pages to request
                int maxPage = totalMessages / platformInfo.messagesPerPage;
                if (totalMessages % platformInfo.messagesPerPage != 0) {
                    maxPage ++;
                }
                // maxPage becomes the last starting page from which a full window still fits. With
                // 42 messages, 10 per page and 3 cached pages, there are 5 pages and maxPage is 3,
                // so a request for page 6 starts at page 3, not 4. With 15 messages maxPage is 0
                // and no cap applies.
                maxPage = maxPage - (platformInfo.maxMessagePagesToCache - 1);
                // If maxPage is > 0 cap the request page
                if (maxPage > 0 &&
                    reqPage > maxPage) {
                    reqPage = maxPage;
                }
            } else if (!platformInfo.messageCacheEnabled) {
                reqPage = page;
            }

            // Converts the 1-based page to a 0-based row index: page 3 with 10 per page gives 20.
            startIndex = (reqPage - 1) * platformInfo.messagesPerPage;
            Debug.debug3(Debug.DEBUG, "MM: Requesting page: ", Integer.toString(reqPage), ", StartIndex=", Integer.toString(startIndex));
            MessageTransaction trans = new MessageTransaction();
            trans.type = MessagingTransactionType.GET_MESSAGE_LIST;
            trans.startIndex = startIndex;
            // Keeps the page the caller asked for, not reqPage; the duplicate check above and an
            // empty-list reply both use it.
            trans.page = page;
            Debug.debug1(Debug.DEBUG, "MM: OrigPage=", Integer.toString(trans.page));
            trans.addPostParam("COMMAND", "GetMessageList");
            trans.addPostParam("SORTORDER", MessageSort.toString(sortOrder));
            trans.addPostParam("STARTINDEX", Integer.toString(trans.startIndex));

            int num = 0;
            // With the cache on, a whole window of cacheSize rows is fetched, e.g. 30; without it,
            // one page.
            if (platformInfo.messageCacheEnabled) {
                num = cacheSize;
            } else {
                Debug.debug1(Debug.DEBUG, "MM: numrows=", Integer.toString(platformInfo.messagesPerPage));
                num = platformInfo.messagesPerPage;
            }

            trans.addPostParam("NUMROWS", Integer.toString(num));

            enqueue(trans);
        }
    }

    /**
     * Reports a failed transaction to the observer with the result code one above the server code,
     * so CODE=3 becomes 4. It needs a current MessageTransaction and clears it afterwards. DETAILS
     * may be absent and is only logged.
     */
    private void handleTransactionFailure(int failureCode,
                                          Hashtable htResults) {
        String detail = (String) htResults.get("DETAILS");

        Debug.debug3(Debug.DEBUG, "MM: TransactionFailure: ", Integer.toString(failureCode), ":", detail);

        observer.result(((MessageTransaction) currentTransaction).type,
                        ((MessageTransaction) currentTransaction).messageId,
                        failureCode + 1);

        currentTransaction = null;
    }

    /**
     * Puts a just-read message at the front of the metadata window, marked OPENED. A mid that is
     * already present returns early and leaves the window and totalMessages unchanged.
     */
    private void addToMetaDataCache (Message msg) {
        Debug.debug1(Debug.DEBUG, "MM: checkAddAddMesgToMMDCache: ", Integer.toString(msg.mid));
        for (int i = 0; i < cacheSize; i++) {
            if (metaDataCache[i] != null && metaDataCache[i].mid == msg.mid) {
                return;
            }
        }

        Debug.debug1(Debug.DEBUG, "MM: message not found in cache: ", Integer.toString(msg.mid));
        // Shift the cache down, dropping the oldest message
        for (int i = cacheSize - 1; i > 0; i--) {
            metaDataCache[i] = metaDataCache[i - 1];
        }

        MessageMetaData mmd = new MessageMetaData();
        mmd.mid = msg.mid;
        mmd.from = msg.sender;
        mmd.status = MessageMetaData.Status.OPENED;
        mmd.group = msg.receiverGroup;
        mmd.timestamp = msg.timestamp;
        mmd.type = msg.type;
        mmd.summary = msg.summary;
        metaDataCache[0] = mmd;

        // The count grows only for a newly inserted entry, which keeps it in step with the window.
        totalMessages ++;
        Debug.debug1(Debug.DEBUG, "MM: totalMessages=", Integer.toString(totalMessages));
        for (int i = 0; i < platformInfo.messagesPerPage; i ++) {
            if (metaDataCache[i] != null) {
                Debug.debug3(Debug.DEBUG, "MM: cache[", Integer.toString(i), "]=", metaDataCache[i].toString());
            } else {
                Debug.debug2(Debug.DEBUG, "MM: cache[", Integer.toString(i), "]=null");
            }
        }

    }

    /**
     * Rebuilds the metadata window from a MessageList reply. TOTAL, UNOPENED and STARTINDEX update
     * the counters, and a missing or unparsable one keeps its old value. MID lists the ids, and
     * each id is itself a key whose value holds from, timestamp in seconds, type, status, group
     * and summary. Optional ';'-separated receivers, total, received and opened can follow.
     */
    private void parseMessageList(Hashtable msgHash) {
        String cacheNdx = null;
        String mmd = null;
        int cnt = 0;

        // Clean out the current MMD cache
        for (int i=0; i < cacheSize; i++) {
            metaDataCache[i] = null;
        }

        cacheNdx = (String) msgHash.get("TOTAL");
        if (cacheNdx != null) {
            try {
                totalMessages = Integer.parseInt(cacheNdx);
            }
            catch (Exception e) {
            }
        } else {
            Debug.debug0(Debug.WARN, "MM: TOTAL messages missing");
        }

        Debug.debug1(Debug.DEBUG, "MM: got total=", Integer.toString(totalMessages));

        cacheNdx = (String) msgHash.get("UNOPENED");
        if (cacheNdx != null) {
            try {
                unopenedMessages = Integer.parseInt(cacheNdx);
            }
            catch (Exception e) {
            }
        } else {
            Debug.debug0(Debug.WARN, "MM: UNOPENED messages missing");
        }
        Debug.debug1(Debug.DEBUG, "MM: got unopened=", Integer.toString(unopenedMessages));

        cacheNdx = (String) msgHash.get("STARTINDEX");
        if (cacheNdx != null) {
            try {
                cacheStartIndex = Integer.parseInt(cacheNdx);
            }
            catch (Exception e) {
            }
        } else {
            Debug.debug0(Debug.WARN, "MM: STARTINDEX missing");
        }
        Debug.debug1(Debug.DEBUG, "MM: got startIndex=", Integer.toString(cacheStartIndex));

        cacheNdx = (String) msgHash.get("MID");
        if (cacheNdx != null) {
            int j = 0;
            Vector v1 = splitList(cacheNdx, new Character(','));
            if (v1 != null && v1.size() > 0) {
                cnt = (int) v1.size();
                Vector msgMetaData = new Vector(cnt);

                Debug.debug2(Debug.DEBUG, "MM: Got ", Integer.toString(cnt), " MMDs");
                for (int i = 0; i < cnt; i++) {
                    cacheNdx = (String) v1.elementAt(i);
                    MessageMetaData tempMMD = new MessageMetaData();
                    // An unparsable id leaves mid at its default but the entry is still built and
                    // stored.
                    try {
                        tempMMD.mid = Integer.parseInt(cacheNdx);
                    }
                    catch (Exception e) {
                    }
                    mmd = (String) msgHash.get(cacheNdx);
                    if (mmd != null) {
                        Vector v2 = splitList(mmd, Character.valueOf(','));
                        // v2 is never null here, because a non-empty value gives a non-empty list;
                        // an empty value would give null.
                        Debug.debug3(Debug.DEBUG, "MM: got ", cacheNdx, "(" + v2.size() + ")=", mmd);
                        try {
                            int prms = 0;
                            tempMMD.from = (String) v2.elementAt(prms++);
                            // The server sends seconds; multiplying by 1000L gives the
                            // milliseconds Date expects, so 60 becomes 60000.
                            tempMMD.timestamp = new Date(Long.parseLong((String) v2.elementAt(prms++)) * 1000L);
                            tempMMD.type = Integer.parseInt((String) v2.elementAt(prms++));
                            tempMMD.status = Integer.parseInt((String) v2.elementAt(prms++));
                            tempMMD.group = (String) v2.elementAt(prms++);
                            // Empty group and summary fields become null so observers can test for
                            // absence.
                            if (tempMMD.group != null && tempMMD.group.length() == 0) {
                                tempMMD.group = null;
                            }
                            tempMMD.summary = (String) v2.elementAt(prms++);
                            if (tempMMD.summary != null & tempMMD.summary.length() == 0) {
                                tempMMD.summary = null;
                            }

                            // Optional receiver contacts, separated by ';'
                            if (v2.size() > prms) {
                                String rcvrC = (String) v2.elementAt(prms++);
                                Vector rcpts = splitList(rcvrC, Character.valueOf(';'));
                                if (rcpts != null) {
                                    int rcptsSize = rcpts.size();
                                    Debug.debug2(Debug.DEBUG, "MM: Parse ", Integer.toString(rcptsSize), " receiverContacts");
                                    tempMMD.receiverContacts = new String[rcptsSize];
                                    for (int n = 0; n < rcptsSize; n++) {
                                        tempMMD.receiverContacts[n] = (String) rcpts.elementAt(n);
                                        Debug.debug1(Debug.DEBUG, "MM: Add contact ", tempMMD.receiverContacts[n]);
                                    }
                                }
                            }
                            // If the receiver contacts array is not filled in, add the from
                            if ((tempMMD.receiverContacts == null) || (tempMMD.receiverContacts.length == 0)) {
                                tempMMD.receiverContacts = new String[1];
                                tempMMD.receiverContacts[0] = tempMMD.from;
                            }
                            // Optional delivery/receipt counts
                            if (v2.size() > prms) {
                                tempMMD.total = Integer.parseInt((String) v2.elementAt(prms++));

                            }
                            if (v2.size() > prms) {
                                tempMMD.received = Integer.parseInt((String) v2.elementAt(prms++));
                            }
                            if (v2.size() > prms) {
                                tempMMD.opened = Integer.parseInt((String) v2.elementAt(prms++));
                            }
                        } catch (Exception e) {
                            // Just incase something goes terribly wrong
                        }
                    }
                    msgMetaData.addElement(tempMMD);
                    // Entries beyond the window size are parsed but not cached.
                    if (j < metaDataCache.length) {
                        Debug.debug3(Debug.DEBUG, "MM: mmdCache[", Integer.toString(j), "] = ", tempMMD.toString());
                        metaDataCache[j] = tempMMD;
                    }
                    j++;
                }
            }
        }

        // An id list with no ids reports the counts with a null list, tagged with the originally
        // requested page.
        if (cnt == 0) {
            // Just deliver whatever the heck it is
            observer.list(totalMessages, unopenedMessages,
                          ((MessageTransaction) currentTransaction).page, null);

        } else {
            deliverCachedList();
        }
        currentTransaction = null;
    }

    /**
     * Linear search of messageCache; a hit is moved to index 0, so frequently read messages stay
     * near the front.
     */
    private Message findCachedMessage(int mid) {
        Message msg = null;
        int sz = messageCache.size();
        for (int i = 0; i < sz; i++) {
            msg = (Message) messageCache.elementAt(i);
            if (msg != null && msg.mid == mid) {
                // Move the found message to the top of the cache
                messageCache.removeElementAt(i);
                messageCache.insertElementAt(msg, 0);
                return (msg);
            }

        }

        return(null);
    }

    /**
     * Checks only the waiting queue; the transaction in progress is not compared.
     */
    final boolean isTransactionQueued(int type, int messageId) {
        int vs = queue.size();
        for (int i = 0; i < vs; i++) {
            MessageTransaction m = (MessageTransaction) queue.elementAt(i);
            if (m.type == type && m.messageId == messageId) {
                return true;
            }
        }
        return false;
    }

    // Always restarts the message list from the first page
    final void requestFirstMessagePage(int page) {
        requestMessagePage(1);
    }

    /**
     * Package entry point for the tasks; it has the same move-to-front effect as
     * findCachedMessage.
     */
    final Message getCachedMessage(int mid) {
        return findCachedMessage(mid);
    }

    /**
     * Unlike findCachedMessage, this lookup leaves the window order unchanged.
     */
    final MessageMetaData findCachedMetaData(int mid) {
        for (int i = 0; i < cacheSize; i++) {
            if (metaDataCache[i] != null && metaDataCache[i].mid == mid) {
                return metaDataCache[i];
            }
        }
        return null;
    }

    final int getProcessorState() {
        return super.getState();
    }

    /**
     * Removes one entry by mid, closing the gap and lowering totalMessages by one. An absent mid
     * only logs a warning and changes no count.
     */
    final void removeFromMetaDataCache(int mid) {
        Debug.debug1(Debug.DEBUG, "MM: deleteMesgFromMMDCache: ", Integer.toString(mid));
        for (int i = 0; i < cacheSize; i++) {
            if (metaDataCache[i] != null && metaDataCache[i].mid == mid) {
                Debug.debug1(Debug.DEBUG, "MM: found mmd to delete at index=", Integer.toString(i));
                // Shift the following entries up over the deleted one
                for (int j = i; j < cacheSize - 1; j++) {
                    metaDataCache[j] = metaDataCache[j + 1];
                }
                metaDataCache[cacheSize - 1] = null;
                totalMessages--;
                return;
            }
        }
        Debug.debug1(Debug.WARN, "MM: Message not found in MMDCache: ", Integer.toString(mid));
    }

    /**
     * Removes the first message with this mid, if any; no counters change.
     */
    final void removeFromMessageCache(int mid) {
        int sz = messageCache.size();
        Debug.debug3(Debug.DEBUG, "MM: deleteMesgFromCache: ", Integer.toString(mid), ", size=", Integer.toString(sz));
        for (int i = 0; i < sz; i++) {
            Message msg = (Message) messageCache.elementAt(i);
            if (msg != null && msg.mid == mid) {
                Debug.debug3(Debug.DEBUG, "MM: found mesg to delete at index=", Integer.toString(i), ", size=",
                             Integer.toString(messageCache.size()));
                messageCache.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Parses "KEY=value\r\n" pairs into a table. The key ends at the first '=', so a value may
     * contain '=' but a key cannot. A repeated key keeps its last value. Parsing stops at a pair
     * with no closing CRLF, which is dropped, or when no '=' remains.
     * "CODE=0\r\nRESPONSE=Message\r\n" gives CODE→0 and RESPONSE→Message.
     */
    private static Hashtable parseKeyValues(String input) {
        Hashtable result = new Hashtable();
        String debugNdx = null;
        String debugMsg = "MM: buildHT1 returning at loc ";

        int lastLoc = 0;
        int delim = lastLoc;
        int nxtLine = lastLoc;
        while (true) {
            delim = input.indexOf('=', lastLoc);
            if ((delim >= 0)) {
                String key = input.substring(lastLoc, delim);
                nxtLine = input.indexOf("\r\n", delim + 1);
                if (nxtLine >= 0) {
                    // There is a token, add it
                    String value = input.substring(delim + 1, nxtLine);

                    result.put(key, value);
                    // Skips the two CRLF characters so the next key starts cleanly.
                    lastLoc = nxtLine + 2;
                } else {
                    debugNdx = Integer.toString(delim + 1);
                    debugMsg = "MM: buildHT2 returning at loc ";
                    break;
                }
            } else {
                debugNdx = Integer.toString(lastLoc);
                break;
            }
        }

        Debug.debug1(Debug.DEBUG, debugMsg, debugNdx);

        return (result);
    }

    /**
     * Builds a Message from a single-message reply, caches it and reports it. If the running
     * transaction was a send, the observer gets a SUCCESS result carrying the new mid instead of
     * the message. A reply without MID reports result code 100.
     */
    private void parseMessage(Hashtable msgHash) {
        Message msg = null;

        String cacheNdx = null;

        msg = new Message();
        cacheNdx = (String) msgHash.get("MID");
        if (cacheNdx != null) {
             // Get all the MetaData about the message
             try {
                 msg.mid = Integer.parseInt(cacheNdx);
             }
             catch (Exception e) {
                 // Just incase the MID is not there for some reason...
             }

             msg.sender = (String) msgHash.get("FROM");
             msg.receiverGroup = (String) msgHash.get("TOGROUP");
             String rcvrC = (String) msgHash.get("TOCONTACTS");
             if (rcvrC != null) {
                 // Receivers here are ','-separated, while list replies use ';' inside a field.
                 Vector rcpts = splitList(rcvrC, Character.valueOf(','));
                 if (rcpts != null) {
                     int rcptsSize = rcpts.size();
                     msg.receiverContacts = new String[rcptsSize];
                     for (int n = 0; n < rcptsSize; n++) {
                         msg.receiverContacts[n] = (String) rcpts.elementAt(n);
                         Debug.debug1(Debug.DEBUG, "MM: Add contact ", msg.receiverContacts[n]);
                     }
                 }
             }
             // If the receiver contacts array is not filled in, add the from
             if ((msg.receiverContacts == null) || (msg.receiverContacts.length == 0)) {
                 msg.receiverContacts = new String[1];
                 msg.receiverContacts[0] = msg.sender;
             }

             // Type is a bit set: 1 when TEXTMSG is present and 2 when IMAGEMSG is present, so a
             // message with both is 3.
             msg.type = 0;
             if (msgHash.get("TEXTMSG") != null) {
                 msg.message = (String) msgHash.get("TEXTMSG");
                 msg.type |= 1;
             }
            if (msgHash.get("IMAGEMSG") != null) {
                msg.imageMessage = (String) msgHash.get("IMAGEMSG");
                msg.type |= 2;
            }
            msg.summary = (String) msgHash.get("SUMMARY");
             String tempTime = (String) msgHash.get("TIMESTAMP");
             if (tempTime != null) {
                 try {
                     // Seconds are converted to milliseconds; an unparsable value leaves timestamp
                     // unset.
                     msg.timestamp = new Date(Long.parseLong(tempTime) * 1000L);

                 }
                 catch (Exception e) {
                     // We tried all we can to set the time
                 }
             }

             if (platformInfo.messageCacheEnabled) {
                // Get the meta data (if the full response does not come back, we'll get rid of it) and
                // put it in the cache
                addToMetaDataCache(msg);

                // Look for the message in the message cache and then remove and add
                // it to the top of the list
                Message tmpRec = null;

                // Remove from the cache
                tmpRec = findCachedMessage(msg.mid);
                if (tmpRec != null) {
                    messageCache.removeElement(tmpRec);
                }
                // Add it to the top of the message cache, dropping the last entry if the cache is full

                if (messageCache.size() == cacheSize) {
                    messageCache.removeElementAt(cacheSize - 1);
                }
                messageCache.insertElementAt(msg, 0);
            }

            // If this is a send operation, send the MID up instead of the message
            if (((MessageTransaction) currentTransaction).type == MessagingTransactionType.SEND_MESSAGE) {
                observer.result(MessagingTransactionType.SEND_MESSAGE, msg.mid, MessagingResult.SUCCESS);
            } else {
                observer.message(msg);
            }
       } else {
           Debug.debug0(Debug.WARN, "MM: MID missing");
           observer.result(((MessageTransaction) currentTransaction).type,
                               ((MessageTransaction) currentTransaction).messageId, 100);

       }
       currentTransaction = null;
    }


    /**
     * Parses a StatusList reply: MID lists ids, and each id key holds "total,received,opened". A
     * bad or short value keeps the defaults for the remaining counts. The observer is called only
     * when at least one id was listed.
     */
    private void parseStatusList(Hashtable msgHash)
    {
        String cacheNdx = null;
        String mmd = null;
        int cnt = 0;
        Vector msgMetaData = null;

        cacheNdx = (String) msgHash.get("MID");
         if (cacheNdx != null) {
             int i = 0;
             Vector v1 = splitList(cacheNdx, new Character(','));
             if (v1 != null && v1.size() > 0) {
                 cnt = (int) v1.size();
                 msgMetaData = new Vector(cnt);

                 Debug.debug2(Debug.DEBUG, "MM: Got ", Integer.toString(cnt), " MSMDs");
                 for (i = 0; i < cnt; i++) {
                     cacheNdx = (String) v1.elementAt(i);
                     MessageStatusMetaData tempMMD = new MessageStatusMetaData();
                     try {
                         tempMMD.mid = Integer.parseInt(cacheNdx);
                     }
                     catch (Exception e) {
                     }
                     mmd = (String) msgHash.get(cacheNdx);

                     if (mmd != null) {
                         Debug.debug3(Debug.DEBUG, "MM: got ", cacheNdx, "=", mmd);
                         Vector v2 = splitList(mmd, Character.valueOf(','));
                         try {
                             int prms = 0;
                             tempMMD.total = Integer.parseInt((String) v2.elementAt(prms++));
                             tempMMD.received = Integer.parseInt((String) v2.elementAt(prms++));
                             tempMMD.opened = Integer.parseInt((String) v2.elementAt(prms++));
                         } catch (Exception e) {
                             // Just incase something goes terribly wrong
                         }
                     }
                     msgMetaData.addElement(tempMMD);
                 }
             }
         }
        if (cnt > 0) {
            MessageStatusMetaData[] result = new MessageStatusMetaData[cnt];
            // The array passed has exactly cnt slots, so toArray fills and returns that same
            // array.
            observer.statusList((MessageStatusMetaData[]) msgMetaData.toArray(result));

        }

        currentTransaction = null;
    }

    /**
     * Parses a MessageState reply: RECEIVERS lists usernames, and each username key holds received
     * flag, received time, opened flag and opened time, with flags as 1 for true and times in
     * seconds. A missing MID keeps the default mid, and nothing is delivered when no receivers are
     * listed.
     */
    private void parseDeliveryStatus(Hashtable msgHash)
    {
        MessageDeliveryStatus deliveryState = new MessageDeliveryStatus();
        String cacheNdx = null;
        String mmd = null;
        int cnt = 0;
        MessageDeliveryStatus.RecipientInfo[] msgMetaData = null;

        cacheNdx = (String) msgHash.get("MID");
        if (cacheNdx != null) {
            try {
                deliveryState.mid = Integer.parseInt(cacheNdx);
            } catch (Exception e) {
            }
        } else {
            Debug.debug0(Debug.WARN, "MM: MID missing");
        }
         Debug.debug1(Debug.DEBUG, "MM: got message state for MID=", Integer.toString(deliveryState.mid));

        cacheNdx = (String) msgHash.get("RECEIVERS");
        if (cacheNdx != null) {
            int i = 0;
            Vector v1 = splitList(cacheNdx, new Character(','));
            if (v1 != null && v1.size() > 0) {
                cnt = (int) v1.size();
                msgMetaData = new MessageDeliveryStatus.RecipientInfo[cnt];

                Debug.debug2(Debug.DEBUG, "MM: Got ", Integer.toString(cnt), " Users");
                for (i = 0; i < cnt; i++) {
                    msgMetaData[i] = new MessageDeliveryStatus.RecipientInfo();

                    msgMetaData[i].username = (String) v1.elementAt(i);
                    mmd = (String) msgHash.get(msgMetaData[i].username);

                    if (mmd != null) {
                        Debug.debug3(Debug.DEBUG, "MM: got ", msgMetaData[i].username, "=", mmd);
                        Vector v2 = splitList(mmd, Character.valueOf(','));
                        try {
                            int prms = 0;
                            msgMetaData[i].received = (Integer.parseInt((String) v2.elementAt(prms++)) == 1);
                            // Long.parseLong makes the product a long, so the int literal 1000
                            // cannot overflow here.
                            msgMetaData[i].receivedTimestamp = new Date(Long.parseLong((String) v2.elementAt(prms++))* 1000);

                             msgMetaData[i].opened = (Integer.parseInt((String) v2.elementAt(prms++)) == 1);
                             msgMetaData[i].openedTimestamp = new Date(Long.parseLong((String) v2.elementAt(prms++))* 1000);
                        } catch (Exception e) {
                             // Just incase something goes terribly wrong
                        }
                    }
                }
            }
        }
        if (cnt > 0) {
            deliveryState.userInfo = msgMetaData;
            observer.deliveryStatus(deliveryState);
        }
       currentTransaction = null;
    }



    /**
        * Delivers the meta data cache to the observer as a message list.
        */
    final void deliverCachedList()
    {
        Debug.debug0(Debug.DEBUG, "MM: getCachedMessageList");
        // Copies all cacheSize slots, nulls included, so the observer gets its own array rather
        // than the live window.
        MessageMetaData[] result = new MessageMetaData[cacheSize];
        for (int i=0; i<cacheSize; i++) {
            result[i] = metaDataCache[i];
        }
        // The page reported is the first page of the window, not the one requested:
        // cacheStartIndex 20 with 10 per page gives page 3.
        observer.list(totalMessages, unopenedMessages, (cacheStartIndex/platformInfo.messagesPerPage + 1), result);
    }

    /**
     * Queues a status list request unless one is already in progress. Only currentTransaction is
     * checked, so a waiting one in the queue does not stop another.
     */
    final void requestStatusList()
    {
        Debug.debug0(Debug.DEBUG, "MM: getStatusList");
        if (currentTransaction != null &&
            ((MessageTransaction) currentTransaction).type == MessagingTransactionType.GET_STATUS_LIST) {
            Debug.debug0(Debug.DEBUG, "MM: Currently running a get status list");
        } else {
            MessageTransaction trans = new MessageTransaction();
            trans.type = MessagingTransactionType.GET_STATUS_LIST;

            trans.addPostParam("COMMAND", "GetStatusList");

            enqueue(trans);
        }
    }

    // ----------------------------------------------------------------
    // TransactionProcessor.ProcessorListener methods
    // ----------------------------------------------------------------

    final class TransactionCallbacks
            implements TransactionProcessor.ProcessorListener {

        /**
         * Refers to the enclosing manager through MessageManagerImpl.this in an instance
         * initializer.
         */
        private MessageManagerImpl manager;
        {
            manager = MessageManagerImpl.this;
        }

        /**
         * Requires setTransport to have been called first; transport starts as null.
         */
        public final String getPassword() {
            return (manager.transport.getToken());
        }

        public final boolean requiresSigning() {
            return (manager.transport.isReady());
        }

        public final void onStateChanged(int state) {
            manager.observer.stateChange(state);
        }

        public final void onError(int error, String reason) {

            Debug.debug3(Debug.DEBUG, "MM: error: ", Integer.toString(error), ":", reason);
            // An error with no transaction in progress is reported with type and mid of -1.
            int type = -1, mid = -1;
            if (currentTransaction != null) {
                type = ((MessageTransaction) currentTransaction).type;
                mid = ((MessageTransaction) currentTransaction).messageId;
            }

            // Processor error 6 maps to BAD_RESPONSE and 5 to AUTHENTICATION_FAILURE; any other
            // code maps to UNKNOWN_FAILURE.
            if (error == 6) {
                observer.result(type, mid, MessagingResult.BAD_RESPONSE);
            } else if (error == 5) {
                observer.result(type, mid, MessagingResult.AUTHENTICATION_FAILURE);
            } else {
                observer.result(type, mid, MessagingResult.UNKNOWN_FAILURE);
            }
        }

    }


    // ----------------------------------------------------------------
    // MessageManager methods
    // ----------------------------------------------------------------

    final class NullObserver implements MessageManager.Observer {

        public final void deliveryStatus(MessageDeliveryStatus aSms) {
        }

        public final void error(int reason, String aDetail) {
        }

        public final void list(int total, int unopened,
                               int page, MessageMetaData[] messageList) {
        }

        public final void message(Message aInstantMessage) {
        }

        public void notify(int aMessageId, int aType) {
        }

        public final void result(int aResultType, int aMessageId, int aReason) {
        }

        public final void stateChange(int aState) {
        }
        public final void statusList(MessageStatusMetaData[] result) {
        }

    }



    /**
     * Each public request is wrapped in a task on the event queue rather than run in the caller;
     * the task later calls the package-level helpers.
     */
    @Override
    public final void deleteAllMessages() {
        eventQueue.enqueue(new DeleteAllMessagesTask(this));
    }

    @Override
    public final void getMessage(int messageId) {
        eventQueue.enqueue(new GetMessageTask(this, messageId));
    }

    @Override
    public final void getMessageDeliveryStatus(int messageId) {
        eventQueue.enqueue(new GetMessageStatusTask(this, messageId));
    }

    @Override
    public final void getMessageList(int page) {
        eventQueue.enqueue(new GetMessageListTask(this, page));
    }

    /**
     * Delivers a page from the metadata window when it is already there, otherwise requests it;
     * startIndex is a 1-based page number. With cacheStartIndex 20, cacheSize 30 and 10 per page,
     * page 5 gives tmpNdx 40, which lies within 20..49, so slot 20 is checked. When forceReload is
     * true, a cache hit is delivered and the page is requested as well.
     */
    public final void fetchMessageList(int startIndex, boolean forceReload) {
        Debug.debug3(Debug.DEBUG, "MM: getMessageList: ", Integer.toString(startIndex), ":", String.valueOf(forceReload));
        boolean doIt = forceReload;
        if (platformInfo.messageCacheEnabled) {
            Debug.debug1(Debug.DEBUG, "MM: mmdCacheStartIndex=", Integer.toString(cacheStartIndex));
            int tmpNdx = (startIndex - 1) * platformInfo.messagesPerPage;
            if (tmpNdx >= cacheStartIndex &&
                (cacheStartIndex + cacheSize) >= (startIndex * platformInfo.messagesPerPage) &&
                (tmpNdx - cacheStartIndex < cacheSize)) {
                // Deliver from the cache unless the record is null (it may not have been filled in)
                if (metaDataCache[tmpNdx - cacheStartIndex] != null) {
                    Debug.debug3(Debug.DEBUG, "MM: Requested page in cache: t=", Integer.toString(totalMessages), ":", Integer.toString(unopenedMessages));
                    deliverCachedList();
                } else {
                    Debug.debug0(Debug.DEBUG, "MM: Requested page not in cache");
                    doIt = true;
                }

            } else {
                Debug.debug0(Debug.DEBUG, "MM: Requested page not in cache");
                doIt = true;
            }
        } else {
            doIt = true;
        }

        if (doIt) {
            requestMessagePage(startIndex);
        }

    }

    @Override
    public final void getMessageListCache() {
        eventQueue.enqueue(new GetMessageListCacheTask(this));
    }

    @Override
    public final void getMessageStatusList() {
        eventQueue.enqueue(new GetMessageStatusListTask(this));
    }

    @Override
    public final int getSortOrder() {
        return (sortOrder);
    }

    @Override
    public final void kickMessageManager() {
        eventQueue.enqueue(new RefreshTask(this));
    }

    @Override
    public final void markAllMessagesAsRead() {
        eventQueue.enqueue(new MarkAllAsReadTask(this));
    }

    /**
     * Tells the observer about the new message, then refreshes the window at its current start.
     * cacheStartIndex 20 with 10 per page re-requests page 3.
     */
    public final void onMessageNotification(int messageId, int messageType) {
        if (enabled) {
            observer.notify(messageId, messageType);
            // Get all the message metadata at one time...
            requestMessagePage(cacheStartIndex/platformInfo.messagesPerPage + 1);
        }
    }

    @Override
    public final void registerObserver(Observer aObserver) {
        if (aObserver != null) {
            observer = aObserver;
        } else {
            observer = nullObserver;
        }
    }

    @Override
    public final void sendMessage(Message aInstantMessage) {
        eventQueue.enqueue(new SendMessageTask(this, aInstantMessage));
    }

    @Override
    public final void setSortOrder(int value) {
        eventQueue.enqueue(new SetSortOrderTask(this, value));
    }

    @Override
    public final void statusMessage(int messageId, int status) {
        eventQueue.enqueue(new StatusMessageTask(this, messageId, status));
    }

    /**
     * Replaces the paging settings and rebuilds the queue and both caches to match. Any waiting
     * transactions and cached data are discarded, while totalMessages and cacheStartIndex are
     * kept. Because cacheSize is static, the new size also applies to any other instance.
     */
    public final void setPlatformInfo(PlatformInfo pi) {
        Debug.debug1(Debug.DEBUG, "MM: setPlatformInfo: caching=",
                     pi.messageCacheEnabled ? "true" : "false");
        platformInfo = pi;

        // cacheCapacity/cacheSize depend on whether the message cache is enabled
        int messagesPerPage = platformInfo.messagesPerPage;
        // With the cache off, both sizes shrink to one page, so a list request asks for one page
        // of rows and the window holds just that page.
        if (platformInfo.messageCacheEnabled) {
            cacheCapacity = messagesPerPage * 2;
            cacheSize = messagesPerPage * platformInfo.maxMessagePagesToCache;
        } else {
            cacheCapacity = messagesPerPage;
            cacheSize = messagesPerPage;
        }

        queue = new Vector(messagesPerPage + 1, 1);
        messageCache = new Vector(cacheCapacity, messagesPerPage);
        metaDataCache = new MessageMetaData[cacheSize];
    }

    public final void setTransport(ContactListManager.Session ntransport) {
        this.transport = ntransport;
    }

    /**
     * While false, new-message notifications are not passed on and status refreshes are skipped.
     */
    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final void setRefreshPending(boolean newVal) {
        refreshPending = newVal;
    }

    // TransactionProcessor derivative methods


    @Override
    protected final void onResponse(byte[] aData) {
        String resultString = new String(aData);

        Debug.debug1(Debug.WARN, "MM: parseResults: ", new String(aData));
        int code = -1;

        Hashtable htResults = parseKeyValues(resultString);
        String scode = (String) htResults.get("CODE");
        if (scode != null) {
            try {
                code = Integer.parseInt(scode);
            } catch (Exception E) {
                code = 0;
            }
        } else {
            code = 0;
        }

        String result = (String) htResults.get("RESPONSE");

        // Check the code and handle those types of failures
        if (code != 0) {
            handleTransactionFailure(code, htResults);
        } else {
            // If the response was not there, report the transaction result,
            // otherwise, parse the stuff
            if (result == null) {
                // A success reply without RESPONSE reports result code 2.
                observer.result(((MessageTransaction) currentTransaction).type,
                                    ((MessageTransaction) currentTransaction).messageId, 2);
            } else if (result.equalsIgnoreCase("MessageList")) {
                parseMessageList(htResults);
            } else if (result.equalsIgnoreCase("Message")) {
                parseMessage(htResults);
            } else if (result.equalsIgnoreCase("MessageUpdated")) {
                // An update acknowledgement reports result 0 for the running transaction.
                observer.result(((MessageTransaction) currentTransaction).type,
                                    ((MessageTransaction) currentTransaction).messageId, 0);
            } else if (result.equalsIgnoreCase("StatusList")) {
                parseStatusList(htResults);
            } else if (result.equalsIgnoreCase("MessageState")) {
                parseDeliveryStatus(htResults);
            } else if (result.equalsIgnoreCase("Failure")) {
                // A Failure reply with CODE 0 is treated as code 1, so the observer receives 2.
                code = code > 0 ? code : 1;
                handleTransactionFailure(code, htResults);
            } else {
                Debug.debug3(Debug.ERROR, "MM: Unknown transaction failure: Type=",
                             Integer.toString(((MessageTransaction) currentTransaction).type),
                             ", MID=",
                             Integer.toString(((MessageTransaction) currentTransaction).messageId));
                // An unrecognised RESPONSE reports result code 101.
                observer.result(((MessageTransaction) currentTransaction).type,
                                    ((MessageTransaction) currentTransaction).messageId, 101);
            }
            // The parsers already clear the transaction; clearing again here also covers the
            // branches that only report a result.
            currentTransaction = null;
        }
    }

    @Override
    public final String[][] describe() {
        // Returns five rows of manager state ahead of the processor's own rows, each row a name
        // and value pair.
        String keys[][] = super.describe();

        String[][] result = new String[keys.length+5][2];
        result[0][0] = "MessageManager";
        result[0][1] = null;

        result[1][0] = "SortOrder";
        result[1][1] = MessageSort.toString(sortOrder);

        result[2][0] = "CurrentTransactionType";
        result[2][1] = Integer.toString(-1);
        // With no transaction in progress, the cast yields null and reading type throws; the catch
        // keeps the -1 default. The mid row works the same way.
        try {
            result[2][1] = Integer.toString(((MessageTransaction) currentTransaction).type);
        }
        catch (Exception e) {
        }
        result[3][0] = "CurrentTransactionMid";
        result[3][1] = Integer.toString(-1);
        try {
            result[3][1] = Integer.toString(((MessageTransaction) currentTransaction).messageId);
        }
        catch (Exception e) {
        }
        result[4][0] = "MesgCacheSize";
        result[4][1] = Integer.toString(messageCache.size());
        for (int idx=0; idx<keys.length; idx++) {
            result[idx+5][0] = keys[idx][0];
            result[idx+5][1] = keys[idx][1];
        }

        return(result);
    }

    /**
     * Both flags must be true for a request to go out; refreshPending is not cleared here.
     */
    public final void refreshStatusList() {
        if (enabled & refreshPending) {
            requestStatusList();
        }
    }

    /**
     * Clears all manager state except waiting transactions of type 2, then resets the processor.
     * Counters and the window start go back to zero so the next list request starts from page 1.
     */
    public final void reset(boolean logout) {


        // Remove all transactions in the queue that are not send messages
        int vs = queue.size();
        MessageTransaction m;
        for (int i=0; i<vs; i++) {
            m = (MessageTransaction)queue.elementAt(i);
            if (m.type != 2) {
                Debug.debug1(Debug.DEBUG, "MM: Remove non-send message transaction: ", Integer.toString(m.type));
                queue.removeElementAt(i);
                // Stepping i and vs back after a removal keeps the scan from skipping the element
                // that shifted into slot i.
                i--;
                vs--;
            }
        }

        // Flush the message cache
        try {
            messageCache.removeAllElements();
        }
        catch (Exception e) {
        }

        // Flush the meta data cache and reset paging indexes
        if (metaDataCache != null) {
            for (int i=0; i<cacheSize; i++) {
                metaDataCache[i] = null;
            }
        }
        totalMessages = 0;
        unopenedMessages = 0;
        cacheStartIndex = 0;

        super.reset();

    }

    /**
     * One queued request: type selects how the reply is reported, messageId is -1 when no single
     * message applies, page is the page the caller asked for, and startIndex is the row sent as
     * STARTINDEX.
     */
    public final class MessageTransaction extends TransactionProcessor.FormTransaction {
        public int type;
        public int messageId = -1;
        public int page = 1;
        public int startIndex = 0;

        public MessageTransaction() {
            // Starts with an empty table for the parameters added through addPostParam.
            super(null, null, new Hashtable());
        }
    }


}
