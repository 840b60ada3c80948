/*
 * Groups contacts into five named sections (invitations, pending, available, away and offline),
 * chosen from each contact's invite flags and presence. Beside the per-section lists,
 * contactSection indexes each contact's key to its section name. Every constructor adds contacts
 * unsorted and then sorts each section once; it fills the roster from storage, from an
 * XMPPService's Smack roster or from a Parcel. Later changes go through update, which moves the
 * contact, keeps its new list sorted, logs the change and asks for a save. The list-view accessors
 * number only the non-empty sections, in a fixed order.
 */
package org.lansavel.Chat.XMPP;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;

public class Roster implements Parcelable {
	private final static String SECTION_AVAILABLE = "available";
	private final static String SECTION_AWAY = "away";
	private final static String SECTION_INVITATIONS = "invitations";
	private final static String SECTION_OFFLINE = "offline";
	private final static String SECTION_PENDING = "pending";

	/**
	 * Sorts nulls first, then by display name, or by bareJid when the name is null, ignoring case;
	 * two nulls compare equal. Example: "alice" against "Bob" compares "alice" with "bob" and
	 * gives a negative value.
	 */
	public static Comparator<Contact> contactComparator = new Comparator<Contact>() {
		@Override
		public int compare(Contact lhs, Contact rhs) {
			if (lhs != null || rhs != null) {
				if (lhs == null) {
					return -1;
				} else if (rhs == null) {
					return 1;
				}

				String leftTitle = lhs.displayName == null ? lhs.bareJid : lhs.displayName;
				String rightTitle = rhs.displayName == null ? rhs.bareJid : rhs.displayName;
				if (leftTitle != null || rightTitle != null) {
					if (leftTitle == null) {
						return -1;
					}
					if (rightTitle == null) {
						return 1;
					}
					return leftTitle.toLowerCase().compareTo(rightTitle.toLowerCase());
				}
			}
			return 0;
		}
	};

	public static final Parcelable.Creator<Roster> CREATOR = new Parcelable.Creator<Roster>() {
		public Roster[] newArray(int size) {
			return new Roster[size];
		}

		public Roster createFromParcel(Parcel in) {
			return new Roster(in);
		}
	};

	private String ownJid;
	/**
	 * Maps a section name to its contact list; init creates all five lists, so lookups by a
	 * section constant find a list.
	 */
	private HashMap<String, ArrayList<Contact>> sections;
	/**
	 * Maps a contact key to its current section name so its list is found without scanning; this
	 * map is also the lock guarding both maps.
	 */
	private HashMap<String, String> contactSection;
	private XMPPStorage storage;
	/**
	 * Saves the flattened contact list under ownJid; run passes to the base runner only once
	 * storage exists, so a roster made without a context saves nothing until setStorage.
	 */
	private ChatUtils.LazyRunner lazySave = new ChatUtils.LazyRunner(10000) {
		@Override
		public void run() {
			if (storage != null) {
				super.run();
			}
		}

		@Override
		protected void execute() {
			storage.saveRosterContacts(ownJid, getContactList());
		}
	};
	private boolean isLive;

	public Roster(String ownJid) {
		init(ownJid, false);
	}

	/**
	 * Each stored contact is set offline, so it lands in offline unless an invite flag puts it in
	 * invitations or pending.
	 */
	public Roster(Context context, String ownJid) {
		init(ownJid, false);
		storage = new XMPPStorage(context);
		ArrayList<Contact> contacts = storage.loadRosterContacts(ownJid);
		if (contacts != null) {
			for (Contact contact : contacts) {
				contact.presence = XMPPPresenceMode.offline;
				addContact(contact);
			}
			sortContacts();
		}
	}

