/*
 * Binds the shared call-forwarding screen to the no-answer rule and adds a choice of rings before
 * voicemail. The single-choice dialog writes the ring count into the parser immediately. onCreate
 * keeps the stored count in vmRings, so Back can detect a change and Cancel can restore it. When
 * the count has changed, Back runs its own number check and sync instead of the base class's.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.lansavel.broadsoft.BSRequestBuilder;
import org.lansavel.util.Utils;
import org.ixmera.gen_i.R;

public class CallForwardNoAnswer extends CallForwardBase
{
	private String[] rings;
	/**
	 * Ring count stored when the screen opened.
	 */
	private int vmRings;
	
	public CallForwardNoAnswer() 
	{
		super(R.string.call_forward_no_answer);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		rings = getResources().getStringArray(R.array.rings);
		vmRings = resParser.getCFNoAnswerRings();
		
		final TextView numOfRingsToVoiceMailStateTextView = (TextView) findViewById(R.id.NumOfRingsToVoiceMailStateTextView);
		
		// A stored count c is shown as rings[c-1], and 0 also shows rings[0]. For example, a
		// stored 3 shows rings[2].
		if (vmRings == 0)
			numOfRingsToVoiceMailStateTextView.setText(rings[0]);
		else
			numOfRingsToVoiceMailStateTextView.setText(rings[vmRings-1]);
		
		final View view = findViewById(R.id.NumOfRingsToVoiceMail);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentTitle = R.string.num_of_rings_to_voice_mail;
				showDialog(R.id.NumOfRingsToVoiceMailStateTextView);
			}
		});
	}
	
	@Override
	protected void updateStatus(final boolean active) 
	{
		resParser.setCFNoAnswerActive(active);
	}

	@Override
	protected void updateNumber(final String newNum) 
	{
		resParser.setCFNoAnswerPhoneNumber(newNum);
	}

	@Override
	protected boolean isCFActive() 
	{
		return resParser.isCFNoAnswerActive();
	}

	@Override
	protected String getCFPhoneNumber() 
	{
		return resParser.getCFNoAnswerPhoneNumber();
	}

	@Override
	protected int getMask() 
	{
		return BSRequestBuilder.USER_CALL_FORWARDING_NO_ANSWER_MODIFY_REQUEST;
	}

	@Override
	protected int getLayout() 
	{
		return R.layout.call_forward_no_answer;
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = super.onCreateDialog(id);
		
		if (dialog!=null)
			return dialog;
		
		switch(id)
		{
			case R.id.NumOfRingsToVoiceMailStateTextView:
			{
				// The dialog preselects the entry for the stored count, using the same count-1
				// rule as onCreate, with 0 clamped to the first entry.
				int item = resParser.getCFNoAnswerRings() - 1;
				
				if (item == -1)
					item = 0;

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(currentTitle);
				dialog = builder.setSingleChoiceItems(rings, item, new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int item) 
				    {
				    	// The parser is updated first, then the label shows the picked entry.
				    	processDialog(R.id.NumOfRingsToVoiceMailStateTextView, item);
				    	dialog.dismiss();
				    	final TextView textView = (TextView) findViewById(R.id.NumOfRingsToVoiceMailStateTextView);
						textView.setText(rings[item]);
				    }
				}).create();
				break;
			}
			default:
				return null;
		}

		return dialog;
	}
	
	@Override
	protected void processDialog(int onOffId, int item) 
	{
		switch(onOffId)
		{
			case R.id.NumOfRingsToVoiceMailStateTextView:
				// Item 0 stores 0 and any other item k stores k+1, the inverse of the count-1
				// display rule. For example, item 2 stores 3 rings, which is shown again as
				// rings[2].
				if (item == 0)
				{
					resParser.setCFNoAnswerNumRings(0);
				}
				else
				{
					resParser.setCFNoAnswerNumRings(item + 1);
				}
			break;
			default:
				super.processDialog(onOffId, item);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		
		// This branch runs only when the ring count differs from the snapshot; otherwise the base
		// class handles Back. syncNumber receives the trimmed field text, not the value the
		// checker returns.
		if (keyCode == KeyEvent.KEYCODE_BACK && (vmRings != resParser.getCFNoAnswerRings()))
		{
			// Num Rings updated, do actual validation: the number takes the checks of
			// CallForwardBase before it is synced with the rings
			final String currentCFNum = getCurrentCFPhoneNumber().trim();
			if (isCFActive() && currentCFNum.equals(""))
				popUpAlertDialog(getString(R.string.REQUIRES_PHONE_NUMBER_MSG));
			else if (currentCFNum.equals("") || Utils.isGeneralPhoneNumberValidTrim(currentCFNum) != null)
				syncNumber(currentCFNum);
			else
				popUpAlertDialog(getString(R.string.FAILED_SAVE_NUMBER_MSG));
			// The key is consumed whichever branch ran, so the screen does not close here.
			result = true;	
		}
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		switch(item.getItemId())
		{
			case CANCEL:
				// The ring count is restored first; the base class then restores state and number
				// and finishes.
				resParser.setCFNoAnswerNumRings(vmRings);
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
