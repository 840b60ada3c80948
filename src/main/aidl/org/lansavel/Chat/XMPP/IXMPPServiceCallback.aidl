package org.lansavel.Chat.XMPP;

import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.Roster;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPPresenceMode;
import org.lansavel.Chat.XMPP.XMPPSettings;

/** Notifications from XMPPService to its bound components. */
interface IXMPPServiceCallback
{
	void updateContact(in Contact contact, boolean removed);
	void invalidateContacts(in Roster roster);
	void updateAvatar(String jid);
	void invalidateAvatars();
	void update();
	void invalidate();
	void connectionMode(in XMPPConnectionMode mode);
	void ownStatusUpdate(String status);
	void ownPresenceUpdate(in XMPPPresenceMode presence);
	void ownAvatarUpdate();
	void receivedError(String message);
	void changedSettings(in XMPPSettings settings);
}
