/*
 * Adds and removes contacts keyed by an id string, with a separate process call.
 */
package com.milalia.eptt.core.platform;

public interface Pim {
    void process();

    void addContact(String id, String firstName, String lastName, String phoneNumber);

    void removeContact(String id);
}
