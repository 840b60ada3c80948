/*
 * Intercepts outgoing-call broadcasts and re-routes the call through a call-through access number,
 * VoIP or an HTTP backend. onReceive marks the instance as received, takes a copy of the static
 * DivertMode and checks that the service and the location's diversion mode are on. It then passes
 * the dialed number to callInitiated, which resolves the mode and skips support, access,
 * white-listed or unverified numbers. The remaining calls either open CallByCallMenu as a prompt
 * or go to callViaMMX, which cancels the original call and places a new one. The static mode,
 * callable and voIPCustomizable are shared by every instance and by menus such as FallBackMenu.
 */
package org.lansavel.phoneListener;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import org.lansavel.R;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.DiversionModeConst;
import org.lansavel.db.GeneralVerifications;
import org.lansavel.db.MMXDbAdapter;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.BackgroundToast;
import org.lansavel.util.DummyContactCreator;
import org.lansavel.util.MmxLog;
import org.lansavel.util.PhoneContactUtils;
import org.lansavel.util.Utils;

public class Caller extends BroadcastReceiver
{
	static final private boolean  LOCAL_LOGD    = true;
	/**
	 * Flags for activities started from this receiver: a new task is needed because a receiver has
	 * no task of its own, and the screen stays out of recents.
	 */
	public static int FLAG_ACTIVITY_NEW = Intent.FLAG_ACTIVITY_NEW_TASK
	| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
    static public long            noexclude;

	/**
	 * Replaces the backend for every instance. The constructor installs its no-op default only
	 * when none is set, so a callable set before the first broadcast is kept.
	 */
	public static void setCallable(Callable callable) {
		Caller.callable = callable;
	}

	public static Callable getCallable() {
		return callable;
	}

	/**
	 * Same rule as setCallable: set this before the first Caller is built to replace
	 * DefaultVoIPCustomizable.
	 */
	public static void setVoIPCustomizable(IVoIPCustomizable voIPCustomizable) {
		Caller.voIPCustomizable = voIPCustomizable;
	}

	/**
	 * Static dial state. MODE_LISTENNING intercepts and may prompt. MODE_IGNORE_PROMPT diverts
	 * without showing CallByCallMenu. MODE_ALLOW_CALL and MODE_DIRECT_CALL let the next
	 * intercepted dial go out undiverted and are reset after one broadcast.
	 */
	public enum DivertMode
	{
		MODE_LISTENNING,
		MODE_IGNORE_PROMPT,
		MODE_ALLOW_CALL,
		MODE_DIRECT_CALL
	}
	String last_number;
	long last_time;
	/**
	 * Shared across broadcasts and set from menus; onReceive, callInitiated and callViaMMX all
	 * return it to MODE_LISTENNING.
	 */
	private static DivertMode mode = DivertMode.MODE_LISTENNING; 	// Start default Mode

    /**
     * Support numbers shorter than this are never compared, which also keeps substring(2) in the
     * suffix test in range.
     */
    private static final int  MIN_SUPPORT_NUM_LEN = 5;
    private String            mIntentAction;
    /**
     * False until onReceive runs, so abortBroadcastReceived and setResultDataReceived do nothing
     * on an instance that never got a broadcast.
     */
    private boolean           received;
    /**
     * Copy of mode taken at receive time, needed because onReceive resets mode before
     * callInitiated reads it.
     */
    private DivertMode        mDialMode;
    /**
     * Reloaded on each broadcast; callViaMMX drops it after use in the call-through paths.
     */
    private ConfigInterface   mConfig;

    static private Callable callable = null;

    static private IVoIPCustomizable voIPCustomizable = null;
    /**
     * null and -1 mean unset; setDummyContact then falls back to the app name and the default
     * contact picture.
     */
    private static String mDummyContactName = null;
    private static int mDummyContactPicture = -1;

