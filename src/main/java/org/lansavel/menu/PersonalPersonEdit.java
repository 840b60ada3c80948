/*
 * Edit screen for one personal phone list entry. It shows the passed person's name and number,
 * validates the edited values, and sends a personal phone list edit to the PBX when they differ
 * from the originals. Saving starts from the menu or the back key, and both call setFields first
 * so name and number are read and trimmed. The server's reply comes to update, which returns the
 * new person to the caller on success or shows an error dialog chosen from the reply.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.BSRequestBuilder;
import org.lansavel.broadsoft.PBXParserErrCode;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.bean.PersonalPhoneListEdit;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.lansavel.util.Utils;
import org.ixmera.gen_i.R;

/**
 * Personal edit screen
 */
public class PersonalPersonEdit extends UIStatus implements Observer
{
/**
 * Options menu id of the save entry.
 */
private static final int SAVE = 0; //options menu

private ViewGroup layout;
private Person currentPerson;
private TextView nameStateEditTextView;
private EditText numberStateEditTextView;
/**
 * name and number hold the trimmed field values; setFields must run before isValid, changed or
 * save reads them.
 */
private String name;
private String number;
/**
 * Built only when a valid, changed entry is sent, and handed back to the caller on success.
 */
private Person newPerson;
/**
 * Values at screen open, compared with the edited ones to decide whether anything changed.
 */
private String originalName;
private String originalNumber;
protected AlertDialog alert;
/**
 * Operation code of the last request sent.
 */
protected int mOperation;

@Override
protected void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
    LayoutInflater factory = LayoutInflater.from(this);
    layout = (ViewGroup)factory.inflate(R.layout.personal_edit, null);
    setContentView(layout);
    
	// The caller must pass a Person under EXTRA_PERSON; with no extras getExtras returns null and
	// this line throws.
	currentPerson = (Person)getIntent().getExtras().getSerializable("EXTRA_PERSON");
	nameStateEditTextView = (TextView)findViewById(R.id.NameStateEditText);
	nameStateEditTextView.setText(currentPerson.getName());
	numberStateEditTextView = (EditText)findViewById(R.id.NumberStateEditText);
	numberStateEditTextView.setInputType(InputType.TYPE_CLASS_PHONE);
	// Set once, like the name, so a number typed into the field stays when the screen resumes.
	numberStateEditTextView.setText(currentPerson.getNumber());
	originalName = currentPerson.getName();
	originalNumber = currentPerson.getNumber();
	// The error dialog is built once here and reused; isValid only replaces its message.
	this.prepareDialog();
}

protected boolean isValid()
{
	boolean ret = true;
	// Checks stop at the first failure, so the dialog shows one message, in this order: empty
	// name, empty number, invalid number.
	if(name == null || name.length() == 0)
	{
		alert.setMessage(getText(R.string.empty_name));
		ret = false;
	}
	else
	{
		if(number == null || number.length() == 0)
		{
			alert.setMessage(getText(R.string.empty_number));
			ret = false;
		}
		else
		{
			if(Utils.isGeneralPhoneNumberValid(number) == false)
            {
				alert.setMessage(getText(R.string.FAILED_SAVE_NUMBER_MSG));
				ret = false;
            }
		}
	}
	return ret;
}

private void trimEdits()
{
	// Only direct children of the root layout are trimmed; an EditText nested inside a child group
	// keeps its whitespace.
	int children = layout.getChildCount();
	for ( int i = 0; i < children; i++)
	{
		View child = layout.getChildAt(i);
		if(child instanceof EditText)
		{
			EditText e = (EditText)child;
			String s = e.getText().toString();
			s = s.trim();
			e.setText(s);
		}
	}
}

protected void setFields()
{
	trimEdits();
	name = nameStateEditTextView.getText().toString();
	number = numberStateEditTextView.getText().toString();
	// Example: a field holding " 555 12 34 " becomes "555 12 34" after trimming and "5551234"
	// here.
	number = number.replaceAll("\\s", "");// Remove spaces between digits
}

/**
 * Prepares a dialog to show errors.
 */
private void prepareDialog()
{
	try
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.logo);
		builder.setPositiveButton(R.string.ok,
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{ 
				alert.dismiss();
			}
		});
		alert = builder.create();
		alert.setOwnerActivity(this);			
	} 
    catch (Exception e) 
    {
		e.printStackTrace();				
	}
}

