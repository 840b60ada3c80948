/*
 * Binds the shared call-forwarding screen to the busy rule: every hook reads or writes the busy
 * state and number in ParserPBXSettings, and saving uses the busy-modify request mask.
 */
package org.lansavel.menu;

import android.os.Bundle;

import org.lansavel.broadsoft.BSRequestBuilder;
import org.ixmera.gen_i.R;

public class CallForwardBusy extends CallForwardBase
{
	public CallForwardBusy() 
	{
		super(R.string.call_forward_busy);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void updateStatus(final boolean active) 
	{
		resParser.setCFBusyActive(active);
	}

	@Override
	protected void updateNumber(final String newNum) 
	{
		resParser.setCFBusyPhoneNumber(newNum);
	}

	@Override
	protected boolean isCFActive() 
	{
		return resParser.isCFBusyActive();
	}

	@Override
	protected String getCFPhoneNumber() 
	{
		return resParser.getCFBusyPhoneNumber();
	}

	@Override
	protected int getMask() 
	{
		// Mask handed to sync when a number is saved on Back.
		return BSRequestBuilder.USER_CALL_FORWARDING_BUSY_MODIFY_REQUEST;
	}

	@Override
	protected int getLayout() 
	{
		return R.layout.call_forward_type;
	}
}
