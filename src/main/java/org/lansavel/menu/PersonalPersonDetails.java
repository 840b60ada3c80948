/*
 * Detail screen for one personal phone list entry, showing its name and number. Call, SMS, edit,
 * delete and copy-to-contacts are offered both as dialog options and as menu items. Editing opens
 * PersonalPersonEdit under EDIT_REQUEST, and an OK result replaces currentPerson with the returned
 * person. Server replies arrive through update, which records the error code in the shared PBX
 * settings and closes the screen after a successful delete.
 */
package org.lansavel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Observable;
import java.util.Vector;

import org.lansavel.broadsoft.BSRequestBuilder;
import org.lansavel.broadsoft.PBXParserErrCode;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.util.DeviceDetector;
import org.ixmera.gen_i.R;

public class PersonalPersonDetails extends PersonDetails
{
	/**
	 * Menu ids for the extra edit and delete entries; EDIT_REQUEST is the request code whose OK
	 * result refreshes this screen.
	 */
	protected static final int DELETE_FROM_PERSONAL_MENU = 7;
	protected static final int EDIT_MENU = 8;
	public static final int EDIT_REQUEST = 0;
	private DialogOption edit;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutInflater factory = LayoutInflater.from(this);
		// The inflated root also gets click and long-click listeners, and this activity handles
		// both.
		View layout = factory.inflate(R.layout.personal_details, null);
		setContentView(layout);
		layout.setOnLongClickListener(this);
		layout.setOnClickListener(this);
		
		// The options list is rebuilt here. Unlike the directory it has no details entry, SMS is
		// left out on Xperia devices, and copy-to-contacts is always offered.
		options = new Vector();
		options.add(call);
		if(DeviceDetector.getDeviceType() != DeviceDetector.DeviceType.XPERIA)
		{
			options.add(sms);
		}
		edit = new DialogOption(getString(R.string.EDIT_CONTACT))
		{
			public void onClick() 
			{
				edit();
			}
		};				
		options.add(edit);
		options.add(delete);
		options.add(toContacts);
	}
	
	protected void onResume()
	{
		super.onResume();
		// Fills both text views from currentPerson each time the screen comes back, which also
		// picks up a name changed by the edit screen.
		setState(R.id.NameStateTextView, currentPerson.getName());
		setState(R.id.NumberStateTextView, currentPerson.getNumber());
	}
	
	protected String getTableName()
	{
		return "personal_table";
	}

	private void edit()
	{
		Intent intent = new Intent(this, PersonalPersonEdit.class);
		intent.putExtra("EXTRA_PERSON", currentPerson);
		startActivityForResult(intent, EDIT_REQUEST);
	}
	
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        // Appended after the superclass entries; TO_CONTACTS_MENU is then handled by the
        // superclass through the default branch.
        menu.add(0, EDIT_MENU, Menu.NONE, getString(R.string.EDIT_CONTACT));
    	menu.add(0, DELETE_FROM_PERSONAL_MENU, Menu.NONE, getString(R.string.delete_from_personal));
    	menu.add(0, TO_CONTACTS_MENU, Menu.NONE, getString(R.string.to_contacts));        
        return true;
    }
    
	/** {@inheritDoc} */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		boolean result = false;
		switch (item.getItemId()) 
	    {
			// The menu entries call the same handlers as the dialog options, so both paths behave
			// alike.
			case DELETE_FROM_PERSONAL_MENU: result = true;delete.onClick();break;
			case EDIT_MENU: result = true;edit.onClick();break;
	        default: result = super.onOptionsItemSelected(item);break;
	    }
		return result;
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		 super.onActivityResult(requestCode, resultCode, data);
		 if (resultCode == RESULT_OK && requestCode == EDIT_REQUEST)
		 {
			// The edit screen returns the updated person under the same extra key it was given.
			// Only the number view is set here, because onResume runs after this and sets both
			// views.
			currentPerson = (Person)data.getSerializableExtra("EXTRA_PERSON");
			setState(R.id.NumberStateTextView, currentPerson.getNumber());
			showDialog(CONTACT_CHANGED);
		 }
	}

	/** {@inheritDoc} */
	public void update(Observable observable, Object arg) 
	{
    super.update(observable, arg);
    BsMessage message = (BsMessage)arg;
    // The code is stored in the shared settings singleton and read back inside runOnUiThread, so
    // the screen is only touched on the UI thread.
    ParserPBXSettings.getInstance().setErroCode(ParserPBXSettings.MODE_PBX, ParserPBXSettings.getInstance().errCodeFromMessage(message));
    runOnUiThread(new Runnable()
    {
    	public void run()
    	{
    		int errCode = ParserPBXSettings.getInstance().getErrCode(ParserPBXSettings.MODE_PBX);
    		switch(errCode)
    		{
    			// Codes 0 and 1 both count as success. Only a delete closes the screen.
    			case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS:
    			case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS:
    				// A successful edit keeps the screen open; only a finished delete closes it.
    				switch (mOperation)
    		        {		            
    					case BSRequestBuilder.USER_PERSONAL_PHONELIST_DELETE_LIST_REQUEST:
    					    finish();
    					    break;
    		            default:
    		         		break;
    		        }
    				break;
    		}
    	}
    });
	}
}
