/*
 * Supplies contacts as a sectioned table (sections, rows, header titles) and by jid, handles
 * avatars and contact-request actions, and registers observers for change callbacks.
 */
package org.lansavel.Chat.XMPP;

import android.graphics.drawable.Drawable;

public interface IContactServiceDataSource 
{
	
	int numberOfSections();
	int numberOfRowsInSection(int section);
	String titleForHeaderInSection(int section);
	
	Contact getContact(int section, int row);
	Contact getContact(String jid);
	Drawable getAvatar(String jid);
	void removeBuddy(String jid);
	void inviteBuddy(String jid);
	void acceptBuddyRequest(String jid);
	void rejectBuddyRequest(String jid);
	void registerObserver(IXMPPServiceCallback caller);
	void unregisterObserver(IXMPPServiceCallback caller);
	
	boolean isLive();
}
