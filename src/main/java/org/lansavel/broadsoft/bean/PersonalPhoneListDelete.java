/*
 * Immutable request to delete a personal phone list entry, identified by its name and a numeric
 * id, both fixed at construction.
 */
package org.lansavel.broadsoft.bean;

public class PersonalPhoneListDelete implements ModifyRequest {
	
	private final String mEntryName;
	private final long mId;
	

	public PersonalPhoneListDelete(String entryName, long id) {
		mEntryName = entryName;
		mId = id;
	}
	
	
	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.PERSONAL_PHONE_LIST_DELETE_LIST;
	}
	
	public String getEntryName() {
		return mEntryName;
	}
	
	public long getId() {
		return mId;
	}
}
