package org.lansavel.Chat.XMPP;

import android.graphics.Bitmap;

/**
 * Operations on this client's own XMPP session: identity, custom status, presence and avatar. It
 * also receives lifecycle and settings notifications.
 */
public interface IXMPPManager
{
	/**
	 * Returns the user ID for this session.
	 */
	public String getMyJid();
	
	/**
	 * Sets the custom status of this client in the XMPP network.
	 * @param status The new custom status
	 */
	public void setMyStatus(String status);
	
	/**
	 * Gets the custom status of this client.
	 */
	public String getMyStatus();
	
	/**
	 * Sets the presence mode of this client in the XMPP network.
	 */
	public void setMyPresence(XMPPPresenceMode mode);
	
	/**
	 * Gets the presence mode of this client in the XMPP network.
	 */
	public XMPPPresenceMode getMyPresence();
	
	/**
	 * Upload a new avatar for this client.
	 * @param avatar The avatar.
	 */
	public void setMyAvatar(Bitmap avatar);
	
	/**
	 * Returns <code>true</code> iff the XMPP connection is up and running.
	 */
	public boolean isAuthenticated();
	
	/**
	 * Notifies the XMPP manager that the app has entered background state.
	 */
	public void onBackground();
	
	/**
	 * Notifies the XMPP manager that the user changed the settings to reflect this update in the
	 * XMPP client.
	 */
	public void onSettingsChanged(XMPPSettings settings);
}
