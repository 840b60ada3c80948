/*
 * Builds the acknowledgement OCI request by loading its raw template and filling it with the user
 * type's wire value, then the user UID, then the user id.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

public class Acknowlegment extends OCICommand {

    private final RegisterAuthentication.UserType mUserType;

    private final String mUserUId;

    public Acknowlegment(RegisterAuthentication.UserType userType, String userId, String userUId) {
        super(userId);
        mUserType = userType;
        mUserUId = userUId;
    }

    @Override
    public String build() {
        final String command = getStringFromRes(R.raw.acknowledgement);
        return String.format(command, mUserType.getValue(), mUserUId, mUserId);
    }

}
