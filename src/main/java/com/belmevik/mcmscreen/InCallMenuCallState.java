/*
 * Lists the states a call can be in on the in-call menu and turns each state into a label taken
 * from the app's string resources.
 */
package com.belmevik.mcmscreen;

import android.content.Context;

public enum InCallMenuCallState {
    ACTIVE,
    ON_HOLD,
    CONFERENCE,
    CONFERENCE_HOLD,
    CALLING,
    /**
     * InCallMenuCallOption.getMenuOptions has no case for TRANSFERING or INCOMING, so a primary
     * call in either state gets an empty option list.
     */
    TRANSFERING,
    INCOMING;

    public String getDisplayString(Context context) {
        switch (this) {
            case ACTIVE:
                return context.getString(R.string.in_call_menu_state_active);
            case ON_HOLD:
                return context.getString(R.string.in_call_menu_state_hold);
            case CONFERENCE:
                return context.getString(R.string.in_call_menu_state_conference);
            case CONFERENCE_HOLD:
                return context.getString(R.string.in_call_menu_state_conference_hold);
            case CALLING:
                return context.getString(R.string.in_call_menu_state_calling);
            case TRANSFERING:
                return context.getString(R.string.in_call_menu_state_transferring);
            case INCOMING:
                return context.getString(R.string.in_call_menu_state_incoming);
            // Reached only if a constant is added without its own case, giving an empty label.
            default:
                return "";
        }

    }
}