	/**
	 * Installs fallbacks only when nothing is set yet: a callable whose HTTP methods do nothing,
	 * and DefaultVoIPCustomizable.
	 */
	public Caller()
	{
	    MmxLog.d("Caller: Caller: ");	
		if (callable == null)
		    callable = new Callable() {

                @Override
                public void httpCall(Context context, String convertedNum, String dialedNumber, int callDiversionMode) {}

                @Override
                public void cancelHTTPAction() {}
		        
		    };
		
		if (voIPCustomizable == null)
		    voIPCustomizable = new DefaultVoIPCustomizable();

		mConfig = ConfigInterface.getInstance();
	}

	/**
	 * Stops lower-priority receivers from getting this broadcast, but only if this instance has
	 * received one.
	 */
	public void abortBroadcastReceived()
	{
	    MmxLog.d("Caller: abortBroadcastReceived");
	    
	    if (received)
	    {
	        abortBroadcast();
	    }	  
	}
	
	/**
	 * Sets the broadcast result, only after a receive. Callers here pass null, which cancels the
	 * dialed call for an outgoing-call broadcast.
	 */
	public void setResultDataReceived(String data)
	{
        MmxLog.d("Caller: setResultDataReceived: ["+data+"], " + received); 
        
	    if (received)
        {
	        setResultData(data);
        }
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
	    MmxLog.d("Caller: onReceive: " + isOrderedBroadcast()); 
	    // Set first so later abort and result calls in this broadcast take effect.
	    received = true;
	    // A mode set by a menu lets through only the re-dial that this broadcast carries, even
	    // when the checks below return early.
	    mDialMode = mode;
	    if ((mode == DivertMode.MODE_DIRECT_CALL) || (mode == DivertMode.MODE_ALLOW_CALL))
	        setMode(DivertMode.MODE_LISTENNING);
	    
		mIntentAction = intent.getAction();
		mConfig = ConfigInterface.getInstance();

		MmxLog.d("Caller: onReceive: inten=["+intent+"]; mode="+mode);
		// Service switched off: return, and the call goes out unchanged, with any one-shot mode
		// already used up above.
		if (!mConfig.getGeneralMainMode())
		{
		    MmxLog.d("Caller: onReceive: onReceive: general main mode == false");
			return;
		}

		// A location whose diversion mode is disabled also leaves the call untouched.
		if (mConfig.getGeneralDiversionMode(LocationCode.getLocationCode(mConfig)) == DiversionModeConst.DIVERSION_MODE_DISABLED)
		{
		    MmxLog.d("Caller: onReceive: onReceive: general diversion mode == false");
			return;
		}
		
		// Only outgoing-call broadcasts are routed; other actions end here.
		if (mIntentAction.equals(Intent.ACTION_NEW_OUTGOING_CALL))
		{

			Receiver.rejectcall(context);
			
			final Bundle extras = intent.getExtras();
			final String dialedNumber = extras.getString(Intent.EXTRA_PHONE_NUMBER);
			// The dialed number goes to Receiver before any routing decision is made.
			Receiver.setLastDialedNumber(dialedNumber);
			MmxLog.d("Caller: onReceive: caught outgoing phone num: "+dialedNumber);
			
			// Any exception from routing is printed and swallowed, so the broadcast finishes with
			// whatever result data was set so far.
			try 
			{
				callInitiated(context, dialedNumber);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adjusts the configured mode for VoIP. A VoIP mode (ANY or WIFI) becomes
	 * DIVERSION_MODE_DISABLED when isVoipAvailable is false. Any other mode becomes VOIP_WIFI when
	 * the customizable reports an override and VoIP is available. With DefaultVoIPCustomizable the
	 * override is always true, so every non-VoIP mode switches to VOIP_WIFI whenever VoIP is up.
	 */
	public static int getCallDiversionInVoip(int callDiversionMode) {
		if ((callDiversionMode == DiversionModeConst.DIVERSION_MODE_VOIP_ANY)
		|| (callDiversionMode == DiversionModeConst.DIVERSION_MODE_VOIP_WIFI)) {

			if (!isVoipAvailable())
				callDiversionMode =  DiversionModeConst.DIVERSION_MODE_DISABLED;
		}
	    else if (voIPCustomizable != null && voIPCustomizable.isVoIPOverride() == true && isVoipAvailable()) {
	        callDiversionMode = DiversionModeConst.DIVERSION_MODE_VOIP_WIFI;
	    }
		return callDiversionMode;
	}

	/**
	 * Decides how to handle one dialed number and returns true only when callViaMMX ran; every
	 * skip path leaves the original call alone and returns false.
	 */
	public boolean callInitiated(final Context context, final String dialedNumber)
	{
	    boolean ret = false;
        MmxLog.d("Caller: callInitiated"); 

	    String locationCode = LocationCode.getLocationCode(mConfig);         
		TelephonyManager tmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tmanager.getPhoneType(); 
		int callDiversionMode = mConfig.getGeneralDiversionMode(locationCode);

		callDiversionMode = getCallDiversionInVoip(callDiversionMode);
		
		// An override from the backend replaces the resolved mode for this call, then is reset to
		// DIVERSION_MODE_NA so that it is used once.
		if (callable.getOverRideMode() != DiversionModeConst.DIVERSION_MODE_NA) {
		    callDiversionMode = callable.getOverRideMode();
		    callable.setOverRideMode(DiversionModeConst.DIVERSION_MODE_NA);
		}

		if (callDiversionMode == DiversionModeConst.DIVERSION_MODE_DISABLED)
		{
		    MmxLog.d("Caller: callInitiated: (exiting) callDiversionMode = " + callDiversionMode);
		}
		
		else if (!mConfig.getGeneralMainMode())
		{
		    MmxLog.d("Caller: callInitiated: dmainMode is false");
		}
		else
		{
			String accessNum;
			// access and support numbers of mode 10 are those of mode 3
			int tmpCallDiversionMode = callDiversionMode;
	    	if (callDiversionMode == DiversionModeConst.DIVERSION_MODE_HTTP_CT)
	    	{
	    		tmpCallDiversionMode = DiversionModeConst.DIVERSION_MODE_CALLTHROUGH;
	    	}
	    	
			// The mapped lookup mode is used only for the access and support numbers; interception
			// and callViaMMX still get the real mode.
			accessNum = mConfig.getAccessNumber(tmpCallDiversionMode,
					locationCode, mConfig.getAccessNumOption(tmpCallDiversionMode) , dialedNumber);

			String supportNum = mConfig.getSupportNumber(locationCode,
					tmpCallDiversionMode);
			
		    int ruleSetOpt = mConfig.getGeneralGlbRuleSetOpt();
		    // White-listed numbers are never diverted.
		    final boolean inWhiteList = checkIfnumberInWhiteList(dialedNumber);
		    if (inWhiteList)
		    {
	            MmxLog.d("Caller: callInitiated: callInitiated: white list number: "+dialedNumber);
		    }
		    else
		    {
		    	// An empty converted number ends routing below.
		    	final String convertedNum = mConfig.testForInterception(dialedNumber, locationCode,
		    			callDiversionMode, ruleSetOpt, false);
		    	final boolean binaryVerified = GeneralVerifications.verifyBinary(mConfig.collectChkSumElements(),
		    			mConfig.getServerDomain(), mConfig.getBinary());
	
	            MmxLog.d("Caller: callInitiated: phoneListenerMode " + mode);
	            MmxLog.d("Caller: callInitiated: callDiversionMode " + callDiversionMode);
	            MmxLog.d("Caller: callInitiated: locationCode " + locationCode);
	            MmxLog.d("Caller: callInitiated: accessNum " + accessNum);
	            MmxLog.d("Caller: callInitiated: supportNum " + supportNum);
	            MmxLog.d("Caller: callInitiated: ruleSetOpt " + ruleSetOpt);
	            MmxLog.d("Caller: callInitiated: convertedNum " + convertedNum);
	            MmxLog.d("Caller: callInitiated: bin. " + binaryVerified);
	            
				// Calls to the support line pass through unless diverting them is enabled.
				// Example: support "0800123" matches a dial of "0800123" by prefix, and "+4400123"
				// by the suffix "00123", because the suffix test drops the first two characters.
				if ((supportNum != null) && !supportNum.equals("") 
				        && (supportNum.length() >= MIN_SUPPORT_NUM_LEN)
						&& (dialedNumber.startsWith(supportNum)
							|| dialedNumber.endsWith(supportNum.substring(2)))
		                && !mConfig.getDivertCallSupport())
				{
		            MmxLog.d("Caller: callInitiated: supportNum:["+supportNum+"]; getDivertCallSupport="+mConfig.getDivertCallSupport());
		        }
				else if ((accessNum != null) && !accessNum.equalsIgnoreCase("")
						&& (accessNum.length() > 2 )
						&& (dialedNumber.startsWith(accessNum) 
								|| dialedNumber.endsWith(accessNum.substring(2))))
				{
		            MmxLog.d("Caller: callInitiated: accessNum:["+accessNum+"]");
		        }
				else if (!binaryVerified)
		        {
		            MmxLog.d("Caller: callInitiated: binaryVerified="+binaryVerified);
		        }
				else if (convertedNum.length() == 0)
		        {
		            MmxLog.d("Caller: callInitiated: convertedNum.length=0");
		        }
				else
				{
					// Uses the copy because mode was already reset in onReceive; a menu-approved
					// dial goes out as typed.
					if ((mDialMode == DivertMode.MODE_DIRECT_CALL) || (mDialMode == DivertMode.MODE_ALLOW_CALL))
				    {
						MmxLog.d("Caller: callInitiated: direct buttons call initiated -> do nothing");
				        setMode(DivertMode.MODE_LISTENNING);
                        MmxLog.d("Caller: callInitiated: MODE_DIRECT_CALL");
				    }
				    else
				    {
				        // The prompt appears only while listening; MODE_IGNORE_PROMPT from
				        // FallBackMenu's retry skips the menu and diverts directly.
				        if (mConfig.isPromptModeOn() && mode == DivertMode.MODE_LISTENNING)
				        {
				            //prompt user with mmx call options screen (call by call screen)
		    	            if (complexHangUp())
		    	            {
		    	                setResultDataReceived(null);
		    	            }
				            abortBroadcastReceived();
				            
				    		// CallByCallMenu gets the prefixes for this phone type, the number and
				    		// the provider name; the user's choice there decides the re-dial.
				    		Intent lIntent = new Intent(context, CallByCallMenu.class);
	
				    		String hide = mConfig.getCallByCallHidePrfx(phoneType);
				    		String show = mConfig.getCallByCallShowPrfx(phoneType);
				    		String customerName = mConfig.getProviderName();
				    		
				    		lIntent.putExtra("EXTRA_HIDE_PREFIX", hide);
				    		lIntent.putExtra("EXTRA_SHOW_PREFIX", show);
				    		lIntent.putExtra("EXTRA_DIALED_NUMBER", dialedNumber);
				    		lIntent.putExtra("EXTRA_CUSTOMER_NAME", customerName);
				    		lIntent.setFlags(FLAG_ACTIVITY_NEW);
				    		context.startActivity(lIntent);
				    	    MmxLog.d("Caller: callInitiated: stop");
                            MmxLog.d("Caller: callInitiated: callInitiated: isPromptModeOn & MODE_LISTENNING");
				        }
				        else
				        {
				        	MmxLog.d("Caller: callInitiated: Mode: " + mode);
                            callViaMMX(context, callDiversionMode, dialedNumber, accessNum, convertedNum, locationCode, ruleSetOpt, phoneType);
				            ret = true;
				        }
				    }
				}
		    }
		}
		return ret;
	}
	
	
	/**
	 * Places the diverted call for the resolved mode; for an unknown mode nothing is done and the
	 * original call continues.
	 */
	private void callViaMMX(final Context context, final int callDiversionMode, 
	        String dialedNumber, final String accessNum, final String convertedNum, final String locationCode, final int ruleSetOpt, int phoneType)
	{
	    setMode(DivertMode.MODE_LISTENNING); 	// Deactivate Listener before making call
		
	    MmxLog.d("Caller: callViaMMX: callInitiated: callDiversionMode:" + callDiversionMode);	
	    
	    
        switch (callDiversionMode)
        {
            case DiversionModeConst.DIVERSION_MODE_CALLTHROUGH:
                // Call-through runs only when the dial does not already begin with the access
                // number, with or without a leading plus.
                if (!dialedNumber.startsWith(accessNum) 
                        && !dialedNumber.startsWith("+"+accessNum))
                {
                    // Both numbers are needed; if either is empty nothing is placed and the
                    // original call goes ahead.
                    if (!convertedNum.equals("") && !accessNum.equals(""))
                    {
                        String destNum, pattern;
                        
                        pattern = mConfig.getPattern(callDiversionMode,
                                locationCode, mConfig.getPatternOption(callDiversionMode));

                        // The DTMF string is built from the converted number and the location's
                        // pattern for this mode.
                        destNum = GeneralVerifications.buildDTMFs(convertedNum,
                                pattern, 0, mConfig, phoneType);

                        // CallListener keeps the access and original numbers for the call that
                        // follows.
                        CallListener.getInstance().setAccessNumber(accessNum);
                        CallListener.getInstance().setDialedNumber(dialedNumber);
                        MmxLog.d("Caller: callViaMMX: pattern " + pattern);
                        MmxLog.d("Caller: callViaMMX: destNum " + destNum);

                        MmxLog.d("Caller: callViaMMX: ruleSetOpt " + ruleSetOpt);
                        MmxLog.d("Caller: callViaMMX: convertedNum " + convertedNum);
                        mConfig = null;

                        if (complexHangUp())
                        {
                            setResultDataReceived(null);
                        }
                        abortBroadcastReceived();

                        // Waits 100 ms after cancelling the original call before starting the new
                        // one; an interrupt just ends the wait.
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {} 
                        
                        // '#' is percent-encoded because in a tel: URI it would start a fragment.
                        // Example: access "*55#" gives "*55%23" followed by the paused
                        // destination. A result still ending in %23 gets %2A, an encoded '*',
                        // appended.
                        final String number = accessNum.replaceAll("#", "%23") + callable.addPauses(destNum, phoneType);
                        String ctNumber;
                        if (number.endsWith("%23"))
                            ctNumber = number + "%2A";
                        else 
                            ctNumber = number;
                        MmxLog.d("Caller: callViaMMX: CT number ["+ctNumber+"]");
                        // A temporary contact for the call-through number makes the in-call screen
                        // show the app name.
                        setDummyContact(ctNumber);
                        String contactName = PhoneContactUtils.getContactNameFromNumber(context, dialedNumber);
                        if (contactName == null)
                        {
                            contactName = dialedNumber;
                        }
                        // Falls back to the raw number when no contact matches.
                        BackgroundToast.showText(ApplicationContext.get(), "Calling "+contactName+" via "+mDummyContactName, 1);
                        Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ctNumber));
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mIntent);
                        // Logs the number the user dialed, not the access number.
                        addDialedNumberToLog(dialedNumber, context);
                    }
                }
                else
                {
                    // The dial already starts with the access number, so no new call is placed;
                    // only a dial longer than the access number is recorded in CallListener.
                    MmxLog.d("Caller: callViaMMX: caught access call or mode != MODE_ALLOW_CALL");
                    if (!dialedNumber.equals(accessNum) 
                            && !dialedNumber.equals("+"+accessNum))
                    {
                        mConfig = null;
                        CallListener.getInstance().setDialedNumber(dialedNumber);
                        MmxLog.d("Caller: callViaMMX: dialedNumber " + dialedNumber);
                    }
                }
                break;

            case DiversionModeConst.DIVERSION_MODE_VOIP_WIFI:
            case DiversionModeConst.DIVERSION_MODE_VOIP_ANY:
                // The original call is cancelled only if Receiver.call reports that it started the
                // VoIP call; otherwise it goes out normally.
                if (Receiver.call(context, convertedNum))
                {
                    setResultDataReceived(null);
                }
                break;

            case DiversionModeConst.DIVERSION_MODE_HTTP_CB:
            case DiversionModeConst.DIVERSION_MODE_HTTP_CT:
                // HTTP modes need a converted number; without one, the original call proceeds.
                if (!convertedNum.equals(""))
                {
                    if (complexHangUp())
                    {
                        setResultDataReceived(null);
                    }
                    abortBroadcastReceived();
                    
                    try 
                    {
                        // received doubles as showProgressBar, so the progress screen shows when
                        // this runs from a broadcast.
                        httpCtCb(dialedNumber, convertedNum, callDiversionMode, received); 
                    }
                    catch (IllegalStateException ise) 
                    {
                        ise.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }
	}

    /**
     * Creates a temporary contact named mDummyContactName for number and registers a listener that
     * deletes it. The first state change of any kind marks the call as started. A later IDLE
     * deletes the contact and clears the flag; for example, OFFHOOK then IDLE deletes it once.
     */
    public static void setDummyContact(String number)
    {
        final Context context = ApplicationContext.get();
        if (mDummyContactPicture == -1)
        {
            mDummyContactPicture = R.drawable.dummy_contact_pic;
        }
        if (mDummyContactName == null)
        {
            mDummyContactName = context.getString(R.string.app_name);
        }
        final DummyContactCreator mDummyContactCreator = new DummyContactCreator(
                context,
                mDummyContactName,
                number,
                mDummyContactPicture);
        mDummyContactCreator.create();
        
        CallListener.getInstance().setInCallNotificationManager(new InCallNotificationManager() {
            private boolean mCallStarted = false;

            @Override
            public void onCallStateChanged(int newState)
            {
                if ((newState == TelephonyManager.CALL_STATE_IDLE) && mCallStarted)
                {
                    mDummyContactCreator.delete();
                    mCallStarted = false;
                }
                else
                {
                    mCallStarted = true;
                }
            }}
        );
    }
	
	/**
	 * Returns true in every case, so each caller clears the result data before aborting.
	 */
	private boolean complexHangUp()
	{
	    boolean res = true;
	    
	    return res;
	}
	
	/**
	 * Static, so it also serves callers outside a broadcast. Logs and records the dialed number
	 * and optionally opens ProgressBar. It then cancels any pending HTTP action on the backend
	 * before asking it to start this one.
	 */
	public static void httpCtCb(String dialedNumber,
	        final String convertedNum,
	        final int callDiversionMode,
	        boolean showProgressBar)
	{
    	final Context context = ApplicationContext.get();

		addDialedNumberToLog(dialedNumber, context);
		
		CallListener.getInstance().setDialedNumber(dialedNumber);
		
		if (callable == null)
		    throw new IllegalStateException("callable not initialized");
		if (showProgressBar)
		{
	        MmxLog.d("Caller: callViaMMX: show progress bar");
            Intent lIntent = new Intent(context, ProgressBar.class);
            lIntent.putExtra("EXTRA_DEST_NUMBER", dialedNumber);
            lIntent.putExtra("EXTRA_CONVERTED_NUMBER", convertedNum);
            
            // ProgressBar gets dialog type 0 for HTTP_CT and 1 for every other mode.
            if (DiversionModeConst.DIVERSION_MODE_HTTP_CT == callDiversionMode)
                lIntent.putExtra("EXTRA_DIALOG_TYPE", 0);
            else
                lIntent.putExtra("EXTRA_DIALOG_TYPE", 1);

            lIntent.setFlags(FLAG_ACTIVITY_NEW);

            ProgressBar.setMode(ProgressBar.MODE_STRAIGHT);
            context.startActivity(lIntent);
		}
        callable.cancelHTTPAction();
        callable.httpCall(context, convertedNum, dialedNumber, callDiversionMode);
	}
	
	/**
	 * Writes an outgoing call-log row dated now with zero duration, only when the backend's
	 * updataDeviceLog allows it.
	 */
	private static void addDialedNumberToLog(String dialedNumber, Context context)
	{
	    MmxLog.d("Caller: addDialedNumberToLog: " + dialedNumber);
	    
	    if (callable.updataDeviceLog())
	    {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, dialedNumber);
            values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            values.put(CallLog.Calls.DATE, System.currentTimeMillis());
            values.put(CallLog.Calls.DURATION, 0);
            context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	    }
	}
	
	
	public static void setMode(DivertMode dMode)
	{
		mode = dMode;
	}

	public static DivertMode getMode()
	{
		return mode;
	}

	/**
	 * VoIP counts as available only for auto-connect status 1 or 2, with Receiver reporting
	 * registration and a data connection; every other status gives false.
	 */
	private static boolean isVoipAvailable()
	{
		boolean res = false;
		int voipStatus = ConfigInterface.getInstance().getVOIPAutoConnectEn();
		switch (voipStatus)
		{

		case 1:
		case 2:
			if (Receiver.isRegisteredFinal(ApplicationContext.get()))
			{
				if (Receiver.isDataConnection())
				{
					res = true;

				}

			}
		}
		
		MmxLog.d("Caller: isVoipAvailable = "+res);
		return res;

	}
	
	/**
	 * Compares the dialed number with each white-list row, strips both sides, matches them with
	 * Utils.last7digitComp and stops at the first match. A null cursor, an empty list or any
	 * exception gives false; the cursor and adapter are closed in every case.
	 */
	private boolean checkIfnumberInWhiteList(String dialedNumber) {
		boolean match = false;
		MMXDbAdapter mDBadapter = new MMXDbAdapter();
		try {
			mDBadapter.open();

			Cursor c;
			c = mDBadapter.fetchAllRows("whiteList");
			// columns[2] is number column in database. Let change it to app. logic 
			
			if (c != null) {
				try {
					int columnNumberIndex = c.getColumnIndex(c
							.getColumnNames()[2]);
					int numOfRows = c.getCount();
					// Exit loop if number is found
					if (numOfRows > 0) {
						// Moves to the first row before reading, because the do-while reads the
						// current row before advancing.
						if (c.isBeforeFirst()) {
							c.moveToFirst();
						}

						/**** stripNumber numbers for check ****/
						dialedNumber = Utils.stripNumber(dialedNumber);
						do {
							String stripedNumberFromWlist = c
									.getString(columnNumberIndex);
							// dialed number
							if (stripedNumberFromWlist != null) {
								stripedNumberFromWlist = Utils
										.stripNumber(stripedNumberFromWlist);
								match = Utils.last7digitComp(dialedNumber,
										stripedNumberFromWlist);
								if (match) {
									break;
								}
							}

						} while (c.moveToNext());
					}

				} finally {
					if (c != null) {
						c.deactivate();
						c.close();
					}
				}

			}
		} catch (Exception e) {
			// Not Match
			match = false;
		} finally {
			mDBadapter.close();
		}

		return match;
	}

	/**
	 * Read by the next setDummyContact call; null restores the app-name default.
	 */
	public static void setDummyContactName(String name)
    {
        mDummyContactName = name;
    }
    
    /**
     * -1 restores the default picture on the next setDummyContact call.
     */
    public static void setDummyContactPicture(int picture)
    {
        mDummyContactPicture = picture;
    }
    
    /**
     * Cancels the backend's pending HTTP action, if a callable is installed.
     */
    protected static void cancelCBTimer()
    {
        if (callable != null)
            callable.cancelHTTPAction();
    }
}
