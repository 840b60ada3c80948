/*
 * Presence modes passed between the app and the XMPP service. Each mode maps to the matching Smack
 * Presence.Mode except offline, which has none and leaves presence null. Parceling writes only the
 * constant's name and reads it back with valueOf, so renaming a constant changes what is sent.
 */
package org.lansavel.Chat.XMPP;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.Presence;

public enum XMPPPresenceMode implements Parcelable {
	available(Presence.Mode.available),
	away(Presence.Mode.away),
	chat(Presence.Mode.chat),
	dnd(Presence.Mode.dnd),
	xa(Presence.Mode.xa),
	offline();
	
	public static final Parcelable.Creator<XMPPPresenceMode> CREATOR = new Creator<XMPPPresenceMode>() {

		@Override
		public XMPPPresenceMode createFromParcel(Parcel source) {
			// valueOf throws IllegalArgumentException for a name that matches no constant.
			return XMPPPresenceMode.valueOf(source.readString());
		}

		@Override
		public XMPPPresenceMode[] newArray(int size) {
			return new XMPPPresenceMode[size];
		}
	};
	
	public Presence.Mode presence;
	
	private XMPPPresenceMode(Presence.Mode presence) {
		this.presence = presence;
	}
	
	private XMPPPresenceMode() {
		this.presence = null;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name());
	}

}
