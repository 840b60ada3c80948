/*
 * Holds the settings for sending calls to a third-party voice mail: redirect when busy, when
 * unanswered after a set number of rings, or always, plus a server selection string and a mailbox
 * ID type string. The active flag goes to the Checkable superclass. getRequestType tags the object
 * as a THIRD_PARTY_VOICE_MAIL_SUPPORT modify request. Equality and hashing cover every field here
 * on top of whatever the superclass compares, so two objects that differ only in superclass state
 * are unequal.
 */
package org.lansavel.broadsoft.bean;

public class ThirdPartyVoiceMailSupport extends Checkable implements
		ModifyRequest {
	/**
	 * Set only through their setters, so both strings are null after either constructor; equals,
	 * hashCode and toString all accept null.
	 */
	protected String mMailboxIdType;
	protected String mServerSelection;
	protected boolean mBusyRedirectToVoiceMail;
	protected boolean mNoAnswerRedirectToVoiceMail;
	protected boolean mAlwaysRedirectToVoiceMail;
	/**
	 * Not range-checked: the constructor and setter store any int, zero or negative included.
	 */
	protected int mNoAnswerNumberOfRings;

	public ThirdPartyVoiceMailSupport(boolean active,
			boolean busyRedirectToVoiceMail, boolean noAnswerRedirectToVoiceMail,
			int noAnswerNumberOfRings, boolean alwaysRedirectToVoiceMail) {
		super(active);
		mBusyRedirectToVoiceMail = busyRedirectToVoiceMail;
		mNoAnswerRedirectToVoiceMail = noAnswerRedirectToVoiceMail;
		mNoAnswerNumberOfRings = noAnswerNumberOfRings;
		mAlwaysRedirectToVoiceMail = alwaysRedirectToVoiceMail;
	}
	
	/**
	 * Inactive default: every redirect flag is false, the ring count is 0 and both strings are
	 * null.
	 */
	public ThirdPartyVoiceMailSupport() {
		super(false);
	}

	
	@Override
	public ModifyRequestType getRequestType() {
		return ModifyRequestType.THIRD_PARTY_VOICE_MAIL_SUPPORT;
	}

	public boolean isBusyRedirectToVoiceMail() {
		return mBusyRedirectToVoiceMail;
	}

	public void setBusyRedirectToVoiceMail(boolean busyRedirectToVoiceMail) {
		mBusyRedirectToVoiceMail = busyRedirectToVoiceMail;
	}

	public boolean isNoAnswerRedirectToVoiceMail() {
		return mNoAnswerRedirectToVoiceMail;
	}

	public void setNoAnswerRedirectToVoiceMail(boolean noAnswerRedirectToVoiceMail) {
		mNoAnswerRedirectToVoiceMail = noAnswerRedirectToVoiceMail;
	}

	public int noAnswerNumberOfRings() {
		return mNoAnswerNumberOfRings;
	}

	public void setNoAnswerNumberOfRings(int noAnswerNumberOfRings) {
		mNoAnswerNumberOfRings = noAnswerNumberOfRings;
	}

	public boolean isAlwaysRedirectToVoiceMail() {
		return mAlwaysRedirectToVoiceMail;
	}

	public void setAlwaysRedirectToVoiceMail(boolean alwaysRedirectToVoiceMail) {
		mAlwaysRedirectToVoiceMail = alwaysRedirectToVoiceMail;
	}

	public String getServerSelection() {
		return mServerSelection;
	}

	public void setServerSelection(String serverSelection) {
		this.mServerSelection = serverSelection;
	}

	public String getMailboxIdType() {
		return mMailboxIdType;
	}

	public void setMailboxIdType(String mailboxIdType) {
		this.mMailboxIdType = mailboxIdType;
	}

	@Override
	public ThirdPartyVoiceMailSupport clone() {
		// Narrows the return type of the superclass clone so callers need no cast.
		return (ThirdPartyVoiceMailSupport) super.clone();
	}

	@Override
	public int hashCode() {
		// Seeds with the superclass hash, then for each field multiplies by 31 and adds that
		// field's hash. Booleans add 1231 for true and 1237 for false, as Boolean.hashCode does,
		// and null strings add 0. Example: a superclass hash of 1 with always-redirect true gives
		// 31 + 1231 = 1262 before the next field.
		int result = super.hashCode();
		final int prime = 31;
		result = prime * result + (this.mAlwaysRedirectToVoiceMail ? 1231 : 1237);
		result = prime * result + (this.mBusyRedirectToVoiceMail ? 1231 : 1237);
		result = prime * result + ((this.mMailboxIdType == null) ? 0 : this.mMailboxIdType.hashCode());
		result = prime * result + this.mNoAnswerNumberOfRings;
		result = prime * result + (this.mNoAnswerRedirectToVoiceMail ? 1231 : 1237);
		result = prime * result + ((this.mServerSelection != null) ? this.mServerSelection.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires superclass equality before the instanceof test, then compares the same fields
		// hashCode uses, so equal objects hash alike.
		boolean equal = true;
		if (this == obj) {
			equal = true;
		} else if (!super.equals(obj)) {
			equal = false;
		} else if (!(obj instanceof ThirdPartyVoiceMailSupport)) {
			equal = false;
		} else {
			ThirdPartyVoiceMailSupport other = (ThirdPartyVoiceMailSupport) obj;
			if (this.mAlwaysRedirectToVoiceMail != other.mAlwaysRedirectToVoiceMail) {
				equal = false;
			} else if (this.mBusyRedirectToVoiceMail != other.mBusyRedirectToVoiceMail) {
				equal = false;
			} else {
				// Mailbox ID types match only if both are null or both are equal strings; a
				// mismatch returns false at once.
				if (this.mMailboxIdType == null) {
					if (other.mMailboxIdType != null) {
						return false;
					}
				} else if (!this.mMailboxIdType.equals(other.mMailboxIdType)) {
					return false;
				}
				if (this.mNoAnswerNumberOfRings != other.mNoAnswerNumberOfRings) {
					equal = false;
				} else if (this.mNoAnswerRedirectToVoiceMail != other.mNoAnswerRedirectToVoiceMail) {
					equal = false;
				} else if (this.mServerSelection == null) {
					if (other.mServerSelection != null) {
						equal = false;
					}
				} else if (!this.mServerSelection.equals(other.mServerSelection)) {
					equal = false;
				} else {
					equal = true;
				}
			}
		}
		return equal;
	}

	@Override
	public String toString() {
		return "ThirdPartyVoiceMailSupport [mServerSelection=" + mServerSelection
				+ ", mMailboxIdType=" + mMailboxIdType
				+ ", mBusyRedirectToVoiceMail=" + mBusyRedirectToVoiceMail
				+ ", mNoAnswerRedirectToVoiceMail=" + mNoAnswerRedirectToVoiceMail
				+ ", mNoAnswerNumberOfRings=" + mNoAnswerNumberOfRings
				+ ", mAlwaysRedirectToVoiceMail=" + mAlwaysRedirectToVoiceMail
				+ "]+" + super.toString();
	}
}
