/*
 * Extends call client parsing with session update values: off-hook state, call counts, endpoint
 * control, conference state and the ids of dialed-in callers. Text elements are taken only when
 * the parent did not claim them, while the conference and callIn tags are read from their
 * attributes at start-tag time. Results are read through the getters once parsing is done.
 */
package org.lansavel.broadsoft.parser;

import java.util.ArrayList;
import java.util.List;

public class SessionUpdateCallClientParser extends CallClientParser
{
	private static final String OFF_HOOK = "offHook";
	private static final String NUM_CALLS = "numCalls";
	private static final String MAX_CALLS = "maxCalls";
	private static final String EP_CONTROL = "epControl";
	private static final String CONFRENCE = "conference";
	private static final String CONFRENCE_STATE = "conferenceState";
	private static final String CALL_IN = "callIn";
	private static final String CALL_IN_ID = "callInId";
	
	/**
	 * Grows by one id for each callIn attribute found, in document order, and nothing here clears
	 * it; getCallInIds hands out this same list.
	 */
	private final List<String> mCallInIds = new ArrayList<String>();
	
	private boolean mOffHook;
	private int mNumCalls;
	private int mMaxCalls;
	private boolean mEpControl;
	private String mConferenceState;
	
	@Override
	public boolean text(String name, String text)
	{
		boolean processed = super.text(name, text);
		if(!processed && OFF_HOOK.equals(name))
		{
			mOffHook = Boolean.parseBoolean(text);
			processed = true;
		}
		else if(!processed && NUM_CALLS.equals(name))
		{
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, and that
			// exception propagates to the caller.
			mNumCalls = Integer.parseInt(text);
			processed = true;
		}
		else if(!processed && MAX_CALLS.equals(name))
		{
			mMaxCalls = Integer.parseInt(text);
			processed = true;
		}
		else if(!processed && EP_CONTROL.equals(name))
		{
			mEpControl = Boolean.parseBoolean(text);
			processed = true;
		}
		return processed;
	}

	@Override
	public boolean startTag(String name)
	{
		boolean processed = super.startTag(name);
		// Checked even when the parent claimed the tag; if several conferenceState attributes are
		// read, the last one wins.
		if(CONFRENCE.equals(name))
		{
			processed = true;
			for(int j = 0, count = mParser.getAttributeCount();
					j < count; j++)
			{
				String attrName = mParser.getAttributeName(j);
				if(CONFRENCE_STATE.equals(attrName))
					mConferenceState = mParser.getAttributeValue(j);
			}
		}
		else if(CALL_IN.equals(name))
		{
			processed = true;
			for(int j = 0, count = mParser.getAttributeCount();
					j < count; j++)
			{
				String attrName = mParser.getAttributeName(j);
				if(CALL_IN_ID.equals(attrName))
					mCallInIds.add(mParser.getAttributeValue(j));
			}
		}
		return processed;
	}

	public boolean isOffHook()
	{
		return mOffHook;
	}

	public int getNumCalls()
	{
		return mNumCalls;
	}

	public int getMaxCalls()
	{
		return mMaxCalls;
	}

	public boolean isEpControl()
	{
		return mEpControl;
	}

	public String getConferenceState()
	{
		return mConferenceState;
	}
	
	public List<String> getCallInIds()
	{
		return mCallInIds;
	}
}
