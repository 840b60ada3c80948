/*
 * Builds the personal phone list get command for one user by passing its raw template id to
 * buildSpecificCommand.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

public class UserPersonalPhoneListGetListRequest extends OCICommand {
	public UserPersonalPhoneListGetListRequest(final String userId) {
		super(userId);
	}

	@Override
	public String build() {
		return buildSpecificCommand(R.raw.user_personal_phone_list_get_list_request);
	}
}
