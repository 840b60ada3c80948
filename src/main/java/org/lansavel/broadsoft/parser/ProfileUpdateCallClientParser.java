/*
 * Parses a call-client profile update. It records the do-not-disturb state from dnd text and marks
 * the update as initial when an initialUpdate start tag appears. Failure tags are handled by the
 * parent, and the getters expose the results.
 */
package org.lansavel.broadsoft.parser;

public class ProfileUpdateCallClientParser extends CallClientParser {
    private static final String DND = "dnd";
    private static final String ON = "On";
    private static final String INITIAL_UPDATE = "initialUpdate";

    /**
     * Unlike the attendant-console parser, no flag records whether a dnd element arrived.
     */
    private boolean mDnd;
    private boolean mInitialUpdate;
    private String mFirstName;
    private String mLastName;
    private String mPhone;
    private String mExtension;
    private String mLocationCode;
    private String mCountryCode;
    private String mNationalPrefix;
    private String mEmail;
    private boolean mVoiceMessaging;
    private boolean mThirdPartyVoiceMessaging;
    private boolean mThirdPartyVMGroup;

    @Override
    public boolean text(String elementName, String text) {
        // The parent is ApplicationIdParser, which always returns false here, so this result
        // depends only on the dnd check.
        boolean procesed = super.text(elementName, text);
        if (DND.equals(elementName)) {
            // For example, "On" or "on" stores true, and "Off" stores false.
            mDnd = parseDnd(text);
            procesed = true;
        }
        return procesed;
    }

    @Override
    public boolean startTag(String elementName) {
        // The failure tag handling in CommandFailureParser runs first. Its result is kept, and the
        // initialUpdate check still runs.
        boolean procesed = super.startTag(elementName);
        if (INITIAL_UPDATE.equals(elementName)) {
            // The element's presence is enough; its content is not inspected.
            mInitialUpdate = true;
            procesed = true;
        }
        return procesed;
    }

    public boolean parseDnd(String text) {
        // Case-insensitive, so "On" in any case gives true. Anything else, including empty text or
        // null, gives false.
        return ON.equalsIgnoreCase(text);
    }

    /**
     * @return the dnd
     */
    public boolean isDnd() {
        // False is returned both when dnd was "Off" and when no dnd element was parsed, and
        // callers cannot tell the two apart.
        return mDnd;
    }

    /**
     * @return the initialUpdate
     */
    public boolean isInitialUpdate() {
        // Once set to true it is never cleared, so reuse this parser only for a single update.
        return mInitialUpdate;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return mLastName;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return mPhone;
    }

    /**
     * @return the extension
     */
    public String getExtension() {
        return mExtension;
    }

    /**
     * @return the locationCode
     */
    public String getLocationCode() {
        return mLocationCode;
    }

    /**
     * @return the countryCode
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * @return the nationalPrefix
     */
    public String getNationalPrefix() {
        return mNationalPrefix;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * @return the voiceMessaging
     */
    public boolean isVoiceMessaging() {
        return mVoiceMessaging;
    }

    /**
     * @return the thirdPartyVoiceMessaging
     */
    public boolean isThirdPartyVoiceMessaging() {
        return mThirdPartyVoiceMessaging;
    }

    /**
     * @return the thirdPartyVMGroup
     */
    public boolean isThirdPartyVMGroup() {
        return mThirdPartyVMGroup;
    }
}
