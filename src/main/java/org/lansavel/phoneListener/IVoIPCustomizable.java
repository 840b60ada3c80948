package org.lansavel.phoneListener;

/**
 * Lets a product decide how VoIP takes part in call handling: useVoIP for holding and unholding
 * VoIP calls around GSM calls (CallListener), isVoIPOverride for turning diversion modes into the
 * VoIP mode when VoIP is available (Caller).
 */
public interface IVoIPCustomizable {

    public boolean useVoIP();

    public boolean isVoIPOverride();

}
