/*
 * Builds the simultaneous ring personal get command for one user by passing its raw template id to
 * buildSpecificCommand.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

public class UserSimultaneousRingPersonalGetRequest extends OCICommand {
	public UserSimultaneousRingPersonalGetRequest(final String userId) {
		super(userId);
	}

	@Override
	public String build() {
		return buildSpecificCommand(R.raw.user_simultaneous_ring_personal_get_request);
	}
}
