/*
 * Builds the phone directory get-list command for one user through buildSpecificCommand with its
 * raw template id.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

public class UserPhoneDirectoryGetListRequest extends OCICommand {
	public UserPhoneDirectoryGetListRequest(final String userId) {
		super(userId);
	}

	@Override
	public String build() {
		return buildSpecificCommand(R.raw.user_phone_directory_get_list_request);
	}
}
