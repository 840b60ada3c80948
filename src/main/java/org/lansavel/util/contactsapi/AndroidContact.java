package org.lansavel.util.contactsapi;

/**
 * A contact of the phone's address book.
 */
public class AndroidContact {
	private final String displayName;

	public AndroidContact(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
