/*
 * Builds the unregister request: its raw template gets the user type's wire value and then the
 * user id, the same argument order RegisterAuthentication uses.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

/**
 * Represents UnRegisterRequest OCI command.
 *
 */
public class UnRegisterRequest extends OCICommand {

    private final RegisterAuthentication.UserType mUserType;

    public UnRegisterRequest(String userId, RegisterAuthentication.UserType userType) {
        super(userId);
        mUserType = userType;
    }

    @Override
    public String build() {
        final String command = getStringFromRes(R.raw.un_register_request);
        return String.format(command, mUserType.getValue(), mUserId);
    }
}
