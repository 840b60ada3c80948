/*
 * Base for person detail screens: it reads the person from the EXTRA_PERSON intent extra, offers a
 * call item and, except on XPERIA devices, an SMS item in the menu. A click on the enterprise
 * table opens the add-presence or remove-presence options dialog, depending on the stored
 * monitoring flag; on any other table it opens the generic options dialog through onLongClick.
 */
package org.lansavel.menu;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.util.DeviceDetector;
import org.ixmera.gen_i.R;

public abstract class PersonDetails extends PersonBaseActivity implements View.OnClickListener{
	
	protected void setState(int resource, String state){
		TextView tx = (TextView)findViewById(resource);
		tx.setText(state);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CALL_MENU, 0, getString(R.string.call));
		if(DeviceDetector.getDeviceType()!=DeviceDetector.DeviceType.XPERIA){
			menu.add(0, SMS_MENU, 0, getString(R.string.sms));
		}		
		return true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		currentPerson = (Person)extras.getSerializable("EXTRA_PERSON");
	}	
	public void onClick(View v) {
		// Only the enterprise table stores a monitoring flag, so only it chooses between the two
		// presence dialogs.
		if(getTableName().equals("enterprise_table")){
			
			Directory d = null;
			Cursor c = null;
			boolean showMonitoring = false;
			// Any lookup error is printed and leaves showMonitoring false, which shows the
			// add-presence dialog. The cursor and the directory are closed in both outcomes.
			try{ 
				d = new Directory(this,"enterprise_table");
				d.open();
				c = d.cursorByUserId(currentPerson.getUserId());
				c.moveToFirst();
				if(!c.isAfterLast()){
					// column 12 holds the presence monitoring flag
					if(c.getInt(12)==1)
						showMonitoring = true; 
				}
				
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(c!=null)
					c.close();
				if(d!=null)
					d.close();
			}
			
			if(showMonitoring){
				showDialog(CONTACT_OPTIONS_REMOVE_PRESENCE);
			}else{
				showDialog(CONTACT_OPTIONS_ADD_PRESENCE);				
			}
		}else{
			onLongClick(v);
		}
		
	}
	
	
}
