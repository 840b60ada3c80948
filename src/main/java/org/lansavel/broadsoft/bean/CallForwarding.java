/*
 * Base for the forwarding settings: it adds a forward-to number to the active flag inherited from
 * Checkable. It folds that number into equality, hashing, cloning and the text form, so each
 * concrete forwarding type only adds its own extra field.
 */
package org.lansavel.broadsoft.bean;

public abstract class CallForwarding extends Checkable {

	/**
	 * Package-private, so only subclasses in this package set both values at once; the public
	 * no-argument form leaves the flag false and the number null.
	 */
	CallForwarding(boolean isActive, String forwardToPhoneNumber) {
		super(isActive);
		mForwardToPhoneNumber = forwardToPhoneNumber;
	}
	
	public CallForwarding() {
		super(false);
	}


	String mForwardToPhoneNumber;


	public String forwardToPhoneNumber() {
		return mForwardToPhoneNumber;
	}
	
	public void setForwardToPhoneNumber(String phoneNumber) {
		mForwardToPhoneNumber = phoneNumber;
	}


	@Override
	protected CallForwarding clone() {
		return (CallForwarding) super.clone();
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the active-flag hash, so an inactive entry with a null number gives 31 *
		// 1268 + 0 = 39308.
		int result = super.hashCode();
		result = prime * result
				+ ((mForwardToPhoneNumber == null) ? 0 : mForwardToPhoneNumber.hashCode());
		return result;
	}

	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof CallForwarding))
			return false;
		CallForwarding other = (CallForwarding) obj;
		if (mForwardToPhoneNumber == null) {
			if (other.mForwardToPhoneNumber != null)
				return false;
		} else if (!mForwardToPhoneNumber.equals(other.mForwardToPhoneNumber))
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		return "CallForwarding [mForwardToPhoneNumber=" + mForwardToPhoneNumber + "]+" + super.toString();
	}
}
