/*
 * Reads the current XMPP settings, optionally reloading them first, and stores replacements.
 */
package org.lansavel.Chat.XMPP;

public interface IXMPPSettingsDelegate
{
	public XMPPSettings getCurrentXMPPSettings(boolean reload);
	public void setCurrentXMPPSettings(XMPPSettings settings);
}
