/*
 * Feeds an expandable list from an IContactServiceDataSource, with section titles as group headers
 * and Contact objects as child rows. The constructor registers a callback that refreshes the list
 * on contact, roster and connection-mode changes and passes avatar events to the cells on screen.
 * getChildView records which cell shows which JID key, so an avatar change repaints one cell
 * instead of the whole list. Group and child ids come from a shared map that numbers each key the
 * first time it is seen, which keeps them stable.
 */
package org.lansavel.Chat.UIClasses;

import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.lansavel.Chat.XMPP.ChatUtils;
import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.IContactServiceDataSource;
import org.lansavel.Chat.XMPP.IXMPPServiceCallback;
import org.lansavel.Chat.XMPP.Roster;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPController;
import org.lansavel.Chat.XMPP.XMPPPresenceMode;
import org.lansavel.Chat.XMPP.XMPPSettings;

public class ContactsViewAdapter extends BaseExpandableListAdapter
{
	/**
	 * Returned as the id when a section has no title or a position has no contact.
	 */
	private static final long INVALID_ID = -1;
	
	private IContactServiceDataSource dataSource;	
	/**
	 * Normalized key to id; entries are never removed, so a key keeps its id for the adapter's
	 * lifetime.
	 */
	private HashMap<String, Long> ids = new HashMap<String,Long>();
	/**
	 * JID key to the cell now bound to that contact; weak references let dropped views be
	 * collected, and dead entries are pruned in invalidateAvatars.
	 */
	private HashMap<String, WeakReference<ContactCell>> cells = new HashMap<String, WeakReference<ContactCell>>();
	
	public ContactsViewAdapter(IContactServiceDataSource dataSource)
	{
		this.dataSource = dataSource;
		
		// Contact and roster callbacks invalidate the list; a connection-mode change calls
		// notifyDataSetChanged; the two avatar callbacks repaint cells in place; the other
		// callbacks are ignored.
		this.dataSource.registerObserver(new IXMPPServiceCallback.Stub() {			
			@Override public void updateContact(Contact contact, boolean fromRoster) throws RemoteException {
				notifyDataSetInvalidated();
			}
	
			@Override public void invalidateContacts(Roster r) throws RemoteException {
				notifyDataSetInvalidated();
			}
			
			@Override public void update() throws RemoteException {
			}
			@Override public void invalidate() throws RemoteException {
			}
			@Override public void ownStatusUpdate(String message) throws RemoteException {
			}
			@Override public void ownPresenceUpdate(XMPPPresenceMode mode) throws RemoteException {
			}
			@Override public void changedSettings(XMPPSettings settings) throws RemoteException {
			}
			@Override public void connectionMode(XMPPConnectionMode mode) throws RemoteException {
				notifyDataSetChanged();			
			}

			@Override public void ownAvatarUpdate() throws RemoteException {
			}
			
			@Override
			public void receivedError(String error) throws RemoteException
			{
			}

			@Override public void updateAvatar(String fromJid) throws RemoteException {
				ContactsViewAdapter.this.updateAvatar(fromJid);
			}

			@Override
			public void invalidateAvatars() throws RemoteException {
				ContactsViewAdapter.this.invalidateAvatars();
			}
		});
	}
			
	@Override public int getGroupCount() 
	{
		return this.dataSource.numberOfSections();
	}

	@Override public int getChildrenCount(int sectionIndex)
	{
		return this.dataSource.numberOfRowsInSection(sectionIndex);
	}

	@Override public Object getGroup(int sectionIndex)
	{
		return this.dataSource.titleForHeaderInSection(sectionIndex);
	}

	@Override public Object getChild(int sectionIndex, int childIndex)
	{
		return this.dataSource.getContact(sectionIndex, childIndex);
	}

	@Override public long getGroupId(int sectionIndex)  
	{
		String grp = this.dataSource.titleForHeaderInSection(sectionIndex);
		// leading space keeps group keys apart from contact JID keys
		return (grp != null) ? getId(" " + grp) : INVALID_ID;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		Contact contact = (Contact)getChild(groupPosition, childPosition);
		return (contact != null) ? getId(contact.bareJid) : INVALID_ID;
	}