	/**
	 * Takes the Smack roster entries plus the users who invited us; it throws if the service has
	 * no roster.
	 */
	public Roster(XMPPService xmppService) throws Exception {
		init(xmppService.getOwnJid(), xmppService.getConnectionMode() == XMPPConnectionMode.online);
		org.jivesoftware.smack.Roster xmppRoster = xmppService.getRoster();
		if (xmppRoster == null) {
			throw new Exception("xmppService does not have a valid roster");
		}
		for (RosterEntry user : xmppRoster.getEntries()) {
			updateContact(xmppService.createContact(user.getUser(), xmppRoster));
		}
		for (String jid : xmppService.getInvitingUsers()) {
			updateContact(xmppService.createContact(jid, xmppRoster));
		}
		// updateEx ran without bookkeeping, so sorting happens once here and nothing is logged or
		// saved for the initial load.
		sortContacts();
	}

	/**
	 * Outside online mode the presence is replaced with offline, so the contact is placed by its
	 * invite flags or else in offline.
	 */
	private void updateContact(Contact contact) {
		if (!isLive) {
			contact.presence = XMPPPresenceMode.offline;
		}
		updateEx(contact, false, false);
	}

	private void init(String ownJid, boolean isLive) {
		this.ownJid = ownJid;
		this.isLive = isLive;
		this.storage = null;
		sections = new HashMap<String, ArrayList<Contact>>();
		sections.put(SECTION_AWAY, new ArrayList<Contact>());
		sections.put(SECTION_AVAILABLE, new ArrayList<Contact>());
		sections.put(SECTION_INVITATIONS, new ArrayList<Contact>());
		sections.put(SECTION_OFFLINE, new ArrayList<Contact>());
		sections.put(SECTION_PENDING, new ArrayList<Contact>());
		contactSection = new HashMap<String, String>();
	}

	public void setStorage(Context context) {
		storage = new XMPPStorage(context);
		lazySave.run();
	}

	/**
	 * Reads in the order writeToParcel writes: ownJid, the live flag as 1 or 0, the count, then
	 * the contacts. The loop only counts, and the later sort makes the written order irrelevant.
	 */
	private Roster(Parcel in) {
		init(in.readString(), in.readInt() == 1);
		for (int i = in.readInt() - 1; i >= 0; --i) {
			Contact contact = (Contact) in.readParcelable(getClass().getClassLoader());
			addContact(contact);
		}
		sortContacts();
	}

	/**
	 * If removed is true the contact is dropped, otherwise it is reinserted in its current
	 * section; exceptions are logged, not thrown.
	 */
	public void update(Contact contact, boolean removed) {
		if (contact != null) {
			try {
				Log.v("XMPP", "Roster.update: contact=" + contact.bareJid + ", removed=" + removed);
				updateEx(contact, removed, true);
			} catch (Exception ex) {
				Log.e("XMPP", "Roster.handleUpdate", ex);
			}
		}
	}

	/**
	 * Under the lock, a contact already indexed is taken out of its old list and then, unless
	 * removed, added to the section its flags and presence now give. This happens even when the
	 * section is unchanged, so the new object replaces the old. With doBookkeeping, only the new
	 * list is re-sorted, then the change is logged and a save requested.
	 */
	private void updateEx(Contact contact, boolean removed, boolean doBookkeeping) {
		String key = XMPPController.getJidKey(contact.bareJid);
		String newSection = null;
		String oldSection;
		synchronized (contactSection) {
			oldSection = contactSection.get(key);
			if (oldSection != null) {
				contactSection.remove(key);
				ArrayList<Contact> oldSectionList = sections.get(oldSection);
				if (oldSectionList != null) {
					// Drops every entry whose key matches, duplicates included; counting down
					// keeps indices valid while removing.
					for (int i = oldSectionList.size() - 1; i >= 0; --i) {
						if (XMPPController.getJidKey(oldSectionList.get(i).bareJid).equals(key)) {
							oldSectionList.remove(i);
						}
					}
				}
			}
			if (!removed) {
				newSection = getContactSection(contact);
			}
			// newSection is null when removed is true or the presence matched no case, leaving the
			// contact out of both the lists and the index.
			if (newSection != null) {
				contactSection.put(key, newSection);
				ArrayList<Contact> newSectionList = sections.get(newSection);
				if (newSectionList != null) {
					newSectionList.add(contact);
					if (doBookkeeping) {
						Collections.sort(newSectionList, contactComparator);
					}
				}
			}
		}
		if (doBookkeeping) {
			dispatchUpdate(contact, oldSection, newSection);
			lazySave.run();
		}
	}

