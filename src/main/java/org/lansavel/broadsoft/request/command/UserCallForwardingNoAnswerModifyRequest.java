/*
 * Builds the modify command for call forwarding on no answer from a CallForwardingNoAnswer bean.
 * The public constructor unpacks the bean into fields and passes the active flag to the inherited
 * constructor. build then picks one of two raw-resource format templates based on that flag and
 * fills it with String.format.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import org.lansavel.broadsoft.bean.CallForwardingNoAnswer;

public class UserCallForwardingNoAnswerModifyRequest extends OCICommandCheckable {
	private final int mNumberOfRings;
	private String mForwardToPhoneNumber;

	public UserCallForwardingNoAnswerModifyRequest(final String userId, final CallForwardingNoAnswer object) {
		this(userId, object.numberOfRings(), object.isActive(), object.forwardToPhoneNumber());
	}
	
	private UserCallForwardingNoAnswerModifyRequest(final String userId, final int numberOfRings) {    
		super(userId);
		mNumberOfRings = numberOfRings;
	}
	
	private UserCallForwardingNoAnswerModifyRequest(final String userId, final int numberOfRings,
			final boolean isActive, final String forwardToPhoneNumber) {
		
		super(userId, isActive);
		mForwardToPhoneNumber = forwardToPhoneNumber;
		mNumberOfRings = numberOfRings;
	}

	@Override
	public String build() {
		String request = null;
		// When active, the template gets the user id, active flag, forward-to number and ring
		// count, in that order. Otherwise the nil template gets only the user id and ring count,
		// so the stored forwarding number is left out.
		if (mIsActive) {
			request = getStringFromRes(R.raw.user_call_forwarding_no_answer_modify_request);
			request = String.format(request, mUserId, mIsActive, mForwardToPhoneNumber, mNumberOfRings);
		} else {
			request = getStringFromRes(R.raw.user_call_forwarding_no_answer_modify_request_nil);
			request = String.format(request, mUserId, mNumberOfRings);
		}
		return request;
	}
}
