package org.lansavel.Chat.XMPP;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the XMPP connection as reported by XMPPService. Crosses processes by constant name,
 * like XMPPPresenceMode.
 */
public enum XMPPConnectionMode implements Parcelable {
	online,
	offline,
	reconnecting;

	public static final Parcelable.Creator<XMPPConnectionMode> CREATOR = new Creator<XMPPConnectionMode>() {

		@Override
		public XMPPConnectionMode createFromParcel(Parcel source) {
			return XMPPConnectionMode.valueOf(source.readString());
		}

		@Override
		public XMPPConnectionMode[] newArray(int size) {
			return new XMPPConnectionMode[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name());
	}
}
