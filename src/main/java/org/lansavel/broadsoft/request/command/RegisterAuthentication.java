/*
 * Builds the register authentication request: the raw template receives the UserType's wire value
 * first, then the user id.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

/**
 * Represents RegisterAuthentication OCI command.
 *
 */
public class RegisterAuthentication extends OCICommand {

    private final UserType mType;

    public RegisterAuthentication(UserType type, String userId) {
        super(userId);
        mType = type;
    }

    @Override
    public String build() {
        final String str = getStringFromRes(R.raw.register_authentication);
        return String.format(str, mType.getValue(), mUserId);
    }

    /**
     * Client role sent in registration-related requests. Acknowlegment, RegisterRequest and
     * UnRegisterRequest reuse it, and getValue supplies the text placed in the template.
     */
    public static enum UserType {

        CALL_CLIENT("CallClient"),

        ATTENDANT_CONSOLE("AttendantConsole");

        private String mVal;

        UserType(String val) {
            mVal = val;
        }

        public String getValue() {
            return mVal;
        }
    }
}
