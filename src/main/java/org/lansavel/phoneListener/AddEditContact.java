/*
 * An Activity that edits one name and number entry inside a list of Contact objects passed in the
 * intent, and returns the changed list as its result. The incoming contact decides the mode: if it
 * has a non-blank name or number, the entry at "position" is replaced; otherwise a new entry is
 * appended. Pressing back runs saveNumber, then saveName, then validateContact, in that order. Any
 * rejection shows a dialog and keeps the activity open. The options menu offers cancel, picking a
 * number from the device contacts and, in REMOTE_OFFICE mode, marking the entry as the active one.
 */
package org.lansavel.phoneListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.lansavel.R;
import org.lansavel.db.Contact;
import org.lansavel.util.BackgroundToast;
import org.lansavel.util.Utils;
import org.lansavel.util.contactsapi.AndroidContact;
import org.lansavel.util.contactsapi.ContactsApi;
import org.lansavel.util.contactsapi.Phone;

public class AddEditContact extends Activity {
	/**
	 * Dialog id that onCreateDialog and createNoContactDialog use to build and dismiss the
	 * no-number dialog.
	 */
	public static final int NO_NUMBER = 0;
	public static final int CANCEL = Menu.FIRST;
	public static final int CONTACTS = Menu.FIRST + 1;
	public static final int SET_ACTIVE_RO = Menu.FIRST + 2;
	/**
	 * Request code that onActivityResult matches when the contact picker returns.
	 */
	public static final int PICK_CONTACT = 4;
	public static final int SELECTED_PHONE = 5;

