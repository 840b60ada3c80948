/*
 * Requests the user's call forwarding always settings; buildSpecificCommand loads the raw template
 * and formats it with the user id alone.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

/**
 * Represents UserCallForwardingAlwaysGetRequest OCI command.
 *
 */
public class UserCallForwardingAlwaysGetRequest extends OCICommand {

    public UserCallForwardingAlwaysGetRequest(String userId) {
        super(userId);
    }

    @Override
    public String build() {
        return buildSpecificCommand(R.raw.user_call_forwarding_always_get_request);
    }

}
