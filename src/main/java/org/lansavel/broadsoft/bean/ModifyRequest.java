/*
 * Common interface for the settings changes: each implementing class returns one fixed constant
 * from the enum below, so a request's kind can be read without knowing its class.
 */
package org.lansavel.broadsoft.bean;

public interface ModifyRequest {

    enum ModifyRequestType {
        CALL_FORWARDING_ALWAYS,
        CALL_FORWARDING_BUSY,
        CALL_FORWARDING_NO_ANSWER,
        DO_NOT_DISTURB,
        CALLING_LINE_ID_DELIVERY_BLOCKING,
        SIMULTANEOUS_RING_PERSONAL,
        THIRD_PARTY_VOICE_MAIL_SUPPORT,
        REMOTE_OFFICE,
        PERSONAL_PHONE_LIST_DELETE_LIST,
        PERSONAL_PHONE_LIST_ADD_LIST,
        PERSONAL_PHONE_LIST_EDIT_LIST;
    }

    ModifyRequestType getRequestType();

}