	private EditText mNumber;
	private EditText mName;
	private String mOrigName;
	private String mOrigNumber;
	private String mCurrentName = "";
	private String mCurrentNumber = "";
	private int mPosition;
	/**
	 * Chooses between replacing the item at mPosition and appending to mContacts.
	 */
	private boolean isEdit;
	private ArrayList<Contact> mContacts;
	private TextView mNameTxtView;
	private boolean isROActive = false;
	private GeneralListType mode;
	/**
	 * Built from the field text in validateContact, which onKeyDown always calls before using this
	 * field.
	 */
	private Contact currentActiveRO;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.core_add_edit_contact);

		final String title = getIntent().getStringExtra("title");
		Contact contact = (Contact) getIntent().getSerializableExtra("contact");
		mContacts = (ArrayList<Contact>) getIntent().getSerializableExtra(
				"contacts");
		if (contact != null) {
			isROActive = contact.isActive();
			mCurrentName = contact.getName();
			mCurrentNumber = contact.getNumber();
		}
		// Defaults to -1 when the extra is missing. It is read only when isEdit is true.
		mPosition = getIntent().getIntExtra("position", -1);
		mode = (GeneralListType) getIntent().getSerializableExtra("mode");
		// Without a "contact" extra both values stay "", so isEdit is false and the entry will be
		// appended.
		isEdit = !mCurrentName.trim().equals("")
				|| !mCurrentNumber.trim().equals("");

		mName = (EditText) findViewById(R.id.entry1);
		mNumber = (EditText) findViewById(R.id.entry2);
		mNameTxtView = (TextView) findViewById(R.id.label1);

		if (mode == GeneralListType.SIM_RING) {
			mName.setVisibility(View.GONE);
			mNameTxtView.setVisibility(View.GONE);
		}
		mName.setText(mCurrentName);
		mNumber.setText(mCurrentNumber);

		// These snapshots let validateContact spot an entry that was left unchanged and accept it
		// without touching the list.
		mOrigName = mCurrentName;
		mOrigNumber = mCurrentNumber;

		setTitle(title);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// should validate the text entry here
			if (!saveNumber()) {
				return true;
			}
			saveName();
			if (!validateContact()) {
				return true;
			}

			Intent intent = new Intent();
			// Set either from the incoming contact's active flag or by the SET_ACTIVE_RO menu
			// item.
			if (isROActive) {
				currentActiveRO.setActive(true);
				if (mode == GeneralListType.REMOTE_OFFICE) {
					intent.putExtra("activeRO", currentActiveRO);
					// Clears the active flag on every list entry. The active contact travels
					// separately as "activeRO", and currentActiveRO is a separate object, so
					// clearing the list does not affect it.
					removeActiveContact();
				}
			}
			intent.putExtra("contacts", mContacts);
			setResult(RESULT_OK, intent);
			finish();
		}
		// After finish() the key is still passed to the superclass, which applies the default back
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	private void removeActiveContact() {
		for (Contact ro : mContacts) {
			ro.setActive(false);
		}
	}

	private boolean validateContact() {
		String name = mName.getText().toString();
		String number = mNumber.getText().toString();

		currentActiveRO = new Contact(name, number);
		// An entry with both fields blank, or with trimmed values equal to the originals, passes
		// with the list unchanged. For example, an original of "Ann" and new text of "Ann " counts
		// as unchanged.
		if ((name.trim().equals("") && number.trim().equals(""))
				|| (name.trim().equals(mOrigName) && number.trim().equals(
						mOrigNumber))) {
			return true;
		}
		// A name without a number is rejected.
		if (!name.trim().equals("") && number.trim().equals("")) {
			popUpAlertDialog(getString(R.string.FAILED_SAVE_NUMBER_MSG),
					getString(R.string.FAILED_SAVE_NUMBER_TITLE));
			return false;
		}

		Contact newContact = new Contact(name, number);

		// Uses contains, so what counts as a duplicate is decided by Contact.equals.
		if (duplicationCheck(newContact)) {
			popUpAlertDialog(getString(R.string.ALREADY_EXIST_MSG),
					getString(R.string.FAILED_SAVE_NUMBER_TITLE));
			return false;
		}

		if (isEdit) {
			mContacts.set(mPosition, newContact);
		} else {
			mContacts.add(newContact);
		}

		if (mode == GeneralListType.WHITE_LIST) {
			BackgroundToast.showText(this, getString(R.string.saved),
					Toast.LENGTH_SHORT);
		}

		return true;
	}

	private boolean duplicationCheck(Contact contact) {
		return mContacts.contains(contact);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, CANCEL, 0, R.string.cancel);
		menu.add(0, CONTACTS, 0, R.string.contacts);
		if (mode == GeneralListType.REMOTE_OFFICE) {
			menu.add(0, SET_ACTIVE_RO, 0, R.string.SET_ACTIVE_RO);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case CANCEL:
			// this is the cancel item
			finish();
			break;
		case CONTACTS:
			startActivityForResult(ContactsApi.getApi().getPhoneNumbersIntent(),
					PICK_CONTACT);
			break;
		case SET_ACTIVE_RO:
			isROActive = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public void saveName() {
		String name = mName.getText().toString();
		this.mCurrentName = name;
	}

	public boolean saveNumber() {
		String newNum = mNumber.getText().toString();
		// The number is validated only when it has changed. An invalid number is reverted to the
		// last accepted one in the field before the dialog appears.
		if (!newNum.equals(mCurrentNumber)) {
			if (Utils.isGeneralPhoneNumberValid(newNum)) {
				mCurrentNumber = newNum;
			} else {
				mNumber.setText(mCurrentNumber);
				// alert dialog
				popUpAlertDialog(getString(R.string.FAILED_SAVE_NUMBER_MSG),
						getString(R.string.FAILED_SAVE_NUMBER_TITLE));
				return false;
			}
		}
		return true;
	}

	private void popUpAlertDialog(final String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AddEditContact.this);
		builder.setMessage(msg).setCancelable(false).setTitle(title)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			Phone phone;
			// If user has picked a contact...
			switch (requestCode) {
			// The picker fills both fields and then syncs them. saveNumber's result is ignored
			// here, so an invalid picked number is reverted and reported by a dialog.
			case PICK_CONTACT:
				phone = ContactsApi.getApi().getPhoneFromPhoneUri(
						intent.getData());
				mNumber.setText(phone.getNumber());
				AndroidContact contact = phone.getContact();
				mName.setText(contact.getDisplayName());
				saveName();
				saveNumber();
				break;
			}
		}
	}

	/**
	 * Static so other activities can build the same dialog. Its OK button dismisses by the
	 * NO_NUMBER id, so the caller must have shown it under that id.
	 */
	public static Dialog createNoContactDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.no_number);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.dismissDialog(NO_NUMBER);
					}
				});
		return builder.create();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case NO_NUMBER:
			dialog = createNoContactDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
