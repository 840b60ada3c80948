/*
 * Builds the command that deletes one personal phone list entry, identified only by the entry name
 * taken from a PersonalPhoneListDelete bean.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import org.lansavel.broadsoft.bean.PersonalPhoneListDelete;

public class UserPersonalPhoneListDeleteListRequest extends OCICommand {
	private final String mEntryName;
	
	public UserPersonalPhoneListDeleteListRequest(final String userId, final PersonalPhoneListDelete object) {
		this(userId, object.getEntryName());
	}
	
	private UserPersonalPhoneListDeleteListRequest(final String userId, final String entryName) {
		super(userId);
		mEntryName = entryName;
	}

	@Override
	public String build() {
		final String request = getStringFromRes(R.raw.user_personal_phone_list_delete_list_request);
		// The arguments go in by position, user id then entry name, matching the template's
		// placeholder order.
		return String.format(request, mUserId, mEntryName);
	}
}
