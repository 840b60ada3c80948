/*
 * Holds the always-forward setting plus a ring-splash flag and reports the CALL_FORWARDING_ALWAYS
 * request type. The static factories build the disabled and enabled shapes, and equality, hashing
 * and the text form extend the base forwarding ones with the ring-splash flag.
 */
package org.lansavel.broadsoft.bean;

@SuppressWarnings("WeakerAccess")
public class CallForwardingAlways extends CallForwarding implements ModifyRequest {

    /**
     * A disable request keeps the caller's ring-splash choice but carries no forward-to number and
     * an inactive flag.
     */
    public static CallForwardingAlways newDisable(boolean isRingSplashActive) {
        return new CallForwardingAlways(isRingSplashActive);
    }

    /**
     * Enable always sets the flag true; the number is stored as given, with no check for null or
     * format.
     */
    public static CallForwardingAlways newEnable(boolean isRingSplashActive, String forwardToPhoneNumber) {
        return new CallForwardingAlways(isRingSplashActive, true, forwardToPhoneNumber);
    }


	public CallForwardingAlways() {}


    private CallForwardingAlways(boolean isRingSplashActive) {
        super(false, null);
        mIsRingSplashActive = isRingSplashActive;
    }


    public CallForwardingAlways(boolean isRingSplashActive, boolean isActive, String forwardToPhoneNumber) {
        super(isActive, forwardToPhoneNumber);
        mIsRingSplashActive = isRingSplashActive;
    }


    protected boolean mIsRingSplashActive;


    @Override
    public ModifyRequestType getRequestType() {
        return ModifyRequestType.CALL_FORWARDING_ALWAYS;
    }


    public boolean isRingSplashActive() {
        return mIsRingSplashActive;
    }
	
	public void setRingSplashActive(boolean isActive) {
		mIsRingSplashActive = isActive;
	}


    @Override
    public CallForwardingAlways clone() {
        return (CallForwardingAlways) super.clone();
    }

    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Uses the same boolean constants as the base hash; a disabled entry without ring splash
		// hashes to 31 * 39308 + 1237 = 1219785.
		result = prime * result + (mIsRingSplashActive ? 1231 : 1237);
		return result;
	}


    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Checkable.equals has already required the exact same class, so this test never fails
		// once reached and the cast below relies on that.
		if (!(obj instanceof CallForwardingAlways))
			return false;
		CallForwardingAlways other = (CallForwardingAlways) obj;
		if (mIsRingSplashActive != other.mIsRingSplashActive)
			return false;
		return true;
	}


	@Override
	public String toString() {
		return "CallForwardingAlways [mIsRingSplashActive=" + mIsRingSplashActive + "]+" + super.toString();
	}
}
