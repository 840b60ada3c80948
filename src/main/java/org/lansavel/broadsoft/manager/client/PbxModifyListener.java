/*
 * Callbacks reporting a contact deleted by id, a contact added as a Person, and a contact
 * modified, given its old name and number plus its new name.
 */
package org.lansavel.broadsoft.manager.client;

import org.lansavel.broadsoft.Person;

public interface PbxModifyListener extends ConnectedListener {
    public void onContactDeleted(String contactId);

    public void onContactAdded(Person newPerson);

    public void onContactModified(String oldContactName, String oldNumber, String newContactName);
}
