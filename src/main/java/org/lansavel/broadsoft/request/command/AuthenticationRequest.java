/*
 * Builds the authentication request by formatting its raw template with the user id as the only
 * argument.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

public class AuthenticationRequest extends OCICommand {

    public AuthenticationRequest(String userId) {
        super(userId);
    }

    @Override
    public String build() {
        final String command = getStringFromRes(R.raw.authentication_request);
        return String.format(command, mUserId);
    }

}