	/**
	 * Only logs the change: null to available gives ADDED, away to available gives
	 * CHANGED_SECTION, away to away or null to null gives CHANGED_INFO, and away to null gives
	 * REMOVED.
	 */
	@SuppressWarnings("null")
	private void dispatchUpdate(Contact contact, String oldSection, String newSection) {
		if (contact != null) {
			ContactService.UpdateType t;
			if (oldSection == null && newSection == null) {
				t = ContactService.UpdateType.CHANGED_INFO;
			} else if (oldSection == null) {
				t = ContactService.UpdateType.ADDED;
			} else if (newSection == null) {
				t = ContactService.UpdateType.REMOVED;
			} else if (oldSection.equals(newSection)) {
				t = ContactService.UpdateType.CHANGED_INFO;
			} else {
				t = ContactService.UpdateType.CHANGED_SECTION;
			}
			Log.v("XMPP", String.format("Roster.dispatchUpdate: jid=%s, type=%s", contact == null ? "null contact" : contact.bareJid, t.toString()));
			Log.i("SMACK", String.format("Roster.dispatchUpdate: jid=%s, type=%s", contact == null ? "null contact" : contact.bareJid, t.toString()));
		}
	}

	/**
	 * A received invitation outranks a sent one, and both outrank presence; a null contact gets
	 * null.
	 */
	private String getContactSection(Contact contact) {
		String section = null;
		if (contact == null) {
			section = null;
		} else if (contact.receivedInvite) {
			section = SECTION_INVITATIONS;
		} else if (contact.sentInvite) {
			section = SECTION_PENDING;
		} else {
			switch (contact.presence) {
			case available:
			case chat:
				section = SECTION_AVAILABLE;
				break;
			case away:
			case dnd:
			case xa:
				section = SECTION_AWAY;
				break;
			case offline:
				section = SECTION_OFFLINE;
				break;
			// Any other presence is logged and gets no section, so updateEx leaves the contact
			// unlisted.
			default:
				Log.e("XMPP", String.format("Roster.getContactSection: jid=%s, presence=%s", contact.bareJid, contact.presence.toString()));
				break;
			}
		}
		return section;
	}

	public boolean isLive() {
		return isLive;
	}

	public int numberOfSections() {
		int c = 0;
		try {
			c = getNonEmptySectionNames().size();
		} catch (Exception ex) {
			Log.e("XMPP", "Roster.numberOfSections", ex);
		}
		return c;
	}

	/**
	 * The title is the section name itself. Example: with only available and offline non-empty,
	 * index 0 gives "available", 1 gives "offline" and 2 gives null; a negative index throws
	 * inside get and is logged, giving null.
	 */
	public String titleForHeaderInSection(int section) {
		String title = null;
		try {
			ArrayList<String> sectionNames = getNonEmptySectionNames();
			if (sectionNames != null) {
				if (section < sectionNames.size()) {
					title = sectionNames.get(section);
				}
			}
		} catch (Exception ex) {
			Log.e("XMPP", "Roster.titleForHeaderInSection", ex);
		}
		return title;
	}

	public int numberOfRowsInSection(int section) {
		int c = 0;
		try {
			ArrayList<Contact> sectionList = getNonEmptySection(section);
			if (sectionList != null) {
				c = sectionList.size();
			}
		} catch (Exception ex) {
			Log.e("XMPP", "Roster.numberOfRowsInSection", ex);
		}
		return c;
	}

