package org.lansavel.Chat.XMPP;

import org.jivesoftware.smack.packet.Message;

/**
 * XMPP delegate to be used with the {@link org.lansavel.Chat.XMPP.XMPPService}.
 */
public interface IXMPPControllerDelegate
{
	/**
	 * Called before connecting to the XMPP server.
	 */
	public void xmppControllerWillConnect();
	
	/**
	 * Called once the connection to the XMPP server has been established and is ready for chat activities.
	 */
	public void xmppControllerDidConnect();
	
	/**
	 * Called when a valid although unknown user name/password was provided and has been registered successfully.
	 */
	public void xmppControllerDidRegister();
	
	/**
	 * Called when a valid although unknown user name/password was provided and could not be registered with the reason given.
	 */
	public void xmppControllerDidNotRegister(String reason);
	
	/**
	 * Called after the connection to the XMPP server has been built down. This might have been on purpose or due to
	 * network connectivity loss.
	 */
	public void xmppControllerDidDisconnect();
	
	/**
	 * Called whenever the user's status on the chat server has changed.
	 * 
	 * @param newStatus The user's new status indicator
	 */
	public void xmppControllerDidChangeOwnPresence(XMPPPresenceMode newStatus);
	
	/**
	 * Called whenever the user's custom status has changed.
	 * 
	 * @param newStatus The user's new custom status
	 */
	public void xmppControllerDidChangeOwnStatus(String newStatus);
	
	/**
	 * Called after the user's own avatar has changed.
	 */
	public void xmppControllerDidChangeOwnAvatar();
	
	/**
	 * Called whenever a chat message arrived.
	 * 
	 * @param message The received message
	 */
	public void dispatchChatMessage(Message message);
	
	/**
	 * Called when one of the users in the contact list changes its presence status (online, offline, offline invisible).
	 */
	public void xmppControllerDidChangeUserAvailability(String jid);
	
	/**
	 * Called whenever one of the users in the contact list changes its custom status message.
	 */
	public void xmppControllerDidChangeUserInfo(String jid);
	
	/**
	 * Called whenever the avatar of one of the users in the contact list changes.
	 */
	public void xmppControllerDidChangeUserAvatar(String jid);

	/**
	 * Called when a error occurs on the xmpp stream.
	 */
	public void xmppControllerDidReceiveError(final Exception e);

	
	/**
	 * Called whenever one new user is added to the contact list successfully, e.g. when the user has accepted it.
	 * Please note that the provided jid's presence might not be available at the time the method is called.
	 */
	public void xmppControllerDidAddUser(String jid);
	
	/**
	 * Called when the user is removed from the contact list by the peer.
	 */
	public void xmppControllerDidRemoveUser(String jid);
	
	/**
	 * Called when the user changed the settings to reflect this update in the UI.
	 */
	public void xmppControllerDidChangeSettings();
}
