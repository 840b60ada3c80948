/*
 * Holds the display data for one call in an in-call menu: caller name, call state, number, id and
 * an optional link to a second call's info. The conference flag is derived once, in the
 * constructor, from the initial state. resolveCallerName builds a display name through several
 * lookups that need a Context, without storing what it finds.
 */
package com.belmevik.mcmscreen;

import android.content.Context;

import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.util.JavaUtils;
import org.lansavel.util.PhoneContactUtils;

public class InCallMenuCallInfo {
    private String mCallerName;
    private InCallMenuCallState mCallState;
    /**
     * Set only in the constructor, and true only when the initial state is CONFERENCE or
     * CONFERENCE_HOLD; otherwise it stays false.
     */
    private boolean mIsInConference;
    /**
     * Stays null until setSecondaryCallInfo links another call's info.
     */
    private InCallMenuCallInfo mSecondaryCallInfo;
    private String mNumber;
    private String mId;

    public InCallMenuCallInfo(String name, InCallMenuCallState callState,
                              String number, String id) {
        mCallerName = name;

        mCallState = callState;
        if (mCallState == InCallMenuCallState.CONFERENCE ||
            mCallState == InCallMenuCallState.CONFERENCE_HOLD) {
            setInConference(true);
        }

        mSecondaryCallInfo = null;

        mNumber = number;

        mId = id;
    }

    public String getCallerName() {
        return mCallerName;
    }

    public void setCallerName(String callerName) {
        mCallerName = callerName;
    }

    public InCallMenuCallState getCallState() {
        return mCallState;
    }

    /**
     * Returns null when no secondary call is linked, which looks the same as a linked call whose
     * own state is null.
     */
    public InCallMenuCallState getSecondaryCallState() {
        return (mSecondaryCallInfo != null) ? mSecondaryCallInfo.getCallState()
                                            : null;
    }

    public InCallMenuCallInfo getSecondaryCallInfo() {
        return mSecondaryCallInfo;
    }

    public void setSecondaryCallInfo(InCallMenuCallInfo secondaryCallInfo) {
        mSecondaryCallInfo = secondaryCallInfo;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;

        if (obj instanceof InCallMenuCallInfo) {
            InCallMenuCallInfo other = (InCallMenuCallInfo)obj;

            // Names, ids and numbers are compared null-safely and states by enum identity, but the
            // secondary info is compared by reference, so equal yet distinct secondary objects
            // make the result false.
            ret = JavaUtils.equalsNullSafe(this.mCallerName, other.mCallerName) &&
                  this.mCallState == other.mCallState &&
                  JavaUtils.equalsNullSafe(this.mId, other.mId) &&
                  JavaUtils.equalsNullSafe(this.mNumber, other.mNumber) &&
                  this.mSecondaryCallInfo == other.mSecondaryCallInfo;
        }
        else {
            // Object.equals is reference equality, and obj is not this object here, so this branch
            // gives false.
            ret = super.equals(obj);
        }

        return ret;
    }

    // Falls back to phone contacts, then the enterprise and personal directories, then the number
    public String resolveCallerName(Context context) {
        String ret;

        // An empty name counts as missing. The first non-null match wins: a number found only in
        // the personal table returns that entry's name.
        if (mCallerName == null || mCallerName.equals("")) {
            ret = PhoneContactUtils.getContactNameFromNumber(context, mNumber);

            if (ret == null) {
                Person person =
                    Directory.selectByPhoneNumber(context, "enterprise_table",
                                                  mNumber);

                if (person != null) {
                    ret = person.getName();
                }
                else {
                    person =
                        Directory.selectByPhoneNumber(context, "personal_table",
                                                      mNumber);

                    if (person != null) {
                        ret = person.getName();
                    }
                    else {
                        // With no match anywhere, the raw number is returned, even when it is
                        // null.
                        ret = mNumber;
                    }
                }
            }
        }
        else {
            ret = mCallerName;
        }

        return ret;
    }

    public boolean isInConference() {
        return mIsInConference;
    }

    /**
     * Private, so the flag cannot change after construction.
     */
    private void setInConference(boolean isInConference) {
        this.mIsInConference = isInConference;
    }
}
