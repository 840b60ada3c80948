/*
 * Base for the on/off settings: it stores the active flag and defines equality, hashing, cloning
 * and the text form, which subclasses extend by calling super first and then mixing in their own
 * fields.
 */
package org.lansavel.broadsoft.bean;

public abstract class Checkable implements Cloneable {

    public Checkable(boolean isActive) {
        mIsActive = isActive;
    }

    boolean mIsActive;


    public boolean isActive() {
        return mIsActive;
    }
	
	public void setActive(boolean isActive) {
		mIsActive = isActive;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same 1231/1237 constants as Boolean.hashCode, so an active object hashes to 31
		// + 1231 = 1262 and an inactive one to 1268.
		result = prime * result + (mIsActive ? 1231 : 1237);
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so for example a CallForwardingBusy never equals a
		// CallForwardingAlways even with equal fields; subclasses rely on this before casting.
		if (getClass() != obj.getClass())
			return false;
		Checkable other = (Checkable) obj;
		if (mIsActive != other.mIsActive)
			return false;
		return true;
	}


	@Override
	protected Object clone() {
		try {
			// The class implements Cloneable, so Object.clone copies the fields shallowly and the
			// catch is not expected to run.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new AssertionError("must have been clonable");
		}
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Checkable [mIsActive=").append(mIsActive).append("]");
		return builder.toString();
	}
}
