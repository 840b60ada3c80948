/*
 * Defines the callback contract and change kinds for contact updates; addListener here accepts a
 * keyed listener and does nothing.
 */
package org.lansavel.Chat.XMPP;

public abstract class ContactService {
    public static abstract class UpdateListener {
        public abstract void update(Contact contact, UpdateType updateType);
        public abstract void invalidate();
    }

    public enum UpdateType {
        ADDED, 
        CHANGED_INFO, 
        CHANGED_SECTION, 
        REMOVED, 
    }

    public void addListener(String key, UpdateListener updateListener) {
    }
}
