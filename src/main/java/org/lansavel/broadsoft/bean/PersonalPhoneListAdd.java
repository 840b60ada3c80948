/*
 * Immutable request to add a named entry with a phone number to the personal phone list; both
 * values are fixed at construction and read back through the getters.
 */
package org.lansavel.broadsoft.bean;

public class PersonalPhoneListAdd implements ModifyRequest {
	
	private final String mEntryName;
	private final String mPhoneNumber;
	

	public PersonalPhoneListAdd(String entryName, String phoneNumber) {
		mEntryName = entryName;
		mPhoneNumber = phoneNumber;
	}
	
	
	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.PERSONAL_PHONE_LIST_ADD_LIST;
	}
	
	public String getEntryName() {
		return mEntryName;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
}
