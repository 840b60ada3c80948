/*
 * Builds the calling line ID delivery blocking modify command, taking only the active flag from
 * the bean and passing it to the inherited constructor.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import org.lansavel.broadsoft.bean.CallingLineIDDeliveryBlocking;

public class UserCallingLineIDDeliveryBlockingModifyRequest extends OCICommandCheckable {
	
	public UserCallingLineIDDeliveryBlockingModifyRequest(final String userId, final CallingLineIDDeliveryBlocking object) {
		this(userId, object.isActive());
	}
	
	private UserCallingLineIDDeliveryBlockingModifyRequest(final String userId, final boolean isActive) {
		super(userId, isActive);
	}
	
	@Override
	public String build() {
		final String request = getStringFromRes(R.raw.user_calling_line_id_delivery_blocking_modify_request);
		// The arguments are positional, user id first and then the active flag, which
		// String.format writes as true or false.
		return String.format(request, mUserId, mIsActive);
	}
}
