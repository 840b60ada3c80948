/*
 * Immutable request that carries an entry's current name, a new name and a phone number, all fixed
 * at construction and read through getters; unlike the on/off settings, it defines no equality,
 * hashing or clone.
 */
package org.lansavel.broadsoft.bean;

public class PersonalPhoneListEdit implements ModifyRequest {
	
	private final String mEntryName;
	private final String mNewEntryName;
	private final String mPhoneNumber;
	

	public PersonalPhoneListEdit(String entryName, String newEntryName, String phoneNumber) {
		mEntryName = entryName;
		mNewEntryName = newEntryName;
		mPhoneNumber = phoneNumber;
	}
	
	
	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.PERSONAL_PHONE_LIST_EDIT_LIST;
	}
	
	public String getEntryName() {
		return mEntryName;
	}
	
	public String getNewEntryName() {
		return mNewEntryName;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
}
