/*
 * Builds the request that changes call forwarding always from a CallForwardingAlways bean. It
 * chooses between two raw templates depending on whether a forward-to number is present.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import org.lansavel.broadsoft.bean.CallForwardingAlways;

/**
 * Represents UserCallForwardingAlwaysModifyRequest OCI command.
 *
 */
public class UserCallForwardingAlwaysModifyRequest extends OCICommandCheckable {

    protected boolean mIsRingSplashActive;

    protected String mForwardToPhoneNumber;

    /**
     * Reads the ring splash flag, active flag and number from the bean once, at construction;
     * later changes to the bean do not affect this request.
     */
    public UserCallForwardingAlwaysModifyRequest(String userId, CallForwardingAlways cfa) {
        this(userId, cfa.isRingSplashActive(), cfa.isActive(), cfa.forwardToPhoneNumber());
    }

    private UserCallForwardingAlwaysModifyRequest(String userId, boolean isRingSplashActive) {
        super(userId);
        mIsRingSplashActive = isRingSplashActive;
    }

    private UserCallForwardingAlwaysModifyRequest(String userId, boolean isRingSplashActive,
            boolean isActive, String forwardToPhoneNumber) {
        this(userId, isRingSplashActive);
        mIsActive = isActive;
        mForwardToPhoneNumber = forwardToPhoneNumber;
    }

    @Override
    public String build() {
        String request;
        // A null or empty number selects the nil template, which receives only the user id and the
        // ring splash flag, so the active flag is not sent. Example: a number of "" with mIsActive
        // true still uses the nil template.
        if (mForwardToPhoneNumber != null && mForwardToPhoneNumber.length() > 0) {
            request = getStringFromRes(R.raw.user_call_forwarding_always_modify_request);
            request = String.format(request, mUserId, mIsActive, mForwardToPhoneNumber,
                    mIsRingSplashActive);

        } else {
            request = getStringFromRes(R.raw.user_call_forwarding_always_modify_request_nil);
            request = String.format(request, mUserId, mIsRingSplashActive);
        }
        return request;
    }

}
