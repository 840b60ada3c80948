/*
 * Builds the do-not-disturb modify command from a DoNotDisturb bean and fills a single template
 * with the user id, active flag and ring splash flag.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import org.lansavel.broadsoft.bean.DoNotDisturb;

public class UserDoNotDisturbModifyRequest extends OCICommandCheckable {
	private final boolean mRingSplash;

    public UserDoNotDisturbModifyRequest(final String userId, final DoNotDisturb object) {
    	this(userId, object.isActive(), object.ringSplash());
	}
    
	private UserDoNotDisturbModifyRequest(final String userId, final boolean isActive, final boolean ringSplash) {
		// Only the user id goes to super. The inherited mIsActive is assigned on the next line,
		// and build reads it from there.
		super(userId);
		mIsActive = isActive;
		mRingSplash = ringSplash;
	}

	@Override
	public String build() {
		return buildUserDoNotDisturbModifyRequest();
	}

	private String buildUserDoNotDisturbModifyRequest() {
		final String request = getStringFromRes(R.raw.user_do_not_disturb_modify_request);
		return String.format(request, mUserId, mIsActive, mRingSplash);
	}
}
