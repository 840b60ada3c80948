/*
 * Voice mail forwarding screen with three yes/no options and a ring count. Each option is edited
 * through a dialog whose id is the TextView that shows its value. onCreate takes a snapshot of the
 * four values from the shared ParserPBXSettings, and processDialog writes choices straight into
 * that object. On Back, the snapshot is compared with the current values; if any differ, sync
 * sends the voice mail modify request and the key is consumed. UIBase.update then finishes the
 * screen on success.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.lansavel.broadsoft.BSRequestBuilder;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.ixmera.gen_i.R;

public class VoiceMail extends UIBase {
	/**
	 * Ring labels: index i stands for a stored count of i+1, and a stored 0 is also shown as index
	 * 0.
	 */
	private String[] rings;
	private ParserPBXSettings ociSettings;
	private boolean vmAlwaysState;
	private boolean vmBusyState;
	private boolean vmNoAnswerState;
	private int vmRings;
	
	/**
	 * Uses literal text, not yesNoItems, for the initial labels.
	 */
	private String getYesNo(boolean val) {
		return val ? "Yes" : "No";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 ociSettings = ParserPBXSettings.getInstance();
		 setContentView(R.layout.voice_mail);
		 
		 rings = getResources().getStringArray(R.array.rings);
		 
		 // The snapshot is compared in onKeyDown to detect changes.
		 vmAlwaysState = ociSettings.getVMAlwaysState();
		 vmBusyState = ociSettings.getVMBusyState();
		 vmNoAnswerState = ociSettings.getVMNoAnswerState();
		 vmRings = ociSettings.getVMRings();
		 
		 TextView allToVoiceMailStateTextView = (TextView) findViewById(R.id.AllToVoiceMailStateTextView);
		 allToVoiceMailStateTextView.setText(getYesNo(vmAlwaysState));
		 
		 TextView busyToVoiceMailStateTextView = (TextView) findViewById(R.id.BusyToVoiceMailStateTextView);
		 busyToVoiceMailStateTextView.setText(getYesNo(vmBusyState));
		 
		 TextView unansweredToVoiceMailStateTextView = (TextView) findViewById(R.id.UnansweredToVoiceMailStateTextView);
		 unansweredToVoiceMailStateTextView.setText(getYesNo(vmNoAnswerState));
		 
		 TextView numOfRingsToVoiceMailStateTextView = (TextView) findViewById(R.id.NumOfRingsToVoiceMailStateTextView);
		 // Example: vmRings 3 shows rings[2]; 0 shows rings[0].
		 if (vmRings == 0) 
			 numOfRingsToVoiceMailStateTextView.setText(rings[0]);
		 else
			 numOfRingsToVoiceMailStateTextView.setText(rings[vmRings - 1]);
		 
		 // Each dialog id is the state TextView's id, so create2StateDialog writes the chosen
		 // label into that view.
		 setDialogOnClick(R.id.AllToVoiceMail, 
				 R.id.AllToVoiceMailStateTextView, R.string.all_to_voice_mail);
		 setDialogOnClick(R.id.BusyToVoiceMail, 
				 R.id.BusyToVoiceMailStateTextView, R.string.busy_to_voice_mail);
		 setDialogOnClick(R.id.UnansweredToVoiceMail, 
				 R.id.UnansweredToVoiceMailStateTextView, R.string.unanswered_to_voice_mail);
		 
		 // The ring count uses its own dialog in onCreateDialog, but sets currentTitle the same
		 // way setDialogOnClick does.
		 final View view = findViewById(R.id.NumOfRingsToVoiceMail);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentTitle = R.string.num_of_rings_to_voice_mail;
					showDialog(R.id.NumOfRingsToVoiceMailStateTextView);
				}
			}); 
	}
	
	@Override
	protected void processDialog(int onOffId, int item) {
		ParserPBXSettings ociSettings = ParserPBXSettings.getInstance();
		// Index 0 means yes, matching onCreateDialog, which checks index 0 when the state is true.
		boolean value = item == ON;
		switch (onOffId) {
		case R.id.AllToVoiceMailStateTextView:
			ociSettings.setVMAlways(value);
			break;
		case R.id.BusyToVoiceMailStateTextView:
			ociSettings.setVMBusy(value);
			break;
		case R.id.UnansweredToVoiceMailStateTextView:
			ociSettings.setVMNoAnswer(value);
			break;
		case R.id.NumOfRingsToVoiceMailStateTextView:
			// Item 0 stores 0; item k stores k+1. For example, item 2 stores 3, which
			// onCreateDialog maps back to index 2.
			if (item == 0)
				ociSettings.setVMRings(0);
			else
				ociSettings.setVMRings(item + 1);
			
			ociSettings.getVMActiveState();
			break;
		}
		// Marked active after any choice, whichever option changed.
		ociSettings.setVMIsActive(true);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case R.id.AllToVoiceMailStateTextView:
			dialog = createYesNoDialog(id, ociSettings.getVMAlwaysState() ? 0 : 1);
			break;
		case R.id.BusyToVoiceMailStateTextView:
			dialog = createYesNoDialog(id, ociSettings.getVMBusyState() ? 0 : 1);
			break;
		case R.id.UnansweredToVoiceMailStateTextView:
			dialog = createYesNoDialog(id, ociSettings.getVMNoAnswerState() ? 0 : 1);
			break;
		case R.id.NumOfRingsToVoiceMailStateTextView:
			
			// Reverse of processDialog's mapping: a stored 3 gives index 2, and a stored 0 gives
			// -1, which is clamped to 0.
			int checkedItemId = ociSettings.getVMRings() - 1;
			if (checkedItemId == -1)
				checkedItemId = 0;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(currentTitle);
        	// Unlike create2StateDialog, this dialog has no cancel button; picking an item stores
        	// it and updates the label.
        	dialog = builder.setSingleChoiceItems(rings, checkedItemId, 
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int item) {
        			processDialog(R.id.NumOfRingsToVoiceMailStateTextView, item);
        			dialog.dismiss(); 
        			TextView textView = (TextView) findViewById(R.id.NumOfRingsToVoiceMailStateTextView);
					textView.setText(rings[item]);
        		}
        	})
        	.create();
    		break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
		
			// Any difference between the snapshot and the shared settings triggers a sync.
			boolean changed = vmAlwaysState != ociSettings.getVMAlwaysState();
			changed |= vmBusyState != ociSettings.getVMBusyState();
			changed |= vmNoAnswerState != ociSettings.getVMNoAnswerState();
			changed |= vmRings != ociSettings.getVMRings();
	
			if (changed) {
				// push the voice mail settings to the server
				sync(BSRequestBuilder.USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_MODIFY_REQUEST);
				// Consuming Back keeps the screen open until the sync reply arrives through
				// update.
				result = true;
			} else
				result = super.onKeyDown(keyCode, event);
		} else
			result = super.onKeyDown(keyCode, event);
	
		return result;
	}
}
