/*
 * Shows one list dialog built from three string resources and turns the choice into Caller's
 * static mode; the number comes from EXTRA_DIALED_NUMBER. Retry sets MODE_IGNORE_PROMPT, so the
 * next interception diverts without the call-by-call prompt. Direct dial sets MODE_ALLOW_CALL and
 * then places the call, which Caller's next interception leaves undiverted. Cancel leaves the mode
 * as it is, and every choice closes the activity.
 */
package org.lansavel.phoneListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Vector;

import org.lansavel.R;
import org.lansavel.util.MmxLog;

/*
 * Lets the user retry the diversion, dial the number directly or cancel the call.
 */

public class FallBackMenu extends Activity
{
	private static final String DEBUG_STR  = "FallBackMenu->";

	/**
	 * These values must match the order in which onCreate adds the options, because onClick
	 * receives the position in the list.
	 */
	private static final int TRY_AGAIN		= 0;	
	private static final int DIRECT_DIAL	= 1;
	private static final int CANCEL_CALL	= 2;

	// Local messages:
	private static final int FALL_BACK_DIALOG = 0;

	// extra constants 
	public static final String EXTRA_DIALED_NUMBER 	= "EXTRA_DIALED_NUMBER";

	private String dialedNum;
	private Vector<String> options;

	/** Called when the activity is first created. */
	
	protected void onCreate(Bundle savedInstanceState) 
	{          
		super.onCreate(savedInstanceState);
		
		this.options = new Vector<String>();
		
		options.add(getText(R.string.fb_try_again).toString());
		options.add(getText(R.string.fb_direct_dial).toString());
		options.add(getText(R.string.fb_cancel).toString());
		
		Bundle bundle = getIntent().getExtras();
		
		dialedNum = bundle.getString(EXTRA_DIALED_NUMBER);
		
		// show dialog
		showDialog(FALL_BACK_DIALOG); 								
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    AlertDialog result;
	    
		switch (id) 
		{
		case FALL_BACK_DIALOG:
			
		    result = new AlertDialog.Builder(FallBackMenu.this).
					setTitle(R.string.choose_call_method).
					setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							MmxLog.d("FallBackMenu.onCreateDialog(...).new OnClickListener() {...}: onClick: which "+which); 
							
							if (which  == TRY_AGAIN) // try diversion again
							{
								Caller.setMode(Caller.DivertMode.MODE_IGNORE_PROMPT);
							}
							else if (which == DIRECT_DIAL) // call directly (without intermediate number )
							{
								// The mode is set before the call starts, so Caller sees it when
								// the outgoing broadcast arrives.
								Caller.setMode(Caller.DivertMode.MODE_ALLOW_CALL);			// Now callable
				        		// Encoded because '#' would start a fragment in the tel: URI.
				        		dialedNum = dialedNum.replaceAll("#", "%23");
						        MmxLog.d("FallBackMenu.onCreateDialog(...).new OnClickListener() {...}: onClick: call this number: "+dialedNum); 
				        		
				    			final Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dialedNum));
				    			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    			startActivity(mIntent);
							}
							
							finish();											// close activity
						}}).create();
			
			break;
		default:
			// Unknown dialog ids get no dialog.
			result = null;
		};
					
		return result;
	}

	
	protected void onDestroy() 
	{
		MmxLog.d("FallBackMenu: onDestroy");
		
		super.onDestroy();
	}
}
