/*
 * Pairs a contact number with a ContactMethod in final fields. Both are stored exactly as passed,
 * including null, and returned unchanged by the getters.
 */
package com.solmero.snapdragon.glance.persist;

import com.solmero.snapdragon.glance.data.contacts.ContactMethod;

public class LauncherUserContact {

    private final String contactNumber;
    private final ContactMethod contactMethod;

    public LauncherUserContact(final String contactNumber, final ContactMethod method) {
        this.contactNumber = contactNumber;
        this.contactMethod = method;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public ContactMethod getContactMethod() {
        return contactMethod;
    }

}
