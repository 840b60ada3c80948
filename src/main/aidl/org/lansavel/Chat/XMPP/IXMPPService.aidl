package org.lansavel.Chat.XMPP;

import android.graphics.Bitmap;
import org.lansavel.Chat.XMPP.IXMPPServiceCallback;
import org.lansavel.Chat.XMPP.Roster;
import org.lansavel.Chat.XMPP.XMPPChat;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPPresenceMode;
import org.lansavel.Chat.XMPP.XMPPSettings;

/** Binder interface of XMPPService. */
interface IXMPPService
{
	void registerCallback(IXMPPServiceCallback callback);
	void unregisterCallback(IXMPPServiceCallback callback);
	void onSettingsChanged(in XMPPSettings newSettings);
	void setOwnAvatar(in Bitmap newAvatar);
	void setOwnPresence(in XMPPPresenceMode newPresence);
	void setOwnStatus(String newStatus);
	void setChatCallback(String otherJid, IXMPPServiceCallback callback);
	void clearChatCallback(String otherJid);
	List<XMPPChat.Message> getChatMessages(String otherJid, int startMessageNumber);
	void sendChatMessage(String otherJid, String text);
	void clearChatHistory(String otherJid);
	XMPPConnectionMode getConnectionMode();
	XMPPPresenceMode getOwnPresence();
	String getOwnStatus();
	void inviteBuddy(String jid);
	void removeBuddy(String jid);
	void acceptBuddyRequest(String jid);
	void rejectBuddyRequest(String jid);
	Roster getRoster();
	void increaseUseCount(String componentName);
	void decreaseUseCount(String componentName);
}
