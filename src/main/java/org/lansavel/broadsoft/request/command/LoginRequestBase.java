/*
 * Shared builder for the two login commands. The Type chosen by the subclass picks which raw
 * template build loads, and both templates are filled with the user id, then the signed password.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

/**
 * The base class for both LoginRequest and LoginRequest14sp4 OCI commands.
 *
 */
public abstract class LoginRequestBase extends OCICommand {

    public enum Type {

        LOGIN_REQUEST("LoginRequest"),

        LOGIN_REQUEST_14_SP_4("LoginRequest14sp4");

        private String mVal;

        Type(String val) {
            mVal = val;
        }

        public String getValue() {
            return mVal;
        }
    }

    private final String mSignedPassword;

    private final Type mType;

    public LoginRequestBase(Type type, String userId, String signedPassword) {
        super(userId);
        mType = type;
        mSignedPassword = signedPassword;
    }

    @Override
    public String build() {
        String str;
        // The enum has two constants, so the else branch covers LOGIN_REQUEST_14_SP_4 and loads
        // the 14sp4 template.
        if (mType == Type.LOGIN_REQUEST) {
            str = getStringFromRes(R.raw.login_request);
        } else {
            str = getStringFromRes(R.raw.login_request_14sp4);
        }
        String ret = String.format(str, mUserId, mSignedPassword);

        return ret;
    }

}
