/*
 * Builds the simultaneous ring personal modify command from a SimultaneousRingPersonal bean. The
 * public constructor chains through two private ones: the innermost stores the incoming-calls
 * flag, and the outer one adds the number list and active flag. build turns that flag into a fixed
 * label, then either writes each number as an XML element or, when there are no numbers, uses a
 * shorter template.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import java.util.List;

import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;

public class UserSimultaneousRingPersonalModifyRequest extends OCICommandCheckable {
	private final boolean mIncomingCalls;
	private List<String> mNumbers;

	public UserSimultaneousRingPersonalModifyRequest(final String userId, final SimultaneousRingPersonal object) {
		this(userId, object.incomingCalls(), object.isActive(), object.simRingPhoneNumbers());
	}

	private UserSimultaneousRingPersonalModifyRequest(final String userId, final boolean incomingCalls,
		final boolean isActive, final List<String> numbers) {
		
		this(userId, incomingCalls);
		mNumbers = numbers;
		mIsActive = isActive;
	}

	private UserSimultaneousRingPersonalModifyRequest(final String userId, final boolean incomingCalls) {
		super(userId);
		mIncomingCalls = incomingCalls;
	}

	@Override
	public String build() {
		String request = null;
		int simRingListSize;
		String incomingCalls = null;

		// A null list is treated as an empty one, so build takes the nil branch instead of
		// failing.
		if (mNumbers == null) {
			simRingListSize = 0;
		} else {
			simRingListSize = mNumbers.size();
		}

		if (mIncomingCalls) {
			incomingCalls = "Ring for all Incoming Calls";
		} else {
			incomingCalls = "Do not Ring if on a Call";
		}

		// For example, numbers "100" and "200" give
		// <phoneNumber>100</phoneNumber><phoneNumber>200</phoneNumber>. With no numbers, the nil
		// template gets only the user id and the label, so the active flag is not sent.
		if (simRingListSize >= 1) {
			final StringBuffer simRingPhoneNumberList = new StringBuffer();
			for (int i=0; i<simRingListSize; i++) {
				simRingPhoneNumberList.append("<phoneNumber>");
				simRingPhoneNumberList.append(mNumbers.get(i));
				simRingPhoneNumberList.append("</phoneNumber>");
			}
			request = getStringFromRes(R.raw.user_simultaneous_ring_personal_modify_request);
			request = String.format(request, mUserId, mIsActive, incomingCalls, simRingPhoneNumberList.toString());
		} else {
			request = getStringFromRes(R.raw.user_simultaneous_ring_personal_modify_request_nil);
			request = String.format(request, mUserId, incomingCalls);
		}
		return request;
	}
}
