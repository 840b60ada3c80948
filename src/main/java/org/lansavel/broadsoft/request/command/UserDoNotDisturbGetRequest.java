/*
 * Builds the do-not-disturb get command for one user from its raw template through
 * buildSpecificCommand.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

public class UserDoNotDisturbGetRequest extends OCICommand {
	public UserDoNotDisturbGetRequest(final String userId) {
		super(userId);
	}

	@Override
	public String build() {
		return buildSpecificCommand(R.raw.user_do_not_disturb_get_request);
	}
}
