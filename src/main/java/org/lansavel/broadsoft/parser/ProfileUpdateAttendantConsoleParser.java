/*
 * Parses a profile update for a monitored attendant-console user. The parent records
 * monitoredUserId and handles failure tags. This class records the do-not-disturb state from dnd
 * text, and marks the update as initial when an initialUpdate start tag appears. Callers read the
 * results through the getters once parsing is done.
 */
package org.lansavel.broadsoft.parser;

public class ProfileUpdateAttendantConsoleParser extends AttendantConsoleParser {

    private static final String DND = "dnd";
    private static final String ON = "On";
    private static final String INITIAL_UPDATE = "initialUpdate";

    /**
     * mDnd holds the state, and mIsDndUpdate records whether any dnd element was seen at all.
     */
    private boolean mDnd;
    private boolean mIsDndUpdate;
    /**
     * Set by the mere presence of the start tag; the element's content is never inspected.
     */
    private boolean mInitialUpdate;
    private String mFirstName;
    private String mLastName;
    private String mPhone;
    private String mExtension;
    private String mLocationCode;
    private String mCountryCode;
    private String mNationalPrefix;
    private String mEmail;
    private String mMobile;
    private String mPager;
    private String mDepartment;
    private String mTitle;
    private boolean mVoiceMessaging;
    private boolean mVoiceMessagingGroup;
    private boolean mThirdPartyVoiceMessaging;
    private boolean mThirdPartyVMGroup;

    @Override
    public boolean text(String elementName, String text) {
        // The parent's result is kept, but dnd is checked even if the parent already handled this
        // call.
        boolean procesed = super.text(elementName, text);
        if (DND.equals(elementName)) {
            mDnd = parseDnd(text);
            // Needed because mDnd alone is false both when dnd was "Off" and when no dnd element
            // arrived.
            mIsDndUpdate = true;
            procesed = true;
        }
        return procesed;
    }

    @Override
    public boolean startTag(String elementName) {
        boolean procesed = super.startTag(elementName);
        // An empty <initialUpdate/> still fires a start tag, so it is enough to set the flag.
        if (INITIAL_UPDATE.equals(elementName)) {
            mInitialUpdate = true;
            procesed = true;
        }
        return procesed;
    }

    public boolean parseDnd(String text) {
        // Case-insensitive: "On", "on" and "ON" give true, while "Off", empty text or null give
        // false, since equalsIgnoreCase returns false for null.
        return ON.equalsIgnoreCase(text);
    }

    /**
     * @return the dnd
     */
    public boolean isDnd() {
        // Meaningful only when isDndUpdate is true; otherwise this false just means no dnd element
        // was seen.
        return mDnd;
    }

    /**
     * @return the isDndUpdate
     */
    public boolean isDndUpdate() {
        // True once any dnd element has been parsed, whatever its value.
        return mIsDndUpdate;
    }

    /**
     * @return the initialUpdate
     */
    public boolean isInitialUpdate() {
        // Stays true for the life of this parser once set; nothing resets it.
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
     * @return the mobile
     */
    public String getMobile() {
        return mMobile;
    }

    /**
     * @return the pager
     */
    public String getPager() {
        return mPager;
    }

    /**
     * @return the department
     */
    public String getDepartment() {
        return mDepartment;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the voiceMessaging
     */
    public boolean isVoiceMessaging() {
        return mVoiceMessaging;
    }

    /**
     * @return the voiceMessagingGroup
     */
    public boolean isVoiceMessagingGroup() {
        return mVoiceMessagingGroup;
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
