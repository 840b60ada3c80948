/*
 * Shows login and sync status on screens that have a status bar, and turns sync replies into
 * stored state. update replaces UIBase's version: it loads the received settings into the shared
 * parser before storing the error code. It then calls updateResultsInUi(true) on the UI thread.
 * updateResultsInUi converts the code into AppState changes (last sync time, update mask, status
 * colour) and a toast, commits them, and redraws through updateStatus, which onResume also calls.
 * Subclasses assign loginTextView and lastSyncTextView; until both are set, nothing is drawn.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.PBXParserErrCode;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.MmxLog;
import org.ixmera.gen_i.R;

public abstract class UIStatus extends UIBase implements Observer {
	/**
	 * Dialog id built in onCreateDialog; every other id goes to the superclass.
	 */
	protected static final int ACTIVATION_SUCCESSFUL_DIALOG_ID = 1;
	protected TextView loginTextView;
	protected TextView lastSyncTextView;
	/**
	 * Both fields are set in onCreate and are null before it runs.
	 */
	protected ParserPBXSettings resParser;
	protected ConfigInterface config;
	
	@Override
	public void update(Observable observable, Object data) {
		MmxLog.d("UIStatus: update: " + data);
		BsMessage message = (BsMessage) data;
		ParserPBXSettings.getInstance().fromPbxSettings(message);
		ParserPBXSettings.getInstance().setErroCode(ParserPBXSettings.MODE_PBX, 
				ParserPBXSettings.getInstance().errCodeFromMessage(message));
		
		ConnectionSplashManager.getInstance().notifySplash();
		runOnUiThread(new Runnable() {
			public void run() {
				updateResultsInUi(true);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = ConfigInterface.getInstance();
		resParser = ParserPBXSettings.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateStatus();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ACTIVATION_SUCCESSFUL_DIALOG_ID:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.activation_successful)
	               .setTitle(R.string.activation_successful_title)
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.dismiss();
	                   }
	               });
	        dialog = builder.create();
	        break;
	        
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
	    return dialog;
	}

	/**
	 * Builds the status prefix resource, a space, then the call-control user name.
	 */
	protected String getLoggedInLine() {
		String msg = getString(R.string.status_bar_sync_prefix) + " ";
		return msg + config.getCallControlUser();
	}
	
	private void showToast(CharSequence text) {
		Context context = getApplicationContext();
	    int duration = Toast.LENGTH_SHORT;

	    Toast toast = Toast.makeText(context, text, duration);
	    toast.show();
	}
	
	/**
	 * Maps an error code to a fixed toast text. Codes with no case, such as the two connection-OK
	 * codes, show nothing. The server-sync success case also copies isMRoActive into setRoActive
	 * as a side effect.
	 */
	private void showDialogMsg(int err) {
	CharSequence text = null;
	    
	switch (err) {
	    	
	    	case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS: {
	    		text = "Server was successfully updated";
	    		break;
	    	}
	    	case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS: {
	    		resParser.setRoActive(resParser.isMRoActive());
	    		text = "Finished sync with server";
	    		break;
	    	}
	    	case PBXParserErrCode.ERR_UPDATE_SERVER_FAILED: {
	    		text = "Failed to update the server!";
	    		break;
	    	}
	    	case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_FAILED: {
	    		text = "Failed to sync data from server!";
	    		break;
	    	}
	    	case PBXParserErrCode.ERR_PARSE_RES_FROM_SERVER_FAILED: {
	    		text = "Failed to sync!";
	    		break;
	    	}
	    	case PBXParserErrCode.ERR_OPEN_CONNECTION_FAILED: {
	    		text = "Failed to open data connection!";
	    		break;
	    	}
	    	default: break;
    	} 
    	if (text != null)
    		showToast(text);
	}
	
	private void setSyncStatus(String loginMsg, String lastSyncMsg, int id) {
    	// Without this check, a subclass that never sets the two views would throw here; with it,
    	// nothing happens. The layout must contain SyncImageView.
    	if (loginTextView != null && lastSyncTextView != null) {
	    	loginTextView.setText(loginMsg);
	        lastSyncTextView.setText(lastSyncMsg);
	         
	        ImageView imageView = (ImageView)findViewById(R.id.SyncImageView);
	        // Both success codes show the "on" check, both connection-OK codes show the "off"
	        // check, and any other code shows the error indicator.
	        switch (id) {
	        case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS:
	    	case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS:
	        	imageView.setImageResource(R.drawable.btn_check_buttonless_on);
	    		break;
	    	case PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK:
	    	case PBXParserErrCode.ERR_OPEN_CONNECTION_SET_OK:
	    		imageView.setImageResource(R.drawable.btn_check_buttonless_off);
	    		break;
	    	default:
	    		imageView.setImageResource(R.drawable.indicator_input_error);
	    		break;
	        }
    	}
	}
	
	protected void updateStatus() {
		// When the general main mode is off, a "turned off" text and an empty second line are
		// shown. Otherwise the stored status code picks between a fixed title (connection OK) and
		// "Last Sync " plus the stored date.
		if (!ConfigInterface.getInstance().getGeneralMainMode())
			setSyncStatus(getString(R.string.turned_off), "", 6);
		else {
	        AppState state = AppState.getInstance();
		    int id = state.getSyncStatusColor();
		    String dateStr = state.getLastSyncDateTime(); 
		    MmxLog.d("UIStatus: updateStatus: " + id);

		    if (id == PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK || id == PBXParserErrCode.ERR_OPEN_CONNECTION_SET_OK)
		        setSyncStatus(getLoggedInLine(), 
		        		getString(R.string.status_bar_sync_get_title), id);
		    else 
		        setSyncStatus(getLoggedInLine(),"Last Sync " + dateStr, id);
		}
	}

	/**
	 * getNewTime true means a fresh reply. The current time is formatted as month abbreviation,
	 * day, year and 12-hour time with AM/PM; false reuses the stored text.
	 */
	protected void updateResultsInUi(boolean getNewTime) {
		AppState state = AppState.getInstance(this);
    	int errCode = resParser.getErrCode(ParserPBXSettings.MODE_PBX);

    	switch (errCode) {
        	case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS:
        	case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS: {
        		String dateStr;
        		if (getNewTime) {
			    	Date curDate = new Date(System.currentTimeMillis());
			    	SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy, h:mm a");
			    	dateStr = formatter.format(curDate);
        		} else
        			dateStr = state.getLastSyncDateTime();
        		
        		// Only code 0 takes this branch; the other success code instead stores the current
        		// millis through setLastDate. The "Never" check must run before
        		// setLastSyncDateTime below overwrites the stored text.
        		if (errCode == 0) {
        			state.resetUpdateMask();
        			// first successful sync: report activation
        			if (AppState.getInstance().getLastSyncDateTime().equals("Never")) {
		        		ServerNotification noti = new ServerNotification("2","1"); 
			        	noti.send();
		        		// An exception from showDialog is printed and not rethrown, so the state
		        		// updates after it still run.
		        		try { 
		        			showDialog(ACTIVATION_SUCCESSFUL_DIALOG_ID);
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        		}
		        	}
        		} else
        			state.setLastDate(System.currentTimeMillis());
        		state.setLastSyncDateTime(dateStr);
        		// The toast is shown only for fresh replies, not when redrawing from stored state.
        		if (getNewTime)
        			showDialogMsg(errCode);
        		break;
        	}
	        // Connection-OK codes change only the stored colour below.
	        case PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK:
	    	case PBXParserErrCode.ERR_OPEN_CONNECTION_SET_OK:
	    		break;
        	// Failures show their toast and reset the update mask.
        	default: {
	        	showDialogMsg(errCode);
	        	state.resetUpdateMask();
	        	break;
        	}
        }
    	
    	// Every code is stored as the status colour and committed before updateStatus reads it
    	// back from AppState to redraw.
    	state.setSyncStatusColor(errCode);
    	state.commit();
        updateStatus();
    }
}
