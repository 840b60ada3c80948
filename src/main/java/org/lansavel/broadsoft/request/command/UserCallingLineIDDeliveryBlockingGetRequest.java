/*
 * Builds the calling line ID delivery blocking get command for one user by passing its raw
 * template id to the inherited buildSpecificCommand.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

public class UserCallingLineIDDeliveryBlockingGetRequest extends OCICommand {

	public UserCallingLineIDDeliveryBlockingGetRequest(final String userId) {
		super(userId);
	}

	@Override
	public String build() {
		return buildSpecificCommand(R.raw.user_calling_line_id_delivery_blocking_get_request);
	}
}
