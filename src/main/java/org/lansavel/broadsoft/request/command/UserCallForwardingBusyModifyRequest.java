/*
 * Builds the request that changes call forwarding busy from a CallForwardingBusy bean. It uses the
 * active flag, not the number, to choose the template.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import org.lansavel.broadsoft.bean.CallForwardingBusy;

/**
 * Represents UserCallForwardingBusyModifyRequest OCI command.
 *
 */
public class UserCallForwardingBusyModifyRequest extends OCICommandCheckable {

    private final String mForwardToPhoneNumber;

    public UserCallForwardingBusyModifyRequest(String userId, CallForwardingBusy cfb) {
        this(userId, cfb.isActive(), cfb.forwardToPhoneNumber());
    }

    private UserCallForwardingBusyModifyRequest(String userId, boolean isActive, String forwardTo) {
        super(userId, isActive);
        mForwardToPhoneNumber = forwardTo;
    }

    @Override
    public String build() {
        String request;
        // When active, the request sends the user id, the flag and the number as stored, without
        // the emptiness check the always-forwarding request makes. When inactive, it uses the nil
        // template with the user id only, so the stored number is not sent.
        if (mIsActive) {
            request = getStringFromRes(R.raw.user_call_forwarding_busy_modify_request);
            request = String.format(request, mUserId, mIsActive, mForwardToPhoneNumber);
        } else {
            request = getStringFromRes(R.raw.user_call_forwarding_busy_modify_request_nil);
            request = String.format(request, mUserId);
        }

        return request;
    }

}
