/*
 * Base activity for settings screens: it wires views either to child activities or to
 * single-choice dialogs, and pushes changed settings to the PBX. A view registered with
 * setDialogOnClick stores a title in currentTitle and shows a dialog by id. Subclasses build that
 * dialog in onCreateDialog through create2StateDialog, which passes the chosen index to
 * processDialog and writes the chosen label into the view whose id was used. sync shows the
 * connection splash and hands modify requests to the manager with this activity as observer.
 * update then records the reply's error code and, on the UI thread, either finishes with RESULT_OK
 * or shows an error dialog.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.PBXParserErrCode;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.BackgroundToast;
import org.lansavel.util.MmxLog;
import org.ixmera.gen_i.R;

public abstract class UIBase extends Locker implements Observer {
	protected int currentTitle;
	/**
	 * Menu item id added in onCreateOptionsMenu; selecting it only calls finish(), so nothing is
	 * synced.
	 */
	public static final int CANCEL = 4096;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The label arrays must be loaded before any two-state dialog is built, so subclasses call
		// super.onCreate before registering dialogs.
		onOffItems = getResources().getStringArray(R.array.OnOffArray);
		yesNoItems = getResources().getStringArray(R.array.yesNoArray);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Starts the target for a result; the two-argument setOnClick passes request code 0.
	 */
	void processClick(final Class classInstance, int requestCode) {
		final Intent intent = new Intent(this, classInstance);
	      startActivityForResult(intent, requestCode);
	}
	
	protected void setOnClick(int id, final Class classInstance) {
		setOnClick(id, classInstance, 0);
	}

	protected void setOnClick(int id, final Class classInstance, final int requestCode) {
		final View view = findViewById(id);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				processClick(classInstance, requestCode);
	         }
		});
	}
	
	/**
	 * The dialog is created once per id and then reused by showDialog, so currentTitle is read
	 * only on the first show of each id.
	 */
	protected void setDialogOnClick(int resourceId, final int dialogId, final int titleResource) {
		final View view = findViewById(resourceId);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentTitle = titleResource;
				showDialog(dialogId);
			}
		});
	}
	
	/**
	 * Empty hook that subclasses override to store a choice; it runs before the chosen label is
	 * written to the view.
	 */
	protected void processDialog(int onOffId, int item) {
	}
	
	/**
	 * Index values compared with the item a dialog reports; index 0 counts as ON.
	 */
	protected int ON = 0;
	protected int OFF = 1;
	protected String[] onOffItems;
	protected String[] yesNoItems;
	
	protected Dialog createYesNoDialog(int onOffId, int statusIndex) {
		return create2StateDialog(onOffId, statusIndex, yesNoItems);
	}
	
	protected Dialog createOnOffDialog(int onOffId, int statusIndex) {
		return create2StateDialog(onOffId, statusIndex, onOffItems);
	}
	
	/**
	 * Returns null while currentTitle is 0. A positive value is used as a string resource; a
	 * negative one, e.g. -1, falls back to the activity title.
	 */
	protected Dialog create2StateDialog(final int onOffId,
			int statusIndex, final String[] items) {
		Dialog dialog = null;
		if (currentTitle != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			if (currentTitle > -1)
				builder.setTitle(currentTitle);
			else
				builder.setTitle(getTitle());

			dialog = builder.setSingleChoiceItems(items, 
					statusIndex, new DialogInterface.OnClickListener() {
				// The choice is stored first, then the view with id onOffId gets items[item]; that
				// view must be a TextView or the cast throws.
				public void onClick(DialogInterface dialog, int item) {
					processDialog(onOffId, item);
					dialog.dismiss(); 
					TextView textView = (TextView) findViewById(onOffId);
					textView.setText(items[item]);
				}
			}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					}).create();
		}
		return dialog;
	}
	
	/**
	 * The splash starts before the port is parsed with Integer.parseInt. A non-numeric port
	 * therefore throws after the splash is already shown, and modifyPbx is never called.
	 */
	protected void sync(int mask) {
		Intent intent = new Intent(this, ConnectionSplash.class);
		startActivity(intent);

		List<ModifyRequest> requests = ParserPBXSettings.getInstance().fromMask(mask);
		ConfigInterface config = ConfigInterface.getInstance();
		BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(
				config.getCallControlUser(), 
				config.getCallControlPwd(), 
				config.getCallControlServer(), 
				Integer.parseInt(config.getCallControlPort()));
		// Passing this registers the activity as the observer, so the reply arrives through
		// update.
		BroadsoftManager.getManager().modifyPbx(ApplicationContext.get(), broadsoftConfiguration, requests, this);
	}

	@Override
	public void update(Observable observable, Object data) {
		MmxLog.d("UIBase: update: " + data);
		BsMessage message = (BsMessage) data;
		ParserPBXSettings.getInstance().setErroCode(ParserPBXSettings.MODE_PBX, 
				ParserPBXSettings.getInstance().errCodeFromMessage(message));
		ConnectionSplashManager.getInstance().notifySplash();
		runOnUiThread(new Runnable() {
			public void run() {
				int errCode = ParserPBXSettings.getInstance().getErrCode(ParserPBXSettings.MODE_PBX);
				MmxLog.d("UIBase.update(...).new Runnable() run: errCode=" + errCode);
				
				switch (errCode) {
				case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS:
					// Uses the application context because this activity finishes right after.
					BackgroundToast.showText(ApplicationContext.get(), 
							UIBase.this.getString(R.string.sync_successful), 
							Toast.LENGTH_SHORT);
					setResult(RESULT_OK);
					UIBase.this.finish(); 
					break;
				case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS:
				case PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK:
				case PBXParserErrCode.ERR_OPEN_CONNECTION_SET_OK:
					// nothing to report for these codes
					break;
				default:
					// Any other code picks between two dialog ids, depending on whether the stored
					// error message contains "4636".
					if (ParserPBXSettings.getInstance().getErrMessage().contains("4636"))
						showDialog(2051);
					else
						showDialog(2050);
					break;
				}
			}
		});
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.cancel);
		return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Starts true so a handled CANCEL reports the event as consumed; other ids use the
    	// superclass result.
    	boolean result = true;
    	switch(item.getItemId()) {
    	case CANCEL:
    		finish(); 
    		break;
    	default:
    		result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }
}
