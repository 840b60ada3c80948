/*
 * Do-not-disturb adds a ring-splash flag to the inherited active flag and reports the
 * DO_NOT_DISTURB request type; equality, hashing and the text form build on Checkable's and add
 * the ring-splash flag.
 */
package org.lansavel.broadsoft.bean;

@SuppressWarnings("WeakerAccess")
public class DoNotDisturb extends Checkable implements ModifyRequest {

    public DoNotDisturb(boolean isActive, boolean ringSplash) {
		super(isActive);
		mRingSplash = ringSplash;
	}

	/**
	 * Leaves both flags false.
	 */
	public DoNotDisturb() {
		super(false);
	}
    
    
	private boolean mRingSplash;


    @Override
    public ModifyRequestType getRequestType() {
        return ModifyRequestType.DO_NOT_DISTURB;
    }


    public boolean ringSplash() {
        return mRingSplash;
    }


	@Override
	public DoNotDisturb clone() {
		return (DoNotDisturb) super.clone();
	}
	
	
	public void setRingSplash(boolean ringSplash) {
		mRingSplash = ringSplash;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// An inactive entry without ring splash gives 31 * 1268 + 1237 = 40545.
		result = prime * result + (mRingSplash ? 1231 : 1237);
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof DoNotDisturb))
			return false;
		DoNotDisturb other = (DoNotDisturb) obj;
		if (mRingSplash != other.mRingSplash)
			return false;
		return true;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The active flag is printed here and again by the super text appended after the plus
		// sign.
		builder.append("DoNotDisturb [mRingSplash=").append(mRingSplash).append(", mIsActive=").append(mIsActive)
				.append("]");
		builder.append('+');
		builder.append(super.toString());
		return builder.toString();
	}
}
