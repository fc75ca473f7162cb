package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;

/**
 * Controls messages. Every request here reports its outcome asynchronously through Observer.
 */
public interface MessageManager
{

    /**
     * The message arrives later through Observer.message.
     */
    void getMessage(int messageId);
    
    /**
     * Gets a list of messages from the network.
     *
     * @param listType The type of list requested
     */   
    void getMessageList(int listType);
    
    /**
     * This gets a cached version of the message list created from an earlier
     * network request.
     */
    void getMessageListCache();
    
    /**
     * Sends a message
     *
     * @param message The message to send
     */
    void sendMessage(Message message);
    
    /**
     * Gets the delivery status of a message.
     */    
    void getMessageDeliveryStatus(int deliveryReq);
    
    /**
     * Gets the message status list.
     */
    void getMessageStatusList();
    
    /**
     * Sets the status of a message.
     *
     * @param messageId The unique message id
     * @param messageStatus The new status to report
     */
    void statusMessage(int messageId, int messageStatus);
    
    /**
     * Deletes all messages.
     */
    void deleteAllMessages();
    
    /**
     * Marks all messages as read.
     */
    void markAllMessagesAsRead();
    
    /**
     * Sets the sort order for a message list.
     *
     * @param messageSortOrder the new sort order
     */
    void setSortOrder(int messageSortOrder);
    
    /**
     * Gets the sort order.
     *
     * @return Sort order
     */
    int getSortOrder();
    
    /**
     * Prods the message manager into processing.
     */
    void kickMessageManager();

    /**
     *
     * Register for callbacks
     *
     * @param observer the observer for message events
     */
    void registerObserver(Observer observer);
 
    /**
     * Most callbacks take a messageId first. notify is the exception: its status comes first.
     */
    public interface Observer
    {
        /**
         * This is passed back a message.
         */
        void message(Message message);
        
        /**
         * total, unopened and page describe the list. messageList holds its entries.
         */
        public void list(int total, int unopened, int page, MessageMetaData[] messageList);
        
        /**
         * Answer to getMessageStatusList.
         */
        void statusList(MessageStatusMetaData[] statuslist);

        /**
         * This indicates a state change.
         */
        void stateChange(int messageId);
        
        /**
         * Reports the result of an operation.
         */
        void result(int messageId, int apiResult, int jsonResult);
        
        /**
         * apiResult is text here, unlike the int in result.
         */
        void error(int messageId, String apiResult);
        
        /**
         * Note the argument order: status comes before messageId.
         */
        void notify(int status, int messageId);
        
        /**
         * Answer to getMessageDeliveryStatus.
         */
        void deliveryStatus(MessageDeliveryStatus deliveryReport);
    }
}
