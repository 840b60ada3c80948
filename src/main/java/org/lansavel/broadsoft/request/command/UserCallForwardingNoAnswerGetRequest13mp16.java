/*
 * Requests the user's call forwarding no answer settings through the 13mp16 template, which
 * buildSpecificCommand formats with the user id alone.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

public class UserCallForwardingNoAnswerGetRequest13mp16 extends OCICommand {

    public UserCallForwardingNoAnswerGetRequest13mp16(String userId) {
        super(userId);
    }

    @Override
    public String build() {
        return buildSpecificCommand(R.raw.user_call_forwarding_no_answer_get_request_13_mp_16);
    }
}
