/*
 * Implements the contact-management interface with methods that accept their arguments and do
 * nothing.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.platform.Pim;

public final class RealPim implements Pim {

    public void addContact(String fullname, String firstname, String lastname, String number) {
    }

    public void removeContact(String number) {
    }

    public void process() {
    }
}
