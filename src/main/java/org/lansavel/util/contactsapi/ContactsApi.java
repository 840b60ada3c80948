/*
 * Reads and writes the device address book through Android's contacts provider. Lookups go through
 * the resolver handed to the shared instance. Saves and updates take the caller's Context and send
 * all their rows as one batch. In that batch the new raw contact comes first, so each data row can
 * point back to it.
 */
package org.lansavel.util.contactsapi;

import java.util.ArrayList;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import org.lansavel.util.MmxLog;

/**
 * Access to the phone's address book through its contacts provider.
 */
public class ContactsApi {
	/**
	 * Created eagerly; every caller shares this one instance, and so the resolver set on it.
	 */
	private static final ContactsApi sApi = new ContactsApi();

	/**
	 * Null until setContentResolver is called; getContactNameFromNumber returns null while it is
	 * unset.
	 */
	private ContentResolver mResolver;

	public static ContactsApi getApi() {
		return sApi;
	}

	public void setContentResolver(ContentResolver resolver) {
		mResolver = resolver;
	}

	/**
	 * The display name of the first contact holding the number, or null.
	 */
	public String getContactNameFromNumber(String number) {
		if (mResolver == null || number == null || number.length() == 0)
			return null;
		// The number is encoded as a single path segment, so characters such as '+' or '#' stay
		// part of the number.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = null;
		try {
			c = mResolver.query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
			// Only the first matching contact counts, so a number shared by several contacts
			// yields whichever the provider lists first. Any exception from the query is logged
			// and gives null, and the cursor is closed in every case.
			if (c != null && c.moveToFirst())
				return c.getString(0);
		} catch (Exception e) {
			MmxLog.w("ContactsApi: getContactNameFromNumber: " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	/**
	 * Picks one phone number of the address book; the result's data is the number's uri.
	 */
	public Intent getPhoneNumbersIntent() {
		return new Intent(Intent.ACTION_PICK, CommonDataKinds.Phone.CONTENT_URI);
	}

	public Phone getPhoneFromPhoneUri(Uri uri) {
		String number = null;
		String name = null;
		Cursor c = null;
		try {
			// The projection's order fixes the indexes read below: 0 is the number, 1 the display
			// name.
			c = mResolver.query(uri, new String[] { CommonDataKinds.Phone.NUMBER,
					CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
			if (c != null && c.moveToFirst()) {
				number = c.getString(0);
				name = c.getString(1);
			}
		} finally {
			if (c != null)
				c.close();
		}
		// An empty cursor still yields a Phone, with a null number and a contact whose name is
		// null.
		return new Phone(number, new AndroidContact(name));
	}

	/**
	 * Saves a new contact with a mobile number and an organization.
	 */
	public void saveContact(Context context, String name, String mobileNumber, String organization) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Operation 0 creates the raw contact with no account. Every later insert takes its id by
		// back reference to index 0, so this insert must stay first in the list.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		addName(ops, name);
		// A null mobile number adds no phone row, while the name row is always added, even for a
		// null name.
		addPhone(ops, mobileNumber, CommonDataKinds.Phone.TYPE_MOBILE);
		if (organization != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Organization.COMPANY, organization).build());
		}
		apply(context, ops);
	}

	/**
	 * Saves a new contact with its mobile, extension (work) and main numbers; null ones are left
	 * out.
	 */
	public void saveContact(Context context, String name, String mobileNumber, String extension,
			String number) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		addName(ops, name);
		addPhone(ops, mobileNumber, CommonDataKinds.Phone.TYPE_MOBILE);
		// The type decides how the address book labels each number: work for the extension, main
		// for the number.
		addPhone(ops, extension, CommonDataKinds.Phone.TYPE_WORK);
		addPhone(ops, number, CommonDataKinds.Phone.TYPE_MAIN);
		apply(context, ops);
	}

	/**
	 * Replaces the name, mobile number and organization of the contact with the given id.
	 */
	public void updateContact(Context context, String name, String mobileNumber, String organization,
			String id) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Every update matches rows by contact id and MIME type, so it touches only rows of that
		// kind the contact already has. None are inserted, and a contact with no mobile row still
		// has none afterwards.
		String where = Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
				.withSelection(where, new String[] { id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE })
				.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
		// The extra type condition limits the number change to the mobile row, leaving the
		// contact's other numbers as they are.
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
				.withSelection(where + " AND " + CommonDataKinds.Phone.TYPE + "=?", new String[] { id,
						CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
						String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE) })
				.withValue(CommonDataKinds.Phone.NUMBER, mobileNumber).build());
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
				.withSelection(where, new String[] { id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE })
				.withValue(CommonDataKinds.Organization.COMPANY, organization).build());
		// As in the saves, the batch goes through the given context's resolver rather than the
		// stored one.
		apply(context, ops);
	}

	private static void addName(ArrayList<ContentProviderOperation> ops, String name) {
		// Back reference 0 fills RAW_CONTACT_ID with the id that operation 0 of the same batch
		// returns.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
	}

	private static void addPhone(ArrayList<ContentProviderOperation> ops, String number, int type) {
		if (number == null)
			return;
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Phone.NUMBER, number)
				.withValue(CommonDataKinds.Phone.TYPE, type).build());
	}

	private static void apply(Context context, ArrayList<ContentProviderOperation> ops) {
		try {
			// applyBatch may throw for a failed operation or provider; the error is only logged,
			// so callers get no sign that a save or update failed.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			MmxLog.e("ContactsApi: apply: " + e);
		}
	}
}
