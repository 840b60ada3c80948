/*
 * Builds the remote office modify command from a RemoteOffice bean. The active flag is held in the
 * inherited field and the remote office number is held here. build chooses between a full template
 * and a nil template based on that flag.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import org.lansavel.broadsoft.bean.RemoteOffice;

public class UserRemoteOfficeModifyRequest extends OCICommandCheckable {
    private String mRemoteOfficePhoneNumber;

    public UserRemoteOfficeModifyRequest(final String userId, final RemoteOffice object) {
    	this(userId, object.isActive(), object.remoteOfficePhoneNumber());
	}

    private UserRemoteOfficeModifyRequest(final String userId) {    
    	super(userId);
    }
    
    private UserRemoteOfficeModifyRequest(final String userId, final boolean isActive,
    		final String remoteOfficePhoneNumber) {
    	
    	super(userId, isActive);
		mRemoteOfficePhoneNumber = remoteOfficePhoneNumber;
	}

	@Override
	public String build() {
		String request = null;
		// When active, the user id, flag and number fill the template. When inactive, the nil
		// template gets only the user id through the inherited insertUserId, so the stored number
		// is not used.
		if (mIsActive) {
			request = getStringFromRes(R.raw.user_remote_office_modify_request);
			request = String.format(request, mUserId, mIsActive, mRemoteOfficePhoneNumber);
		} else {
			request = getStringFromRes(R.raw.user_remote_office_modify_request_nil);
			request = insertUserId(request);
		}
		return request;
	}
}