	public Contact getContactBySectionAndRow(int section, int row) {
		Contact contact = null;
		try {
			ArrayList<Contact> sectionList = getNonEmptySection(section);
			if (sectionList != null) {
				if (row < sectionList.size()) {
					contact = sectionList.get(row);
				}
			}
		} catch (Exception ex) {
			Log.e("XMPP", "Roster.getContactBySectionAndRow", ex);
		}
		return contact;
	}

	/**
	 * Strips any resource and finds the section through the index by the exact bare address. It
	 * then scans that list with a case-insensitive compare and gives null if the index has no
	 * entry.
	 */
	public Contact getContactByJid(String jid) {
		Contact contact = null;
		try {
			synchronized (contactSection) {
				jid = StringUtils.parseBareAddress(jid);
				String title = contactSection.get(jid);
				if (title != null) {
					ArrayList<Contact> section = sections.get(title);
					if (section != null) {
						for (int i = section.size() - 1; i >= 0; --i) {
							if (ChatUtils.equalsCaseInsensitiveBareAddress(section.get(i).bareJid, jid)) {
								contact = section.get(i);
								break;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e("XMPP", "Roster.getContactByJid", ex);
		}
		return contact;
	}

	/**
	 * The order is fixed and empty sections are skipped, so section numbers shift as sections fill
	 * or empty.
	 */
	private ArrayList<String> getNonEmptySectionNames() {
		ArrayList<String> nonEmpty = new ArrayList<String>(5);
		if (!isNullOrEmpty(sections.get(SECTION_INVITATIONS))) {
			nonEmpty.add(SECTION_INVITATIONS);
		}
		if (!isNullOrEmpty(sections.get(SECTION_PENDING))) {
			nonEmpty.add(SECTION_PENDING);
		}
		if (!isNullOrEmpty(sections.get(SECTION_AVAILABLE))) {
			nonEmpty.add(SECTION_AVAILABLE);
		}
		if (!isNullOrEmpty(sections.get(SECTION_AWAY))) {
			nonEmpty.add(SECTION_AWAY);
		}
		if (!isNullOrEmpty(sections.get(SECTION_OFFLINE))) {
			nonEmpty.add(SECTION_OFFLINE);
		}
		return nonEmpty;
	}

	private boolean isNullOrEmpty(ArrayList<Contact> section) {
		return section == null || section.isEmpty();
	}

	private ArrayList<Contact> getNonEmptySection(int section) {
		ArrayList<String> nonEmpty = getNonEmptySectionNames();
		return !nonEmpty.isEmpty() && section < nonEmpty.size() ? sections.get(nonEmpty.get(section)) : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Contacts are written from last to first after the count; the Parcel constructor reads them
	 * in this same layout.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ownJid);
		dest.writeInt(isLive ? 1 : 0);
		ArrayList<Contact> list = getContactList();
		dest.writeInt(list.size());
		for (int i = list.size() - 1; i >= 0; --i) {
			dest.writeParcelable(list.get(i), flags);
		}
	}

	/**
	 * Concatenates the lists in HashMap iteration order, not display order; the capacity is only a
	 * size hint taken from the index.
	 */
	public ArrayList<Contact> getContactList() {
		ArrayList<Contact> list = new ArrayList<Contact>(contactSection.size());
		synchronized (contactSection) {
			for (ArrayList<Contact> section : sections.values()) {
				list.addAll(section);
			}
		}
		return list;
	}

	/**
	 * Used only while loading: it takes no lock, does no sort and no save, and the index key is
	 * the raw bareJid. Every caller sorts afterwards.
	 */
	private void addContact(Contact contact) {
		String title = getContactSection(contact);
		if (title != null) {
			contactSection.put(contact.bareJid, title);
			ArrayList<Contact> section = sections.get(title);
			if (section != null) {
				section.add(contact);
			}
		}
	}

	private void sortContacts() {
		for (ArrayList<Contact> section : sections.values()) {
			Collections.sort(section, contactComparator);
		}
	}
}
