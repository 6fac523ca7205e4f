/*
 * Wraps a single contact id as a final long, returned by getContactId.
 */
package com.solmero.snapdragon.glance.persist;

public class LauncherUserDirectContact {

    private final long id;

    public LauncherUserDirectContact(final long id) {
        this.id = id;
    }

    public long getContactId() {
        return id;
    }

}
