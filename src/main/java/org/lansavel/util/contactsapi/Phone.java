package org.lansavel.util.contactsapi;

/**
 * A phone number of the phone's address book and the contact it belongs to.
 */
public class Phone {
	private final String number;
	private final AndroidContact contact;

	public Phone(String number, AndroidContact contact) {
		this.number = number;
		this.contact = contact;
	}

	public String getNumber() {
		return number;
	}

	public AndroidContact getContact() {
		return contact;
	}
}
