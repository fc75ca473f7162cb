/*
 * Declares the operations for changing contact and group lists and for searching contacts, plus
 * the Observer through which outcomes come back. Every operation returns nothing, so results,
 * state changes, errors and search matches can only reach the caller through a registered
 * Observer's stateChange, result, error or searchResults.
 */
package com.milalia.eptt.core.api;

public interface ListManager
{
    public interface Observer
    {
        void stateChange(int state);

        void result(int result);
        
        void error(int error, String infoString);
        
        void searchResults(int total, int page, String[] fullNames, String[] uniqueId);
    }
    
    void cancelListManagementTransaction();
    
    void addContact(String mpttServerId);

    void addContacts(String[] mpttServerIds);

    void deleteContacts(String[] uniqueIds);

    void addGroup(String groupId);
    
    void removeGroup(String groupId);

    void deleteGroup(String groupId);

    void hideGroup(String groupId);

    void createMemberGroup(String groupName, String[] mpttServerId);

    void addMembersToGroup(String groupId, String[] mpttServerId);

    void deleteMembersFromGroup(String groupId, String[] mpttServerId);

    void createPersonalGroup(String groupName, String[] mpttServerIds);

    /**
     * Returns nothing, so any matches for this page have to come back through the registered
     * Observer.
     */
    void search(boolean isPublic, String fullName, int page);

    void contactAddResponse(String fullName, String mpttServerId);
    
    /**
     *
     * Register for callbacks
     *
     * @param observer the observer for list events
     */
    void registerObserver(Observer observer);
}// ListManager.java
