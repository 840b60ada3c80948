/*
 * Fills a CallForwarding bean from a command response. The parent sets the active flag from
 * isActive, and the text of a forwardToPhoneNumber element becomes the forwarding number.
 */
package org.lansavel.broadsoft.parser;

import org.lansavel.broadsoft.bean.CallForwarding;

public class CallForwardingCommandParser extends CheckableCommandParser {
    private static final String FORWARD_TO_PHONE_NUMBER = "forwardToPhoneNumber";
    private final CallForwarding mCallForwarding;

    public CallForwardingCommandParser(CallForwarding callForwarding) {
        // The same bean goes to the parent, so both the active flag and the number land on one
        // object.
        super(callForwarding);
        mCallForwarding = callForwarding;
    }

    @Override
    public boolean text(String elementName, String text) {
        // The parent runs first, so an element it claims, such as isActive, is never taken as a
        // forwarding number.
        boolean procesed = super.text(elementName, text);
        if (!procesed) {
            if (FORWARD_TO_PHONE_NUMBER.equals(elementName)) {
                mCallForwarding.setForwardToPhoneNumber(text);
                procesed = true;
            }
        }
        return procesed;
    }

}
