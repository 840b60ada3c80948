/*
 * Builds the third-party voice mail support modify command from a ThirdPartyVoiceMailSupport bean.
 * The constructor passes the active flag to the inherited constructor. It copies the busy,
 * no-answer and always redirect settings and the no-answer ring count into final fields. build
 * fills one template with all six values.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import org.lansavel.broadsoft.bean.ThirdPartyVoiceMailSupport;

public class UserThirdPartyVoiceMailSupportModifyRequest extends OCICommandCheckable {
	private final boolean mBusyRedirectToVoiceMail;
	private final boolean mNoAnswerRedirectToVoiceMail;
	private final int mNoAnswerNumberOfRings;
	private final boolean mAlwaysRedirectToVoiceMail;
	
	public UserThirdPartyVoiceMailSupportModifyRequest(final String userId, final ThirdPartyVoiceMailSupport object) {
		this(userId, object.isActive(), object.isBusyRedirectToVoiceMail(), object.isNoAnswerRedirectToVoiceMail(),
				object.noAnswerNumberOfRings(), object.isAlwaysRedirectToVoiceMail());
	}
	
	private UserThirdPartyVoiceMailSupportModifyRequest(final String userId, final boolean isActive,
			final boolean busyRedirectToVoiceMail, final boolean noAnswerRedirectToVoiceMail,
			final int noAnswerNumberOfRings, final boolean alwaysRedirectToVoiceMail) {
		
		super(userId, isActive);
		mBusyRedirectToVoiceMail = busyRedirectToVoiceMail;
		mNoAnswerRedirectToVoiceMail = noAnswerRedirectToVoiceMail;
		mNoAnswerNumberOfRings = noAnswerNumberOfRings;
		mAlwaysRedirectToVoiceMail = alwaysRedirectToVoiceMail;
	}

	@Override
	public String build() {
		final String request = getStringFromRes(R.raw.user_third_party_voice_mail_support_modify_request);
		// The order is user id, active, busy redirect, no-answer redirect, ring count, always
		// redirect. The ring count comes between the flags, so the template's fifth placeholder
		// must take it.
		return String.format(request, mUserId, mIsActive, mBusyRedirectToVoiceMail, mNoAnswerRedirectToVoiceMail,
				mNoAnswerNumberOfRings, mAlwaysRedirectToVoiceMail);
	}
}
