/*
 * Requests the user's call forwarding busy settings; buildSpecificCommand formats the raw template
 * with the user id as its only argument.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

/**
 * Represents UserCallForwardingBusyGetRequest OCI command.
 *
 */
public class UserCallForwardingBusyGetRequest extends OCICommand {

    public UserCallForwardingBusyGetRequest(String userId) {
        super(userId);
    }

    @Override
    public String build() {
        return buildSpecificCommand(R.raw.user_call_forwarding_busy_get_request);
    }

}
