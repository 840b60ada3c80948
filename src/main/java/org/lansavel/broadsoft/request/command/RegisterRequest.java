/*
 * Builds the register request from its raw template, filled in order with the user type's wire
 * value, the user id and the secured password.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

/**
 * Represents RegisterRequest OCI command.
 *
 */
public class RegisterRequest extends OCICommand {

    /**
     * Inserted into the request text as given; no encoding is applied here.
     */
    private final String mSecurePassword;

    private final RegisterAuthentication.UserType mUserType;

    public RegisterRequest(String userId, String securedPassword, RegisterAuthentication.UserType userType) {
        super(userId);
        mSecurePassword = securedPassword;
        mUserType = userType;
    }

    @Override
    public String build() {
        final String command = getStringFromRes(R.raw.register_request);
        return String.format(command, mUserType.getValue(), mUserId, mSecurePassword);
    }

}
