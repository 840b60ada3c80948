/*
 * Shows the personal phone list as a directory screen, reusing the group directory code with its
 * own table, details screen and set of entry options. Editing an entry opens PersonalPersonEdit
 * with the selected person. The options menu adds an import entry that opens the phone's contact
 * picker. A valid picked number is put into currentPerson and sent to the PBX as a personal phone
 * list add, with the connection splash shown meanwhile.
 */
package org.lansavel.menu;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Vector;

import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.bean.PersonalPhoneListAdd;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.db.ConfigInterface;
import org.lansavel.phoneListener.AddEditContact;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.DeviceDetector;
import org.lansavel.util.Utils;
import org.lansavel.util.contactsapi.AndroidContact;
import org.lansavel.util.contactsapi.ContactsApi;
import org.lansavel.util.contactsapi.Phone;
import org.ixmera.gen_i.R;

public class PersonalDirectory extends GroupDirectory 		
{
	/**
	 * Menu id for importing from the phone contacts; its pick result comes back under request code
	 * 4, kept apart from the 0 used for edits.
	 */
	private static final int FROM_PHONEBOOK_MENU = 2;
	private DialogOption edit;

	/** {@inheritDoc} */
public void onCreate(Bundle savedInstanceState) 	
{
	super.onCreate(savedInstanceState);
	
	// The order of the adds is the order of the options list: SMS is left out on Xperia devices,
	// and copy-to-contacts appears only in general main mode.
	options = new Vector();
	options.add(details);
	options.add(call);
	if(DeviceDetector.getDeviceType() != DeviceDetector.DeviceType.XPERIA)
	{
		options.add(sms);
	}
	edit = new DialogOption(getString(R.string.EDIT_CONTACT))
	{
		public void onClick() {edit();};
	};
	options.add(edit);
	options.add(delete);
	if(ConfigInterface.getInstance().getGeneralMainMode()) options.add(toContacts);
}

	/** {@inheritDoc} */
public boolean onCreateOptionsMenu(Menu menu) 	
{
	// Added before the superclass items, so the import entry comes first in the menu.
	menu.add(0, FROM_PHONEBOOK_MENU, Menu.NONE, getString(R.string.from_contacts));
	super.onCreateOptionsMenu(menu);
	return true;
}

	/** {@inheritDoc} */
public boolean onOptionsItemSelected(MenuItem item) 
{
	boolean result = false;
	switch (item.getItemId()) 
    {
		case FROM_PHONEBOOK_MENU:
			result = true;
			Intent intent = ContactsApi.getApi().getPhoneNumbersIntent();
			// Request code 4 sends the picked phone URI to the import branch of onActivityResult.
			startActivityForResult(intent, 4);
		break;
        default:
        	result = super.onOptionsItemSelected(item);
			break;
    }
	return result;
}

/**
 * These two hooks let the superclass work on the personal list: the table name and the details
 * screen to forward to.
 */
protected String getTableName(){return "personal_table";} /** {@inheritDoc} */
protected Class getForwardClass(){ return PersonalPersonDetails.class;}

private void edit()
{
	Intent intent = new Intent(this, PersonalPersonEdit.class);
	intent.putExtra("EXTRA_PERSON", currentPerson);
	// A successful result for request code 0 shows CONTACT_CHANGED.
	startActivityForResult(intent, 0);
}

protected Dialog onCreateDialog(int id) 	
{
	Dialog dialog;
	switch(id)
	{
		case 0:
			// Dialog id 0 builds the no-contact dialog; every other id falls back to the
			// superclass.
			dialog = AddEditContact.createNoContactDialog(this);
		break;
		default: dialog = super.onCreateDialog(id);break;
	}
	return dialog;
}

/** {@inheritDoc} */
public void onActivityResult(int requestCode, int resultCode, Intent intent) 
{
	super.onActivityResult(requestCode, resultCode, intent);
	// Cancelled picks and edits are ignored; only RESULT_OK reaches the switch.
	if (resultCode == RESULT_OK)
	{ 
		switch(requestCode)
		{
			case 0:
				showDialog(CONTACT_CHANGED);
			break;
			case 4: 
				Phone phone = ContactsApi.getApi().getPhoneFromPhoneUri(intent.getData());
				AndroidContact contact = phone.getContact();
				// An already selected person is reused and overwritten rather than replaced.
				if(currentPerson == null) currentPerson = new Person();
				// Returns the trimmed number when it is valid, or null, which takes the error
				// branch.
				final String validNumber = Utils.isGeneralPhoneNumberValidTrim(phone.getNumber());
				if(validNumber != null)
				{
					currentPerson.setNumber(validNumber);
					currentPerson.setName(contact.getDisplayName());
					start(ConnectionSplash.class);
					PersonalPhoneListAdd req = new PersonalPhoneListAdd(currentPerson.getName(), currentPerson.getNumber());
					ConfigInterface config = ConfigInterface.getInstance();
					// The port is stored as text, so a non-numeric value makes parseInt throw
					// before the request is sent.
					BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
					// The add request goes out while the connection splash is shown, with this
					// activity passed as the last argument.
					BroadsoftManager.getManager().modifyPbx(ApplicationContext.get(), broadsoftConfiguration, req, this);
				}
				else
				{
					final Toast toast = Toast.makeText(this, R.string.import_contact_error, Toast.LENGTH_LONG);
					toast.show();
					// Shows the toast again at each one-second tick and once more at the end of
					// three seconds, so the error message stays up.
					new CountDownTimer(3000, 1000) {
					    public void onTick(long millisUntilFinished) {toast.show();}
					    public void onFinish() {toast.show();}
					}.start();
				}
			break;
		}
	}
}
}
