/*
 * Builds the personal phone list modify command from a PersonalPhoneListEdit bean, keeping the
 * current entry name, the new entry name and the phone number. All three go into one template
 * together with the user id.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import org.lansavel.broadsoft.bean.PersonalPhoneListEdit;

public class UserPersonalPhoneListModifyRequest extends OCICommand {
	private final String mEntryName;
	private final String mNewEntryName;
	private final String mPhoneNumber;
	
	public UserPersonalPhoneListModifyRequest(final String userId, final PersonalPhoneListEdit object) {
		this(userId, object.getEntryName(), object.getNewEntryName(), object.getPhoneNumber());
	}
	
	private UserPersonalPhoneListModifyRequest(final String userId, final String entryName,
			final String newEntryName, final String phoneNumber) {
		
		super(userId);
		mEntryName = entryName;
		mNewEntryName = newEntryName;
		mPhoneNumber = phoneNumber;
	}

	@Override
	public String build() {
		final String request = getStringFromRes(R.raw.user_personal_phone_list_modify_request);
		// Both names are passed, the current one before the new one, after the user id and before
		// the number. Swapping them here or in the template would change which name is sent in
		// which slot.
		return String.format(request, mUserId, mEntryName, mNewEntryName, mPhoneNumber);
	}
}
