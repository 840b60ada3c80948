/*
 * Holds one roster entry: bare JID, display name, status, presence, subscription and invite flags,
 * and an unread count. It is Parcelable for passing between Android components, writing fields in
 * a fixed order that the private Parcel constructor reads back. isMatch filters contacts by a
 * case-insensitive substring of JID or name.
 */
package org.lansavel.Chat.XMPP;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Contact implements Parcelable, Serializable {
    private static final long serialVersionUID = -8844126998048315847L;

    public String bareJid;
    public String displayName;
    public String status;

    public XMPPPresenceMode presence;
    /**
     * Whether presence is subscribed to the contact (to) or by the contact (from).
     */
    public boolean to;
    public boolean from;
    public boolean remove;
    public boolean sentInvite;
    public boolean receivedInvite;
    public int     pendingMessages;

    /**
     * New contacts start offline with all flags false and no pending messages.
     */
    public Contact(String _bareJid, String _displayName) {
        bareJid         = _bareJid;
        displayName     = _displayName;
        presence        = XMPPPresenceMode.offline;
        status          = null;
        
        remove          = false;
        from            = false;
        to              = false;
        receivedInvite  = false;
        sentInvite      = false;
        pendingMessages = 0;
    }

    /**
     * An empty or null pattern matches every contact; otherwise the pattern must appear in the JID
     * or the name, ignoring case, so a null display name fails here.
     */
    public boolean isMatch(String pattern) {
        boolean result;
        
        if (ChatUtils.isNullOrEmpty(pattern)) {
            result = true;
        }
        else {
            pattern = pattern.toLowerCase();
            
            result =   bareJid       .toLowerCase().contains(pattern)
                    || displayName   .toLowerCase().contains(pattern);
        }
        
        return result;
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(bareJid);
        
        result.append('(').append(presence.name());
        if (to           ) result.append(",to");
        if (from         ) result.append(",from");
        if (remove       ) result.append(",remove");
        if (sentInvite   ) result.append(",sentInvite");
        if (receivedInvite) result.append(",receivedInvite");
        if (pendingMessages > 0) result.append(",pending=").append(pendingMessages);
        if (!ChatUtils.isNullOrEmpty(status)) result.append(",\"").append(status).append('"');
        result.append(')');

        return result.toString();
    }
    
    
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the reading order in the Parcel constructor; booleans travel
     * as single bytes.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString (displayName);
        out.writeString (bareJid);
        out.writeString (status);
        out.writeString (presence.name());
        out.writeByte   ((byte)(to            ? 1 : 0));
        out.writeByte   ((byte)(from          ? 1 : 0));
        out.writeByte   ((byte)(remove        ? 1 : 0));
        out.writeByte   ((byte)(sentInvite    ? 1 : 0));
        out.writeByte   ((byte)(receivedInvite? 1 : 0));
        out.writeInt    (pendingMessages);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    private Contact(Parcel in) {
        displayName = in.readString();
        bareJid     = in.readString();
        status      = in.readString();

        try {
            // A presence name that does not match a current constant falls back to available.
            presence    = XMPPPresenceMode.valueOf(in.readString());
        }
        catch (Exception ex) {
            presence    = XMPPPresenceMode.available;
        }
        
        to          = in.readByte() != 0;
        from        = in.readByte() != 0;
        remove      = in.readByte() != 0;
        sentInvite  = in.readByte() != 0;
        receivedInvite = in.readByte() != 0;
        pendingMessages = in.readInt();
    }
}