/** {@inheritDoc} */
public boolean onCreateOptionsMenu(Menu menu) 
{
	menu.add(0, SAVE, 0, R.string.save);						
	super.onCreateOptionsMenu(menu);
	return true;
}

/**
 * Was personal edited?
 */
private boolean changed()
{
	// True when either value differs. Example: name Ann with number 123 edited to 124 gives true,
	// while the same values give false.
	return !(originalNumber.equals(number) && originalName.equals(name));
}

private boolean save()
{
	boolean bool = false; 
	// Three outcomes. Invalid input shows the error dialog and returns false. Valid but unchanged
	// input does nothing and returns false. Valid and changed input sends the edit and returns
	// true, and the screen stays open until update reports back.
	if(isValid())
	{
		if(changed())
		{
			newPerson = new Person();
			newPerson.setName(name);
			newPerson.setNumber(number);
			start(ConnectionSplash.class);
			mOperation = BSRequestBuilder.USER_PERSONAL_PHONE_LIST_EDIT_LIST_REQUEST;
			// The request names the entry by its original name, then carries the new name and
			// number.
			PersonalPhoneListEdit req = new PersonalPhoneListEdit(currentPerson.getName(), newPerson.getName(), newPerson.getNumber());
			ConfigInterface config = ConfigInterface.getInstance();
			BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
			BroadsoftManager.getManager().modifyPbx(ApplicationContext.get(), broadsoftConfiguration, req, this);
	   		bool = true;
		}
	}
	else
	{
		alert.show();
	}
	return bool;
}

/** {@inheritDoc} */
public boolean onOptionsItemSelected(MenuItem item) 
{
	switch (item.getItemId()) 
    {
		case SAVE: setFields(); save();break;
        default: super.onOptionsItemSelected(item);break;
    }
	// Always reports the item as handled, even when the superclass does not.
	return true;
}

public void update(Observable observable, Object arg)
{
MmxLog.d("PersonalPersonEdit: update: " + arg);
BsMessage message = (BsMessage)arg;
ParserPBXSettings.getInstance().setErroCode(ParserPBXSettings.MODE_PBX, ParserPBXSettings.getInstance().errCodeFromMessage(message));
// The splash is notified before the result is examined, whatever the outcome.
ConnectionSplashManager.getInstance().notifySplash();
runOnUiThread(new Runnable()
{
	public void run()
	{
		int errCode = ParserPBXSettings.getInstance().getErrCode(ParserPBXSettings.MODE_PBX);
		switch(errCode)
		{
			case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS:
			// On success the caller gets RESULT_OK with the new person under EXTRA_PERSON, then
			// this screen closes.
			case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS:
				Person person = newPerson;
				Intent intent = new Intent();				
				setResult(RESULT_OK, intent);
				intent.putExtra("EXTRA_PERSON", person);
				finish();
			break;
				default:
					switch(errCode)
					{
						case PBXParserErrCode.ERR_UPDATE_SERVER_FAILED:
							BSError err = ((BsMessage)arg).getError();
							// Two specific endings of the server error text each get their own
							// dialog id; any other ending gets dialog 2049.
							if(err.getError().endsWith("4650"))
							{
								showDialog(10001);
							}
							else if(err.getError().endsWith("4652"))
								showDialog(10002);
							else
								showDialog(2049);
							break;
						// These connection codes show no dialog and leave the screen as it is.
						case PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK:
						case PBXParserErrCode.ERR_OPEN_CONNECTION_SET_OK:
				    		break;	
				    	default:
				    		showDialog(2049);
				}
			}
		}
	});
}

public boolean onKeyDown(int keyCode, KeyEvent event)
{
	boolean ret = false;
	// Back saves instead of leaving when the fields changed. An invalid edit shows the error and
	// stays, and a valid one waits for the server. An unchanged screen just closes.
	if(keyCode == KeyEvent.KEYCODE_BACK)
	{
		ret = true;
		setFields();
		if (changed())
		{
			save();
		}
		else
		{
			finish();
		}
	}
	else
	{
		ret = super.onKeyDown(keyCode, event);
	}
	return ret;
}
}
