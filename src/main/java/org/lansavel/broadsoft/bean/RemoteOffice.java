/*
 * Remote office pairs the inherited active flag with a remote-office number and reports the
 * REMOTE_OFFICE request type. The factories build disabled and enabled requests, and equality,
 * hashing and the text form extend Checkable's with the number.
 */
package org.lansavel.broadsoft.bean;

@SuppressWarnings("WeakerAccess")
public class RemoteOffice extends Checkable implements ModifyRequest {

    public static RemoteOffice newDisable() {
        return new RemoteOffice();
    }

    public static RemoteOffice newEnable(String remoteOfficePhoneNumber) {
        return new RemoteOffice(true, remoteOfficePhoneNumber);
    }


	public RemoteOffice() {
		super(false);
	}


	public RemoteOffice(boolean isActive, String remoteOfficePhoneNumber) {
		super(isActive);
		mRemoteOfficePhoneNumber = remoteOfficePhoneNumber;
	}

	
	protected String mRemoteOfficePhoneNumber;


    @Override
    public ModifyRequestType getRequestType() {
        return ModifyRequestType.REMOTE_OFFICE;
    }


	/**
	 * Replaces a null number with the empty string in the field itself, so after the first call
	 * null and empty can no longer be told apart.
	 */
	public String remoteOfficePhoneNumber() {
		if (mRemoteOfficePhoneNumber == null) {
			mRemoteOfficePhoneNumber = "";
		}
		return mRemoteOfficePhoneNumber;
	}
	
	
	public void setRemoteOfficePhoneNumber(String remoteOfficePhoneNumber) {
		mRemoteOfficePhoneNumber = remoteOfficePhoneNumber;
	}


    @Override
    public RemoteOffice clone() {
        return (RemoteOffice) super.clone();
    }


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Null hashes to 0, the same as the empty string's hashCode, so hashing agrees with
		// equals, which treats the two as equal through the getter.
		result = prime
				* result
				+ ((mRemoteOfficePhoneNumber == null) ? 0 : mRemoteOfficePhoneNumber
						.hashCode());
		return result;
	}


    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof RemoteOffice))
			return false;
		RemoteOffice other = (RemoteOffice) obj;
		// Goes through the getter on both sides, so a null number is never dereferenced, and
		// either side's field may be set to empty as a side effect.
		if (!remoteOfficePhoneNumber().equals(other.remoteOfficePhoneNumber()))
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RemoteOffice [");

		// A null number prints as empty brackets, while an empty one prints as
		// mRemoteOfficePhoneNumber= with nothing after it.
		if (mRemoteOfficePhoneNumber != null) {
			builder.append("mRemoteOfficePhoneNumber=").append(mRemoteOfficePhoneNumber);
		}
		builder.append("]");
		builder.append('+');
		builder.append(super.toString());
		return builder.toString();
	}
}