	@Override public View getGroupView(int sectionIndex, boolean isExpanded, View convertView, ViewGroup parent)  
	{
		TextView header = null;
		if (null == convertView)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
		}
		header = (convertView == null) ? null : (TextView)convertView.findViewById(android.R.id.text1);
		if (null != header)
		{
			String title = this.dataSource.titleForHeaderInSection(sectionIndex);
			if (ChatUtils.isNullOrEmpty(title)) Log.e("ContactsViewAdapter.getGroupView","title=null");
			header.setText(title);
		}
		else
			Log.e("ContactsViewAdapter.getGroupView", "header=null");

		return convertView;
	}
		
	@Override
	public View getChildView(int sectionIndex, int childIndex, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// Recycled child views can be cast because this method only ever returns ContactCell
		// instances.
		ContactCell cell = (ContactCell)convertView;
		if (cell == null) cell = new ContactCell(parent.getContext());
		
		Contact contact = (Contact)getChild(sectionIndex, childIndex);
		synchronized (this.cells)
		{
			// A recycled cell's old mapping is dropped only if the map still points at this cell,
			// since another cell may have been bound to that JID key since then.
			String oldKey = (cell.jid != null) ? XMPPController.getJidKey(cell.jid) : null;
			WeakReference<ContactCell> oldRef = (oldKey != null) ? this.cells.get(oldKey) : null;
			if ((oldRef != null) && (oldRef.get() == cell)) this.cells.remove(oldKey);
			if ((contact != null) && !ChatUtils.isNullOrEmpty(contact.bareJid))
				this.cells.put(XMPPController.getJidKey(contact.bareJid), new WeakReference<ContactCell>(cell));
		}
		
		if (contact != null)
		{			
			cell.update(contact);
			cell.setAvatar(this.dataSource.getAvatar(contact.bareJid));			
		}
		
		// A position with no contact still returns a cell, but hidden.
		cell.setVisibility((contact == null) ? View.GONE : View.VISIBLE);
		return cell;
	}
	
	/**
	 * Finds the cell bound to the JID's key under the lock, then fetches and sets the avatar after
	 * the lock is released.
	 */
	private void updateAvatar(String fromJid)
	{
		String key =
			XMPPController.getJidKey(fromJid);
		
		ContactCell cell = null;
		synchronized (cells)
		{
			WeakReference<ContactCell> cellRef = cells.get(key);
			if (cellRef != null)
			{
				cell = cellRef.get();
			}
			else
			{
				this.cells.remove(key);
			}
		}
		
		if (cell != null)
			cell.setAvatar(this.dataSource.getAvatar(fromJid));
	}
	
	private void invalidateAvatars()
	{
		synchronized (cells)
		{
			// Dead keys are collected first and removed after the loop, because removing them
			// during the for-each over entrySet would throw ConcurrentModificationException.
			ArrayList<String> invalid = new ArrayList<String>();
			for (Map.Entry<String, WeakReference<ContactCell>> cellEntry : cells.entrySet())
			{
				String jid = cellEntry.getKey();
				
				WeakReference<ContactCell> cellRef = cellEntry.getValue();
				ContactCell cell = cellRef.get();
				if (cell != null)
				{
					// The avatar is looked up with the normalized map key, not with the original
					// bare JID.
					cell.setAvatar(this.dataSource.getAvatar(jid));
				}
				else
				{
					invalid.add(jid);
				}
			}
				
			for (String jid : invalid)
			{
				this.cells.remove(jid);
			}
		}
	}

	@Override
	public boolean isChildSelectable(int sectionIndex, int rowIndex) { return true; } 

	/**
	 * Group titles and bare JIDs share this numbering, so two different keys never get the same
	 * id.
	 */
	private long getId(String key)
	{
		key = XMPPController.getJidKey(key);
		Long id;
		synchronized (this.ids)
		{
			id = this.ids.get(key);
			if (id == null)
			{
				// The new id equals the map size before insertion, so ids run 0, 1, 2 in order of
				// first request. For example, " Friends" gets 0 and then "a@x" gets 1; with no
				// removals, an id is never reused.
				id = new Long(this.ids.size());
				this.ids.put(key, id);
			}
		}
		return id;
	}
	
	/**
	 * Stable ids rely on getId returning the same number for the same key on every call.
	 */
	@Override public boolean hasStableIds() { return true; }
	@Override public boolean areAllItemsEnabled() { return true; }
	/**
	 * Only the group count is checked, so groups with no children still make the list count as
	 * non-empty.
	 */
	@Override public boolean isEmpty() { return (getGroupCount() == 0); }
}
