/*
 * Builds the remote office get command for one user from its raw template through
 * buildSpecificCommand.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

public class UserRemoteOfficeGetRequest extends OCICommand {
	public UserRemoteOfficeGetRequest(final String userId) {
		super(userId);
	}

	@Override
	public String build() {
		return buildSpecificCommand(R.raw.user_remote_office_get_request);
	}
}
