/*
 * Shared screen logic for editing one call-forwarding rule, made of an on/off state and a
 * forwarding number. Subclasses bind it to a rule by supplying the layout, getters and setters on
 * the shared ParserPBXSettings instance, and the request mask passed to sync. onCreate takes a
 * snapshot of the stored state and number. The on/off dialog writes the state straight into the
 * parser, while the number is only written on Back after it is checked, and Cancel rolls both back
 * to the snapshot. A contact picked through the options menu fills the number field.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.util.Utils;
import org.lansavel.util.contactsapi.ContactsApi;
import org.lansavel.util.contactsapi.Phone;
import org.ixmera.gen_i.R;

public abstract class CallForwardBase extends UIBase
{
	protected TextView callForwardStateTextView;
	protected EditText forwardingNumberEditText;
	
	/**
	 * Together with initialCFNum, this is a snapshot taken in onCreate: Back compares against it
	 * to detect a change, and Cancel restores it.
	 */
	protected boolean initialCFState;
	protected String initialCFNum = "";
	
	/**
	 * String resource for the screen's heading, shown in CallForwardTextView.
	 */
	private int resouceId;
	
	protected ParserPBXSettings resParser;
	
	public static final int CONTACTS = Menu.FIRST + 1;
	/**
	 * Request code for the contact picker; onActivityResult only acts on results that carry it.
	 */
	public static final int PICK_CONTACT = 4;
	
	public CallForwardBase(final int resouceId)
	{
		super();
		this.resouceId = resouceId;
		resParser = ParserPBXSettings.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		final TextView callForwardTextView = (TextView) findViewById(R.id.CallForwardTextView);
		callForwardTextView.setText(getText(resouceId));
		
		setDialogOnClick(R.id.CallForward, R.id.CallForwardStateTextView, -1);
		
		callForwardStateTextView = (TextView) findViewById(R.id.CallForwardStateTextView);
		forwardingNumberEditText = (EditText) findViewById(R.id.ForwardingNumberEditText);

		initialCFNum = getCFPhoneNumber();
		forwardingNumberEditText.setText(initialCFNum);
		
		// Index 0 of onOffItems stands for active and index 1 for inactive, the same mapping that
		// processDialog reverses with item == 0.
		callForwardStateTextView.setText(onOffItems[isCFActive() ? 0 : 1]);
		initialCFState = isCFActive();
	}
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = super.onCreateDialog(id);
		
		if (dialog!=null)
			return dialog;	
		
		switch(id)
		{
			case R.id.CallForwardStateTextView:
				// The dialog opens with the parser's current state preselected.
				dialog = createOnOffDialog(id, (isCFActive()) ? 0 : 1);
				break;
			default:
				return null;
		}

		return dialog;
	}

	protected abstract void updateStatus(boolean active);
	protected abstract void updateNumber(String newNum);
	protected abstract boolean isCFActive();
	protected abstract String getCFPhoneNumber();
	protected abstract int getMask();
	
	protected String getCurrentCFPhoneNumber()
	{
		return forwardingNumberEditText.getText().toString();
	}
	
	protected abstract int getLayout();
	
	protected void processDialog(int onOffId, int item) 
	{
		switch(onOffId)
		{
			case R.id.CallForwardStateTextView:
				// The state goes to the parser at once, while the number waits for Back.
				updateStatus((item == 0));
				callForwardStateTextView.setText(onOffItems[item]);
			break;
		}
	}

	protected void popUpAlertDialog(String msg) 
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});		

		builder.show();
	}

	protected void syncNumber(String number)
	{
		updateNumber(number);
		
		// The parser already holds the new number when sync(getMask()) runs.
		sync(getMask());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Activity need to save	
			String currentCFNum = getCurrentCFPhoneNumber().trim();
			
			// An active rule with a blank number is refused and the key is consumed, so the screen
			// stays open. If the state is unchanged and the trimmed field matches the snapshot
			// ignoring case, Back proceeds normally. For example, a snapshot of "123" and a field
			// of " 123 " close the screen without a sync.
			if (isCFActive() && currentCFNum.equals(""))
				popUpAlertDialog(getString(R.string.REQUIRES_PHONE_NUMBER_MSG));
			else if ((isCFActive() == initialCFState) && (initialCFNum!=null) && ((initialCFNum == null) || (initialCFNum.equalsIgnoreCase(currentCFNum))))
				result = super.onKeyDown(keyCode, event);
			else if ((initialCFNum == null) && (currentCFNum.length() == 0))
				result = super.onKeyDown(keyCode, event);
			else
			{
				// Num updated, do actual validation
				final String validNUmber = Utils.isGeneralPhoneNumberValidTrim(currentCFNum);
				
				if (validNUmber != null)// If valid, set the number
					syncNumber(validNUmber);
				else if (!isCFActive() && currentCFNum.equals(""))
					syncNumber(currentCFNum);
				else
					popUpAlertDialog(getString(R.string.FAILED_SAVE_NUMBER_MSG));
			}
		}
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch(item.getItemId())
		{
			case CONTACTS:
				startActivityForResult(ContactsApi.getApi().getPhoneNumbersIntent(), PICK_CONTACT);
				break;
			case CANCEL:
				// Restore the initial values
				updateStatus(initialCFState);
				updateNumber(initialCFNum);
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, CONTACTS, 0, R.string.contacts);
		
		return super.onCreateOptionsMenu(menu);
	}
	
    public void onActivityResult(int reqCode, int resultCode, Intent intent) 
    {
    	super.onActivityResult(reqCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) 
            switch(reqCode)
            {            
            	case PICK_CONTACT:
            		// Only a RESULT_OK from the picker changes the field, and the number is not
            		// checked until Back.
            		final Phone phone = ContactsApi.getApi().getPhoneFromPhoneUri(intent.getData());
            		forwardingNumberEditText.setText(phone.getNumber());
    	            break;
            }
    }
}
