/*
 * No-answer forwarding adds a ring count to the base forward-to number and active flag and reports
 * the CALL_FORWARDING_NO_ANSWER request type. Equality, hashing and the text form are extended
 * with that count, and the factories build disabled and enabled requests.
 */
package org.lansavel.broadsoft.bean;

@SuppressWarnings("WeakerAccess")
public class CallForwardingNoAnswer extends CallForwarding implements ModifyRequest {

    /**
     * The ring count is kept even when disabling, while the number stays null and the flag false.
     */
    public static CallForwardingNoAnswer newDisable(int numberOfRings) {
        return new CallForwardingNoAnswer(numberOfRings);
    }

    public static CallForwardingNoAnswer newEnable(int numberOfRings, String forwardToPhoneNumber) {
        return new CallForwardingNoAnswer(numberOfRings, true, forwardToPhoneNumber);
    }


	public CallForwardingNoAnswer() {}


    private CallForwardingNoAnswer(int numberOfRings) {
        super(false, null);
        mNumberOfRings = numberOfRings;
    }


    public CallForwardingNoAnswer(int numberOfRings, boolean isActive, String forwardToPhoneNumber) {
        super(isActive, forwardToPhoneNumber);
        mNumberOfRings = numberOfRings;
    }


    /**
     * Not range-checked here; zero or negative counts are stored, hashed and compared as given.
     */
    protected int mNumberOfRings;


    @Override
    public ModifyRequestType getRequestType() {
        return ModifyRequestType.CALL_FORWARDING_NO_ANSWER;
    }


    public int numberOfRings() {
        return mNumberOfRings;
    }
	
	public void setNumberOfRings(int numberOfRings) {
		mNumberOfRings = numberOfRings;
	}

	
    @Override
    public CallForwardingNoAnswer clone() {
        return (CallForwardingNoAnswer) super.clone();
    }
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The count is added raw: inactive, no number and 3 rings gives 31 * 39308 + 3 = 1218551.
		result = prime * result + mNumberOfRings;
		return result;
	}

	
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof CallForwardingNoAnswer))
			return false;
		CallForwardingNoAnswer other = (CallForwardingNoAnswer) obj;
		if (mNumberOfRings != other.mNumberOfRings)
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		return "CallForwardingNoAnswer [mNumberOfRings=" + mNumberOfRings + "]+" + super.toString();
	}
}
