/*
 * A list activity that asks how to place a dialed number: through the service ("call via"), or
 * directly, optionally with a hide or show prefix from the intent. onCreate builds the options so
 * that their positions match the constants. onListItemClick sets Caller's mode, prepends the
 * chosen prefix and escapes '#'. It then either starts an HTTP callback or call-through via
 * Caller.httpCtCb, or launches a normal ACTION_CALL, and always finishes.
 */
package org.lansavel.phoneListener;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Vector;

import org.lansavel.R;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.DiversionModeConst;
import org.lansavel.util.MmxLog;

public class CallByCallMenu extends ListActivity {
	public static final String EXTRA_HIDE_PREFIX = "EXTRA_HIDE_PREFIX";
	public static final String EXTRA_SHOW_PREFIX = "EXTRA_SHOW_PREFIX";
	public static final String EXTRA_DIALED_NUMBER = "EXTRA_DIALED_NUMBER";
	public static final String EXTRA_CUSTOMER_NAME = "EXTRA_CUSTOMER_NAME";

	// parallel to the list in the displayed list
	private static final int CALL_VIA = 0;
	/**
	 * The hide and show positions exist only when both prefixes are non-empty. Otherwise position
	 * 1 is a single plain direct-call item.
	 */
	private static final int CALL_DIRECTLY_HIDE = 1;
	private static final int CALL_DIRECTLY_SHOW = 2;

	private Vector<String> options;
	private String hidePrefix;
	private String showPrefix;
	private String dialedNum;
	private String customerName;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These defaults apply only when the intent carries no extras at all.
		hidePrefix = "";
		showPrefix = "";
		customerName = "";
		
		if (getIntent().getExtras() != null) {
			hidePrefix = getIntent().getExtras().getString(EXTRA_HIDE_PREFIX);
			showPrefix = getIntent().getExtras().getString(EXTRA_SHOW_PREFIX);
			dialedNum = getIntent().getExtras().getString(EXTRA_DIALED_NUMBER);
			customerName =	getIntent().getExtras().getString(EXTRA_CUSTOMER_NAME);
		}

		if (getText(R.string.choose_call_method).toString().trim().length() > 0) {
			this.setTitle(getText(R.string.choose_call_method));
		}
		
		options = new Vector<String>();
		String callViaKeyStr = getText(R.string.call_via_key).toString();
		String callViaValueStr = getText(R.string.call_via_value).toString();
		// The call-via label uses the resource value when it is non-blank, and falls back to the
		// customer name otherwise.
		if (callViaValueStr.trim().length() > 0)
			options.add(callViaKeyStr + ' ' + callViaValueStr);
		else
			options.add(callViaKeyStr + ' ' + customerName);

		// If either prefix is empty the list has two items. Only when both are set does it have
		// three.
		if (hidePrefix.equals("") 
			|| showPrefix.equals("")) {
			options.add(getText(R.string.call_directly).toString());
		}else{ // when both hide and show number are valid
			options.add(getText(R.string.call_directly_hide).toString());
			options.add(getText(R.string.call_directly_show).toString());
		}

		String[] arrOptions = new String[options.size()]; 
		for (int i = 0; i < options.size(); i++) {
			arrOptions[i] = options.elementAt(i);
		}
		setListAdapter(new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_1, arrOptions));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MmxLog.d("CallByCallMenu: onListItemClick position " + position);
		// Direct choices keep MODE_ALLOW_CALL. Only CALL_VIA switches to MODE_IGNORE_PROMPT, and
		// that switch decides the branch below.
		Caller.setMode(Caller.DivertMode.MODE_ALLOW_CALL);
		if(position == CALL_VIA)
		{
			Caller.setMode(Caller.DivertMode.MODE_IGNORE_PROMPT);
		}else{
			// The prefix is applied under the same condition that produced the three-item list.
			// For example, with hidePrefix "P" and dialedNum "123", position 1 dials "P123".
			if (!hidePrefix.equals("") && !showPrefix.equals(""))
			{
				switch(position) {
					case CALL_DIRECTLY_HIDE:
						dialedNum = hidePrefix + dialedNum;
						break;
	
					case CALL_DIRECTLY_SHOW:
						dialedNum = showPrefix + dialedNum;
						break;
	
					default:
						break;
				}
			}
		}
		
		// escaping number with # character if exist
		dialedNum = dialedNum.replaceAll("#", "%23");
		MmxLog.d("CallByCallMenu: onListItemClick: call this number: " + dialedNum);

		ConfigInterface mConfig = ConfigInterface.getInstance();
		String locationCode = LocationCode.getLocationCode(mConfig);
		int callDiversionMode = mConfig.getGeneralDiversionMode(locationCode);
		callDiversionMode = Caller.getCallDiversionInVoip(callDiversionMode);
		// The HTTP callback or call-through path is taken only when the diversion mode is HTTP_CB
		// or HTTP_CT and the mode set above is not ALLOW_CALL, that is, only for the call-via
		// choice.
		if((callDiversionMode == DiversionModeConst.DIVERSION_MODE_HTTP_CB || 
				callDiversionMode == DiversionModeConst.DIVERSION_MODE_HTTP_CT) && 
				Caller.getMode() != Caller.DivertMode.MODE_ALLOW_CALL)
		{
			int ruleSetOpt = mConfig.getGeneralGlbRuleSetOpt();
			String convertedNum = mConfig.testForInterception(dialedNum, 
					locationCode, callDiversionMode, ruleSetOpt, false);
			
			// The listening mode is set before httpCtCb runs.
			Caller.setMode(Caller.DivertMode.MODE_LISTENNING);
			Caller.httpCtCb(dialedNum, convertedNum, callDiversionMode, true);
		}else{
			// A direct call dials the number after the prefix and '#' escaping, as a tel: URI.
			Intent mIntent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + dialedNum));
			startActivity(mIntent);
		}
		finish();
	}

}
