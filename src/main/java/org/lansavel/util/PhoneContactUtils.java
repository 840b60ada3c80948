/*
 * Looks up, saves, updates and deletes phone contacts through the legacy Contacts provider,
 * ContactsContract and the object returned by ContactsApi.getApi(). A name lookup asks ContactsApi
 * first and falls back to a phone-filter query. The id returned by isContactInAddressBook can be
 * passed to getNumbers to list that contact's numbers with a readable type label. The three- and
 * four-string saveContact overloads and updateContact hand their arguments straight to
 * ContactsApi. The two-string saveContact and removeContactFromAddressBook write to the providers
 * directly.
 */
package org.lansavel.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Contacts;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Vector;

import org.lansavel.util.contactsapi.ContactsApi;

public class PhoneContactUtils
{

	public static String getContactNameFromNumber(Context context, String number)
	{
		String tmpname = ContactsApi.getApi().getContactNameFromNumber(number);
		// A name that is empty or only whitespace counts as no answer, so the provider query below
		// still runs.
		if (tmpname != null && tmpname.trim().length() > 0)
			return tmpname;
		tmpname = null;
		String[] projection = new String[] { "display_name",
				android.provider.Contacts.PhonesColumns.NUMBER };

		// Uri.encode keeps characters such as + or # in the number from being read as URI syntax
		// in the appended path segment.
		Uri contactUri = Uri.withAppendedPath(android.provider.Contacts.Phones.CONTENT_FILTER_URL,
				Uri.encode(number));
		Cursor c = null;
		try
		{
			c = context.getContentResolver().query(contactUri, projection, null, null, null);
			// Only the first matching row is read; with no match, tmpname stays null and null is
			// returned.
			if (c.moveToFirst())
			{
				tmpname = c.getString(c.getColumnIndex("display_name"));
			}
		}
		finally
		{
			// Closing in finally releases the cursor even when reading the column throws.
			if (c != null)
			{
				c.close();
			}
		}
		return tmpname;
	}

	/**
	 * isContactInAddressBook returns the id of the first contact with the given
	 * display name, or an empty string if there is none
	 * 
	 * @param context
	 *            the context of activity that calls this method
	 * @param contactName
	 *            contactName to look in address book
	 */
	public static String isContactInAddressBook(Context context, String contactName)
	{

		String addrWhere;
		addrWhere = ContactsContract.Contacts.DISPLAY_NAME + "= ?";
		String[] addrArgs = new String[] { contactName };
		int res = 0;
		Cursor cur = null;
		String lookupKey = "";
		try
		{
			cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
					addrWhere, addrArgs, null);
			// The break leaves after the first row, so at most one row is read. When several
			// contacts share the name, only that first row's _ID is returned.
			while (cur.moveToFirst())
			{
				res++;
				lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				break;
			}

		}
		catch (Exception e)
		{
			// A failure is only printed, and the method then returns "" exactly as if no contact
			// matched.
			e.printStackTrace();
		}
		if (cur != null)
			cur.close();

		return lookupKey;
	}

	/**
	 * getNumbers return a vector of phones, filled by a two dimensonial vector,
	 * containing the number and type<br>
	 * 
	 * @param context
	 *            the context of activity that calls this method
	 * @param id
	 *            the contact id
	 */
	public static Vector<String[]> getNumbers(Context context, String id)
	{

		Vector<String[]> res = new Vector<String[]>();
		String number = null;
		String phoneType = null;
		Cursor numberCursor = null;
		try
		{
			numberCursor = context.getContentResolver().query(Contacts.Phones.CONTENT_URI, null,
					"person=?", new String[] { id }, null);

			// Each row becomes a {number, type label} pair, and an empty cursor gives an empty
			// Vector.
			if (numberCursor.moveToFirst())
			{
				do
				{
					int i = numberCursor.getInt(numberCursor.getColumnIndex(Contacts.Phones.TYPE));
					String[] phone = new String[2];
					number = numberCursor.getString(numberCursor
							.getColumnIndex(Contacts.Phones.NUMBER));
					phone[0] = number;
					// Home, mobile, work and other map to fixed labels. A custom type uses the
					// LABEL column, or "" when LABEL is null. Any other type code leaves phone[1]
					// null, but the pair is still added.
					switch (i)
					{
						case Contacts.Phones.TYPE_HOME:
							phoneType = "Home";
							phone[1] = phoneType;
							break;
						case Contacts.Phones.TYPE_MOBILE:
							phoneType = "Cell";
							phone[1] = phoneType;
							break;
						case Contacts.Phones.TYPE_WORK:
							phoneType = "Work";
							phone[1] = phoneType;
							break;
						case Contacts.Phones.TYPE_OTHER:
							phoneType = "Other";
							phone[1] = phoneType;
							break;
						case Contacts.Phones.TYPE_CUSTOM:
							String customLable = numberCursor.getString(numberCursor
									.getColumnIndex(Contacts.Phones.LABEL));
							phoneType = "";
							if (customLable != null)
								phoneType = customLable;
							phone[1] = phoneType;
							break;
					}
					res.add(phone);

				} while (numberCursor.moveToNext());
			}
		}
		finally
		{
			numberCursor.close();
		}
		return res;

	}

	/**
	 * Saves a contact with a mobile number through the old Contacts provider.
	 * 
	 * @param<br/>
	 *          - context: the context of activity that calls this method<br/>
	 *          - name: the contact name<br/>
	 *          - phoneNumber: the phone number<br/>
	 **/
	public static void saveContact(Context context, String name,String phoneNumber)
	{
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, name);
		// The insert returns the new person's URI, and the phone row is written under that
		// person's phones directory so it belongs to them.
		Uri uri = context.getContentResolver().insert(Contacts.People.CONTENT_URI, values);
		Uri numberUri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);
		// Clearing lets the same ContentValues be reused without carrying the name into the phone
		// row.
		values.clear();
		values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
		values.put(Contacts.Phones.NUMBER, phoneNumber);
		context.getContentResolver().insert(numberUri, values);
	}

	public static void saveContact(Context context, String name, String mobileNumber,
			String organization)
	{
		ContactsApi.getApi().saveContact(context, name, mobileNumber, organization);
	}

	public static void updateContact(Context context, String name, String mobileNumber,
			String organization, String id)
	{
		ContactsApi.getApi().updateContact(context, name, mobileNumber, organization, id);
	}

	public static void saveContact(Context context, String name, String mobileNumber,
			String extension, String number)
	{
		ContactsApi.getApi().saveContact(context, name, mobileNumber, extension, number);
	}

	public static boolean removeContactFromAddressBook(Context context, String contactName)
	{
		boolean flag = true;
		ContentResolver cr = context.getContentResolver();
		String where = "display_name = ? ";
		String[] params = new String[]
		{ contactName };

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// One batch deletes every raw contact whose display_name equals contactName exactly.
		ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(where,
				params).build());
		try
		{
			ContentProviderResult[] res = cr.applyBatch(ContactsContract.AUTHORITY, ops);
			// True whenever applyBatch returns a result array, even if no row matched. False comes
			// only from the two caught exceptions.
			if (res != null)
			{
				return flag;
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		catch (OperationApplicationException e)
		{
			e.printStackTrace();
		}
		return false;
	}

}
