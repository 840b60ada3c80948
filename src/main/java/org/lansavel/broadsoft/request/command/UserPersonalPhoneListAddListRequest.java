/*
 * Builds the command that adds one entry to the user's personal phone list, copying the entry name
 * and number out of a PersonalPhoneListAdd bean at construction.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import org.lansavel.broadsoft.bean.PersonalPhoneListAdd;

public class UserPersonalPhoneListAddListRequest extends OCICommand {
	private final String mEntryName;
	private final String mPhoneNumber;
	
	public UserPersonalPhoneListAddListRequest(final String userId, final PersonalPhoneListAdd object) {
		this(userId, object.getEntryName(), object.getPhoneNumber());
	}
	
	private UserPersonalPhoneListAddListRequest(final String userId, final String entryName, final String phoneNumber) {
		super(userId);
		mEntryName = entryName;
		mPhoneNumber = phoneNumber;
	}

	@Override
	public String build() {
		final String request = getStringFromRes(R.raw.user_personal_phone_list_add_list_request);
		// The template is filled by position with the user id, entry name and then phone number,
		// so its placeholders must follow that order.
		return String.format(request, mUserId, mEntryName, mPhoneNumber);
	}
}
