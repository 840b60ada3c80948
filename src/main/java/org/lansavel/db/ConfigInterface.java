/*
 * Resolves call-diversion settings for the dialler from the parsed configuration held by one
 * ConfigXml, and exposes its general-section values through plain getters and setters.
 * ConfigInterface is a lazily built singleton whose constructor opens the configuration database
 * before any lookup runs. Most lookups walk a fixed cascade: the global settings first, then the
 * given location code, then the HL_CODE or OHL_CODE entry (chosen by comparing the code with the
 * general home location code), then DEF_CODE, and last the global default entry. The resolved
 * diversion mode, access number, pattern and rule sets are then combined by testForInterception
 * and testPrefix to rewrite a dialled number, or to return an empty string when no rule catches
 * it.
 */
package org.lansavel.db;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Vector;

import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;

public class ConfigInterface
{
	/** To hold onto ConfigInterface class */
	private static ConfigInterface instance = null;
   
	/// This is handle to the config xml file
	private ConfigXml		        configXML;    

	//Mode fields
	public static final int VOIP_OVER_WIFI_OR_3G	= 0;
	public static final int VOIP_OVER_WIFI_ONLY		= 1;
	public static final int VOIP_OVER_3G_ONLY 		= 2;
	public static final int VOIP_NEVER 				= 3;
	
	public static final int VOIP_WHENEVER_POSSIBLE = 1;
	public static final int VOIP_BATTERY_LEVEL 	   = 2;
	
	/**
	 * Shared-preferences file and key read by getGeneralDiversionMode(String); a stored value of
	 * zero or more overrides every configured mode, and the default of -1 means no override.
	 */
	public final static String TABLE_STATE 						= "state";
    public final static String COLUMN_STATE_DIVERSION_MODE 		= "column_state_diversion_mode";
	
	/** Creates the single instance of ConfigInterface */
	private ConfigInterface(Context context)
	{
		// The configuration handle must exist before initConfig, because opening the database goes
		// through it.
		configXML = new ConfigXml(true, context);
		
		// Opening the database here means every caller of getInstance gets an instance whose
		// lookups already have data behind them.
		initConfig();

		MmxLog.d("ConfigInterface: ConfigInterface");
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each build an instance and open the
	 * database twice; the application context comes from ApplicationContext.get(), so that must be
	 * ready before the first call.
	 */
	public static synchronized ConfigInterface getInstance() 
	{
		if (instance == null)
			instance = new ConfigInterface(ApplicationContext.get());
		return instance;
	}
	
	/** 
	 * Initializes the db objects 
	 *  - Opens the DB
	 */
	public int initConfig()
	{
		// The int result of openDB is passed back unchanged, so callers that re-run this after
		// construction get the same status the constructor discarded.
		return configXML.openDB(true);
	}
	
	public void refreshConfigFromDB()
	{
		// Replaces the XML-sourced values with database values; getters called afterwards see the
		// new data because they all read configXML at call time and cache nothing here.
		configXML.overrideXMLDataWithDBData();
	}
	
	/**
	 * Returns an empty string without reading any configuration; the same holds for
	 * getPINLockedCode.
	 */
	public String getLockedCode()
	{
		return "";
	}
	
	public String getPINLockedCode()
	{
		return "";
	}
	
	/**
	 * @return general diversion mode as in xml file.
	 */
	public int getGeneralDiversionMode()
	{
		GeneralElements	tmpGen;
		
		tmpGen = configXML.getGeneral();
		// Reads only the general section and ignores location overrides and the shared-preferences
		// override; use the String overload for the effective mode.
		return tmpGen.getDiversionMode();
	}
	
	/**
	 * Computes the effective diversion mode for a location in three stages: a shared-preferences
	 * override, then a location override (falling back to the general mode), then validation that
	 * callback or callthrough modes actually have an access number. For example, a location whose
	 * override is DIVERSION_MODE_NA and a general mode of DIVERSION_MODE_CALLBACK returns CALLBACK
	 * only if determineActiveMode finds a callback access number somewhere in the cascade,
	 * otherwise DIVERSION_MODE_DISABLED.
	 */
	public int getGeneralDiversionMode(String currentLocationCode)
	{
		int overwrittenDivMode;
		int inHomeLocationMode;
		
        // Mode 0 (private) and default -1; any value written under this key short-circuits all
        // configuration below.
        overwrittenDivMode = ApplicationContext.get().getSharedPreferences(TABLE_STATE, 0).getInt(
        		COLUMN_STATE_DIVERSION_MODE, -1);
        
        if (overwrittenDivMode > -1)
        	return overwrittenDivMode;

		LocationElm tmpLocation;
		int divertModeOverRide;
		// Fallback chain for the location: the exact code, then HL_CODE or OHL_CODE by home
		// comparison, then DEF_CODE; unlike getLocationByCode(String, boolean), DEF_CODE is also
		// tried after an HL_CODE miss.
		tmpLocation = configXML.getLocationByCode(currentLocationCode);
		if(null == tmpLocation)
		{
		    if(isInHomeLocation(currentLocationCode))
		    {
		        tmpLocation = configXML.getLocationByCode(Consts.HL_CODE);
		    }
		    else
		    {
		        tmpLocation = configXML.getLocationByCode(Consts.OHL_CODE);
		    }
		    if( null == tmpLocation )
		    {
		        tmpLocation = configXML.getLocationByCode(Consts.DEF_CODE);
		    }
		}
		// With no location entry at all, the mode is treated as DIVERSION_MODE_NA so the general
		// section decides.
		if (null != tmpLocation)
		{
			divertModeOverRide = tmpLocation.getDivertModeOverride();
		}
		else
		{
			divertModeOverRide = DiversionModeConst.DIVERSION_MODE_NA; // inherit from the general section
		}
		// Both an explicit NA override and a missing location fall back to the general diversion
		// mode.
		if((divertModeOverRide == DiversionModeConst.DIVERSION_MODE_NA) ||(tmpLocation == null))
		{
			GeneralElements tmpGen = configXML.getGeneral();
			divertModeOverRide = tmpGen.getDiversionMode();
		}
		// Callback and callthrough results depend on an access number existing; dial-around, VoIP,
		// HTTP and disabled modes are returned as they are, and any unlisted value becomes
		// DIVERSION_MODE_DISABLED.
		switch(divertModeOverRide)
		{
			// Automatic mode picks the in-home or out-of-home mode from the general location
			// modes, using the same home comparison as the fallback chain above.
			case DiversionModeConst.DIVERSION_MODE_AUTO: // automatic: depends on home / out of home location
				if (isInHomeLocation(currentLocationCode))
					inHomeLocationMode = getInHomeLocationMode();
				else
					inHomeLocationMode = getOutOfHomeLocationMode();
			
				// Inside automatic mode only callback, callthrough and the two HTTP modes survive;
				// dial-around or VoIP configured as a home/out-of-home mode fall to the default
				// and yield DIVERSION_MODE_DISABLED.
				switch (inHomeLocationMode)
				{
					case DiversionModeConst.DIVERSION_MODE_CALLBACK:
						overwrittenDivMode = determineActiveMode(currentLocationCode, DiversionModeConst.DIVERSION_MODE_CALLBACK);
					break;
					
					case DiversionModeConst.DIVERSION_MODE_CALLTHROUGH:
						overwrittenDivMode = determineActiveMode(currentLocationCode, DiversionModeConst.DIVERSION_MODE_CALLTHROUGH);
					break;
					
					case DiversionModeConst.DIVERSION_MODE_HTTP_CB:
						overwrittenDivMode = DiversionModeConst.DIVERSION_MODE_HTTP_CB;
					break;
					
					case DiversionModeConst.DIVERSION_MODE_HTTP_CT:
						overwrittenDivMode = DiversionModeConst.DIVERSION_MODE_HTTP_CT;
					break;
					
					default:
						MmxLog.d("ConfigInterface: getGeneralDiversionMode: " + "DiversionModeConst.DIVERSION_MODE_DISABLED");
						overwrittenDivMode = DiversionModeConst.DIVERSION_MODE_DISABLED;
						break;
				}
				break;
			case DiversionModeConst.DIVERSION_MODE_CALLBACK:
				overwrittenDivMode = determineActiveMode(currentLocationCode, DiversionModeConst.DIVERSION_MODE_CALLBACK);
				break;
				
			case DiversionModeConst.DIVERSION_MODE_CALLTHROUGH:
				overwrittenDivMode = determineActiveMode(currentLocationCode, DiversionModeConst.DIVERSION_MODE_CALLTHROUGH);
				break;
				
			case DiversionModeConst.DIVERSION_MODE_DIALAROUND:
				overwrittenDivMode = DiversionModeConst.DIVERSION_MODE_DIALAROUND;
				break;
			case DiversionModeConst.DIVERSION_MODE_VOIP_WIFI:
				overwrittenDivMode = DiversionModeConst.DIVERSION_MODE_VOIP_WIFI;
				break;
			case DiversionModeConst.DIVERSION_MODE_DISABLED:
				overwrittenDivMode = DiversionModeConst.DIVERSION_MODE_DISABLED;
				break;
			case DiversionModeConst.DIVERSION_MODE_HTTP_CB:
				overwrittenDivMode = DiversionModeConst.DIVERSION_MODE_HTTP_CB;
				break;
			case DiversionModeConst.DIVERSION_MODE_HTTP_CT:
				overwrittenDivMode = DiversionModeConst.DIVERSION_MODE_HTTP_CT;
				break;
			case DiversionModeConst.DIVERSION_MODE_VOIP_ANY:
				overwrittenDivMode = DiversionModeConst.DIVERSION_MODE_VOIP_ANY;
				break;
				
			default:
				MmxLog.d("ConfigInterface: getGeneralDiversionMode2: " + "DiversionModeConst.DIVERSION_MODE_DISABLED");
				overwrittenDivMode = DiversionModeConst.DIVERSION_MODE_DISABLED;
				break;
		}
		return overwrittenDivMode;
	}
	
	/**
	 * True only when the given code equals the general section's home location code exactly, using
	 * String.equals, so a differing case or surrounding spaces count as out of home.
	 */
	private boolean isInHomeLocation(String currentLocationCode)
	{
		String	tmpStr;
		
		tmpStr = getLocation();
		if(tmpStr.equals(currentLocationCode))
			return true;
		else
			return false;
	}
	
	
	/**
	 * Returns mode if any access number for it can be found, otherwise DIVERSION_MODE_DISABLED; it
	 * follows the same cascade as getAccessNumberByRules but answers only whether a number exists.
	 */
	private int determineActiveMode(String locationCode, int mode)
	{
		String	accessNumber;
		
		//test default access number as in global save method
		accessNumber = getGlobalAccessNumber(mode, configXML.getGeneral().getCTnumberOption());
		// The global step uses the general callthrough number option as the index even when mode
		// is callback, so a callback number stored under a different index is not found here and
		// must come from a later step.
		if (accessNumber.equals("") == false)
        	return mode;

        //test default access number as in location save method
		accessNumber = getAccessNumberByLocationCode(mode, locationCode);
		// Each later step runs only while every earlier one produced an empty string.
		if (accessNumber.equals("") == false)
        	return mode;
		
		//test default access number home/out of home
        if(isInHomeLocation(locationCode))
			accessNumber = getAccessNumberByLocationCode(mode, Consts.HL_CODE);
		else
			accessNumber = getAccessNumberByLocationCode(mode, Consts.OHL_CODE);
		if (accessNumber.equals("") == false)
        	return mode;
		
		//test default location access number
        accessNumber = getAccessNumberByLocationCode(mode, Consts.DEF_CODE);
        if (accessNumber.equals("") == false)
    		return mode;

        //test default global access number
		Vector<NodeStr>	tmpList;			
		tmpList = configXML.getGlobalSettings().getGlobalAccessNumbersList(mode);
		// accessNumber is empty on entry to this loop, so only an entry flagged as default with a
		// non-empty value makes it return mode; non-default entries leave it empty.
		for(int loop = 0; loop < tmpList.size(); loop++)
		{
			NodeStr	tmpNodeStr = tmpList.elementAt(loop);
			
			if(tmpNodeStr.getDefault())
			{
				accessNumber = tmpNodeStr.getValue();
			}
			if (accessNumber.equals("") == false)
	        	return mode;
		}
    	//all cases are false: diversion disabled
		return DiversionModeConst.DIVERSION_MODE_DISABLED;
	}
	
	
	/**
	 * Reads the in-home mode from the general section's location modes; only automatic diversion
	 * consults it.
	 */
	private int getInHomeLocationMode()
	{
		GeneralElements	tmpGen = configXML.getGeneral();

		AutoDiversionMode autoMode = tmpGen.getLocationModes();
		return autoMode.getInHomeLocationMode();
	}
	
	
	/**
	 * Out-of-home counterpart of getInHomeLocationMode, also used only by automatic diversion.
	 */
	private int getOutOfHomeLocationMode()
	{
		GeneralElements	tmpGen = configXML.getGeneral();

		AutoDiversionMode autoMode = tmpGen.getLocationModes();
		return autoMode.getOutOfHomeLocation();
	}
	
	
	/**
	 * With an empty destination number no prefix matching happens, so the result is the value of
	 * the last entry whose index equals option and whose value is non-empty.
	 */
	public String getGlobalAccessNumber(int mode, int option)
	{
		return getGlobalAccessNumber(mode, option, "");
	}

	
	/**
	 * Scans the global access numbers for mode, keeping entries whose index equals option. For
	 * example, with destNum "4412" and a matching entry whose prefix is "44" and value "123", the
	 * method returns "123" at once. When the prefix does not match, it returns early only if the
	 * entry's own value equals destNum, and then returns the value kept so far rather than
	 * re-reading it.
	 */
	private String getGlobalAccessNumber(int mode, int option, String destNum)
	{
		String accessNumber = "";

		GlobalSettings	globalSettings = configXML.getGlobalSettings();
		Vector<NodeStr> accNumList;
		
		accNumList = globalSettings.getGlobalAccessNumbersList(mode);
		for(int i = 0; i < accNumList.size(); i++)
		{
			NodeStr	accessNum = accNumList.elementAt(i);
			// Several entries can share an index; a later non-empty value overwrites an earlier
			// one unless a prefix match returned first.
			if(accessNum.getIndex() == option)
			{
				if(accessNum.getValue().equals("") == false)
				{
					accessNumber = accessNum.getValue();
				}
				// Prefix rules apply only when a destination number is given and the entry carries
				// a non-empty prefix; otherwise the entry just contributes its value.
				if(destNum.length() > 0)
				{
					String prfx = accessNum.getPrfx();
					if(prfx.length() > 0)
					{
						if(true == destNum.startsWith(prfx))
						{
							if(accessNum.getValue().equals("") == false)
							{
								accessNumber = accessNum.getValue();
								return accessNumber;
							}
						}
						else
						{
							if((accessNum.getValue().equals("") == false) && (accessNum.getValue().equals(destNum) == true))
							{
								return accessNumber;
							}
						}
					}
				}
			}
		}
		// Empty string when no entry with this index had a non-empty value, which makes the
		// callers move on to the location steps.
		return accessNumber;
	}
	
	
	/**
	 * Only callback and callthrough have per-location access numbers; every other mode, or an
	 * unknown location code, yields an empty string.
	 */
	private String getAccessNumberByLocationCode(int mode, String locationCode)
	{

		LocationElm	tmpLocation = configXML.getLocationByCode(locationCode);
		if (null != tmpLocation)
		{
			switch(mode)
			{
				case DiversionModeConst.DIVERSION_MODE_CALLBACK:
						return tmpLocation.getLocationCBAccessNum();
					
				case DiversionModeConst.DIVERSION_MODE_CALLTHROUGH:
						return tmpLocation.getLocationCTAccessNum();
					
				default:
					break;
			}
		}
		
        return ""; //no access number found
	}
	/**
	 * Delegates with an empty destination number, so global prefix rules are skipped (see
	 * getGlobalAccessNumber).
	 */
	public String getAccessNumber(int mode, String locationCode, int option)
	{
		return getAccessNumber(mode, locationCode, option, "");
	}
	
	
	/**
	 * Lookup flow: 
	 * 					| Global                     |
	 * 					| Location                   |
	 * 					| Home/Out of home           |
	 * 					| Default location           |
	 * 					| Default global		     |
	 * @param mode
	 * @param locationCode
	 * @return default access number .
	 */
	public String getAccessNumber(int mode, String locationCode, int option, String destNum)
	{
		// Adds nothing beyond getAccessNumberByRules; the cascade in the Javadoc is implemented
		// there.
		String	accessNum = getAccessNumberByRules(mode, locationCode, option, destNum);
		
		return accessNum;

	}
	
	
	/**
	 * Each step runs only if all previous ones returned an empty string. For example, with no
	 * global entry for option, no location entry and an out-of-home code, the order is: global by
	 * option, the location itself, OHL_CODE, DEF_CODE, then the first global entry flagged as
	 * default that has a non-empty value.
	 */
	public String getAccessNumberByRules(int mode, String locationCode, int option, String destNum)
	{
	    String	accessNumber = getGlobalAccessNumber(mode, option, destNum);
		
        if (accessNumber.equals(""))
        {
        	accessNumber = getAccessNumberByLocationCode(mode, locationCode);
        	if (accessNumber.equals(""))
	        {
        		if(isInHomeLocation(locationCode))
        			accessNumber = getAccessNumberByLocationCode(mode,Consts.HL_CODE);
        		else
        			accessNumber = getAccessNumberByLocationCode(mode,Consts.OHL_CODE);
        		if(accessNumber.equals(""))
        		{
        			accessNumber = getAccessNumberByLocationCode(mode,Consts.DEF_CODE);
        			// An empty result here means no level of the configuration defines a number
        			// for this mode.
        			if(accessNumber.equals(""))
        				accessNumber = getDefaultAccessNumber(mode);	
	        	}
	        }
        }
		return accessNumber;
	}
	
	
	/**
	 * Returns the first default-flagged global entry with a non-empty value; a default entry with
	 * an empty value is skipped and the scan goes on.
	 */
	private String getDefaultAccessNumber(int mode)
	{
		GlobalSettings	tmpGlobal = configXML.getGlobalSettings();
		Vector<NodeStr> glbAccessNumList = tmpGlobal.getGlobalAccessNumbersList(mode);
		for(int i = 0; i < glbAccessNumList.size(); i++)
		{
			NodeStr	tmpNodeStr = glbAccessNumList.elementAt(i);
			if(tmpNodeStr.getDefault())
				if(tmpNodeStr.getValue().equals("") == false)
					return tmpNodeStr.getValue();
		}
		return "";	
	}
	
	/**
	 * Chooses a list of rule-set IDs and tries them in order on the dialled number, returning the
	 * first rewrite. When no rule catches, a menu call gets the number back unchanged, while any
	 * other call gets the last testPrefix result, which is empty once at least one ID was tried.
	 * For example, IDs {5, -1} with rule 5 not catching return "" for a normal call.
	 */
	public String testForInterception(String dialedNumber, String locationCode, int mode, 
												int optionIndex, boolean isCallFromMenu)
	{
		String                    countryCodePrfx=""; 	
		LocationElm               tmpLocation;
		int                       aLocationCodeInt = 0;
		int 					  globalRuleSetID[];
	    String                    origNum = dialedNumber;
        int eachRuleSetID = 0;
		
        // round one: test global rule set (could be a default rule set)
		GlobalSettings	tmpGlb = configXML.getGlobalSettings();
		// A null, empty or -1-led global list counts as no global rule set, and the location's
		// rule sets are used instead.
		globalRuleSetID = tmpGlb.getGlobalRuleSet(optionIndex);
		if ((globalRuleSetID == null) || (globalRuleSetID.length == 0) ||
			(globalRuleSetID[0] == -1))
		{
  		    //round two: test location rule set 
			tmpLocation = getLocationByCode(locationCode);
			// The location lookup includes the HL_CODE, OHL_CODE and DEF_CODE fallbacks; if even
			// those are missing nothing is intercepted.
			if(null == tmpLocation)
			{
				return "";
			}
		    globalRuleSetID = tmpLocation.getRuleSet();
		    // Only a null location list falls through to the general default rule set; an empty
		    // but non-null list reaches the loop and ends it at once, returning the number
		    // unchanged.
		    if (globalRuleSetID == null)
		    {
		        //round three: test the default rule set defined in the general section
				GeneralElements	tmpGen = configXML.getGeneral();
				globalRuleSetID = tmpGlb.getGlobalRuleSet(tmpGen.getDefaultRuleSetID());
				if (globalRuleSetID == null)
				    return ""; // no rule set, nothing to do here
		    }
		}
		
		// A non-numeric code leaves aLocationCodeInt at 0, which is still passed on below whenever
		// the code is not blank.
		try {
			aLocationCodeInt = Integer.parseInt(locationCode);
		}
		catch (Exception e) {}
		// The country prefix stays empty for a null or blank code, and an empty prefix disables
		// the local-call check in testPrefix.
		if( null != locationCode && locationCode.trim().length() > 0 )
		{
			countryCodePrfx = GeneralVerifications.getLocationCodePrfx(aLocationCodeInt);
		}
        
        // go over all ruleSet found until finding the first one that intercept
		// the call 
		do
		{
            // The list ends at its last element or at the first -1, whichever comes first.
            if ((eachRuleSetID >= globalRuleSetID.length) ||
                	(globalRuleSetID[eachRuleSetID] == -1))
            {
                // By this point dialedNumber holds the last testPrefix result, or the original
                // number if no ID was tried, so for non-menu calls that value is what is returned.
                if (!isCallFromMenu)
                    origNum = dialedNumber;
               	break;
            }
			// Every rule set is tried on the original number, not on the output of an earlier rule
			// set.
			dialedNumber = testPrefix(globalRuleSetID[eachRuleSetID],
													origNum, mode, 
													isCallFromMenu,
													countryCodePrfx,
													locationCode);
			// The first rule set giving a non-empty result wins and later IDs are never tried.
			if ((dialedNumber != null) && (dialedNumber.length() > 0))
			{
               	origNum = dialedNumber;
			   	break;
			}
  		    eachRuleSetID++;
  		} while (true);
		
        return origNum;
    }
	
	/**
	 * Uses the full fallback chain, so it returns null only when the code, the HL_CODE or OHL_CODE
	 * entry and, for out-of-home codes, DEF_CODE are all missing.
	 */
	public LocationElm getLocationByCode(String locationCode)
	{
		return getLocationByCode(locationCode, true);
	}
	
	public LocationElm getLocationByCode(String locationCode, boolean useAll)
	{
		LocationElm	tmpLocation = configXML.getLocationByCode(locationCode);
		// With useAll false only the exact code is looked up and null is returned on a miss.
		if(null == tmpLocation && useAll)
		{
		    // A home code that misses falls back to HL_CODE only; DEF_CODE is tried only after an
		    // OHL_CODE miss.
		    if(isInHomeLocation(locationCode))
		        tmpLocation = configXML.getLocationByCode(Consts.HL_CODE);
		    else
		    {
		        tmpLocation = configXML.getLocationByCode(Consts.OHL_CODE);
		        if( null == tmpLocation )
		        {
		            tmpLocation = configXML.getLocationByCode(Consts.DEF_CODE);
		        }
		    }
		}
		return tmpLocation;
	}
	
	public Vector<NodeStr> getGlobalSupportList()
	{
		return configXML.getGlobalSettings().getGlobalSupportList();		
	}
	
	//request for support
	public String getSupportNumber(String locationCode, int mode)
	{
		NodeStr         supportNum;
		GlobalSettings  globalPtr;
		LocationElm     tmpLocation;
		Vector<NodeStr> supportList;		

		//test for global default support number
		globalPtr = configXML.getGlobalSettings();		
		// The first global support entry flagged as default wins outright, even if its value is
		// empty, and the location is then never consulted.
		supportList = globalPtr.getGlobalSupportList();
		for(int i = 0; i < supportList.size(); i++)
		{
			supportNum = supportList.elementAt(i);
			if(supportNum.getDefault())
				return supportNum.getValue();							
		}

		tmpLocation = getLocationByCode(locationCode);
		//test default global default support number
		if( null != tmpLocation )
		{
			// Methods 1, 2 and 3 pick the support number as labelled below; any other value, or a
			// missing location, gives an empty string.
			switch(tmpLocation.getSupportNumberMethod())
			{
				case 1: // access number based on diversion type
					// Any mode other than callback, including dial-around and VoIP, returns the
					// location's callthrough access number.
					if(mode == DiversionModeConst.DIVERSION_MODE_CALLBACK)
						return tmpLocation.getLocationCBAccessNum();
					else
						return tmpLocation.getLocationCTAccessNum();
						
				case 2: // support number defined separately for the location
						return tmpLocation.getLocationSupportNum();

				case 3: // default general support number
							return configXML.getGeneral().getDefaultSupportNumber();

			}
		}
		return "";
	}
	
	
	/**
	 * Returns the rewritten number if this rule set catches it, or an empty string if the rule set
	 * is unknown, excludes the number, or has no matching catch prefix.
	 */
	private String testPrefix(int ruleSetID, String number, int mode,
									boolean isCallFromMenu, 
									String countryCodePrfx, String locationCode)
	{
		Rule						tmpRuleSet;
	
		tmpRuleSet = configXML.getRuleSetByID(ruleSetID);
		if(null == tmpRuleSet)
		{
			return "";
		}
		// Calls placed from the menu skip the length limits and no-catch prefixes, so only catch
		// prefixes decide.
		if (isCallFromMenu == false)
		{
// noCatch prefixes

			if (((number.length() < tmpRuleSet.getMinLen()) && (tmpRuleSet.getMinLen() > 0)) || 
			    ((number.length() > tmpRuleSet.getMaxLen()) && (tmpRuleSet.getMaxLen() > 0)))
				return "";
			
			Vector<NoCatchPrefixElm> noCatchList = tmpRuleSet.getNoCatchPrefixes();
			for(int i = 0; i < noCatchList.size(); i++)
			{
				NoCatchPrefixElm tmpNoCatch = noCatchList.elementAt(i);
				/// check the regular noCatch
				if (number.startsWith(tmpNoCatch.getNoCatchPrefix())) 
				{
					return "";
				}
				else
				/// check the special case or replace with
				{
					// No-catch entries containing "CA" or "CB" are also matched through
					// GeneralVerifications.testSpecialCatchRule, and any non-empty result excludes
					// the number.
					if ((tmpNoCatch.getNoCatchPrefix().indexOf("CA") != -1) ||
						(tmpNoCatch.getNoCatchPrefix().indexOf("CB") != -1) )
					{
						String[] tmp = new String[1];
						String specificPrfx = GeneralVerifications.testSpecialCatchRule(tmpNoCatch.getNoCatchPrefix(), 
																			number, tmp);
						if (specificPrfx.length() > 0) return ""; // it is in the noCatchList
					}
				}
			}

		}
// catch prefixes
		Vector<CatchPrefixElm> catchList = tmpRuleSet.getCatchPrefixes();
		boolean specialCatchTest = false;
		for(int i = 0; i < catchList.size(); i++)
		{
			CatchPrefixElm tmpCatch = catchList.elementAt(i);
			// For a special "CA"/"CB" catch entry that matches, a new CatchPrefixElm is built from
			// the prefix actually caught and the replacement converted by convertReplaceWith, and
			// that element is what applyRules receives.
			if (tmpCatch.getCatchPrefix().indexOf("CA") != -1 ||
				tmpCatch.getCatchPrefix().indexOf("CB") != -1)
			{
				String[] caughtPrfx = new String[1];
				String specificPrfx = GeneralVerifications.testSpecialCatchRule(tmpCatch.getCatchPrefix(), 
																	number, caughtPrfx);
				if (specificPrfx.length() > 0)
				{
					String convertedReplaceWith = convertReplaceWith(specificPrfx, tmpCatch.getReplaceWith());
					specialCatchTest = true;
					tmpCatch = new CatchPrefixElm(caughtPrfx[0], convertedReplaceWith, tmpCatch.getAppend());
				} 
					
			} 
			// Catch entries are tried in list order and the first match returns; "REST" matches
			// any number, so entries after it are never reached.
			if ((number.startsWith(tmpCatch.getCatchPrefix())) || 
				(tmpCatch.getCatchPrefix().equals("REST")) ||
				(specialCatchTest == true))
			{
				boolean aDivert;
				
				// local calls are not diverted unless configured for this location
			    boolean isInHome = isInHomeLocation(locationCode);
			    // Home or out-of-home is decided by comparing this location code with the home
			    // location code.
			    if(isInHome)
			        aDivert = isDivertLocalCallsHome();				
			    else
			        aDivert = isDivertLocalCallsOutOfHome();				

			    if(!aDivert)
			    {
	                String prefixStr = tmpCatch.getCatchPrefix();
	                // When local calls are not diverted, an international-format number whose
	                // country digits equal the location prefix is left alone. For example, with
	                // prefix "33" the number "0033123" strips "00", starts with "33" and returns
	                // "". Catch prefixes as long as the number, or an empty country prefix, skip
	                // this check.
	                if((prefixStr.length() < number.length()) && countryCodePrfx.length() > 0 )
	                {
	                    if(number.startsWith("+"))
                        {
                            if(number.substring(1).startsWith(countryCodePrfx) == true)
                            {
                                return "";
                            }
                        }
                        else if(number.startsWith("00"))
                        {
                            if(number.substring(2).startsWith(countryCodePrfx) == true)
                            {
                                return "";
                            }
                        }
                        else if(number.startsWith("011"))
                        {
                            if(number.substring(3).startsWith(countryCodePrfx) == true)
                            {
                                return "";
                            }
                        }

	                }
			    }
				// applyRules receives the effective catch element, which is the rebuilt one when a
				// special rule matched.
				return applyRules(tmpCatch, number, mode);
			}
		}
		return "";
	}

   	/**
   	 * Rewrites number from one catch element and then adds the dial-around prefix if needed. For
   	 * example, prefix "00" with replacement "+" turns "00441234" into "+441234"; prefix "0" with
   	 * no replacement turns "0441234" into "441234". A "REST" prefix never alters the digits.
   	 */
   	private String applyRules(CatchPrefixElm catchPrfx, String number, int mode)
   	{
   		String	prefix;
   		String	replace;
   		String	newNumber = number;
   		
   		prefix = catchPrfx.getCatchPrefix();
   		replace = catchPrfx.getReplaceWith();
   		catchPrfx.getAppend();
   		
   		// A non-empty replacement swaps the caught prefix for it; an empty one just strips the
   		// prefix.
   		if(replace.length() > 0)
   		{
   			// replace the prefix with the given replace but don't do that if the prefix is REST  
   			if(prefix.equals("REST"))
   			{
   				// For "REST" with a replacement the number is returned at once, so the dial-around
   				// prefix below is not added in this case.
   				return newNumber;
   			}
   			newNumber = "";
   			
   			newNumber += replace;
  			
   			// substring(prefix.length()) relies on the number starting with the prefix, which
   			// testPrefix and convertNumByRuleSet check first except for special and "REST"
   			// matches.
   			newNumber += number.substring(prefix.length());
   		}
   		else
   		{
   			if(!prefix.equals("REST"))
   				newNumber = number.substring(prefix.length());
   		}
   		
   		String append1 = configXML.getDialAroundPrfx();
		// The dial-around prefix is placed in front only in dial-around mode and only when it is
		// non-empty.
		if( (DiversionModeConst.DIVERSION_MODE_DIALAROUND == mode) &&
				(append1.length() > 0))
	   	{
			newNumber = append1 + newNumber;
		}
   		
		return newNumber;
   	}
   	   	
	public String getCardPinNumber()
	{
		return (configXML.getGeneral().getPinNum());
	}
	
	public String getCardCodenNumber()
	{
		return (configXML.getGeneral().getCodeNum());
	}

	/**
	 * Returns the same general-section value as getGeneralDiversionMode().
	 */
	public int getGeneralMode()
	{
		return (configXML.getGeneral().getDiversionMode());
	}
	
	public String getGeneralModeName()
	{
		return (configXML.getGeneral().getDiversioModeName());
	}
	
	public boolean getGeneralMainMode()
	{
		return (configXML.getGeneral().getMainMode());
	}
	
	public void setGeneralMainMode(String mainMode)
	{
		configXML.getGeneral().setMainMode(mainMode);
	}
	
	/**
	 * Both saveGeneralIntoDB overloads return false and store nothing.
	 */
	public boolean saveGeneralIntoDB(String pinField, String codeField,
										String mode, boolean mainMode)
	{
		return false;
	}
	
	public boolean saveGeneralIntoDB(String pinField, String codeField,
											String mode, boolean mainMode,
											int ruleSetOpt)
	{
		return false;
	}
	
	/**
	 * Only callback and callthrough have global pattern lists; dial-around and every other mode
	 * give -1, which makes getPattern try the locations.
	 */
	private int getGlobalPatternID(int mode, int option)
	{
		GlobalSettings	tmpGlb;
		Vector<NodeInt>	tmpList;
		NodeInt			tmpNode;
		int				patternID;
		
		patternID = -1;
		tmpGlb = configXML.getGlobalSettings();
		if(null != tmpGlb)
		{
			if(mode == DiversionModeConst.DIVERSION_MODE_CALLBACK)
			{
				tmpList = tmpGlb.getGlobalCBPatternList();
			}
			else if(mode == DiversionModeConst.DIVERSION_MODE_CALLTHROUGH)
			{
				tmpList = tmpGlb.getGlobalCTPatternList();
			}
			else if(mode == DiversionModeConst.DIVERSION_MODE_DIALAROUND)
			{
				return -1;
			}
			else
				return patternID;
			for(int loop = 0; loop < tmpList.size(); loop++)
			{
				tmpNode = tmpList.elementAt(loop);
				// The first entry with this option index and a non-zero value is used; zero counts
				// as unset.
				if((tmpNode.getIndex() == option) && (tmpNode.getValue() != 0))
				{
					patternID = tmpNode.getValue();
					break;
				}
			}
		}
		return patternID;
	}

	/**
	 * Returns the location's pattern ID for mode, or -1 when the exact code has no entry; there is
	 * no fallback here because getPattern does it.
	 */
	private int getPatternIDByLocationCode(int mode, String locationCode)
	{
		int	patternID;
		
		patternID = -1;
		LocationElm	tmpLocation = configXML.getLocationByCode(locationCode);
		if(null != tmpLocation)
		{
			patternID = tmpLocation.getLocationPatternID(mode);
		}
		return patternID;
	}
	
	/**
	 * Resolves a pattern ID with the usual cascade (global by option, location, HL_CODE or
	 * OHL_CODE, DEF_CODE) and then returns the text of the first pattern with that ID, or an empty
	 * string if none is found.
	 */
	public String getPattern(int mode, String locationCode, int option)
	{
		PatternElm	tmpNodeStr;
		int			patternID;
		String		pattern;
		
		pattern = "";
		
		patternID = getGlobalPatternID(mode, option);
		if(patternID == -1)
		{
			patternID = getPatternIDByLocationCode(mode, locationCode);
			if(patternID == -1)
			{
				if(isInHomeLocation(locationCode))
					patternID = getPatternIDByLocationCode(mode,Consts.HL_CODE);
				else
					patternID = getPatternIDByLocationCode(mode,Consts.OHL_CODE);
				if(patternID == -1)
				{
					patternID = getPatternIDByLocationCode(mode,Consts.DEF_CODE);
					if(patternID == -1)
						return pattern;	
				}
			}
		}
		Vector<PatternElm>	tmpList;			
		// An ID that was resolved but is missing from the patterns list still gives an empty
		// string.
		tmpList = configXML.getPatternsList();
		for(int loop = 0; loop < tmpList.size(); loop++)
		{
			tmpNodeStr = tmpList.elementAt(loop);
			if(tmpNodeStr.getPatternID() == patternID)
			{
				pattern = tmpNodeStr.getPattern();
				break;
			}
		}
		return pattern;
	}
	
	/**
	 * The stubs that follow return fixed values: -1, false or nothing, without touching the
	 * configuration.
	 */
	public void refreshObj()
	{
	}
	
	public int getCBTimeout()
	{
		return -1;
	}
	
	public String getProviderName()
	{
		return (configXML.getGeneral().getProviderDetails(0));
	}
	
	public String getConfigVersion()
	{
		return (configXML.getConfigVersion());
	}
	
	public boolean getCBType()
	{
		return false;
	}
	
	public int getCBHangUpTime()
	{
		return -1;
	
	}
	
		
	public boolean updateXmlData()
	{
		return false;
	}
	
	public int getGeneralGlbRuleSetOpt()
	{
		return configXML.getGeneral().getGlbRuleSetOpt();
	}
	
	public boolean getGeneralCBAck()
	{
		return false;
	}
		
	
	public int getAccessNumOption(int mode)
	{
		return configXML.getAccessNumOption(mode);
	}
	
	public boolean saveGeneralElementIntoDB(String elmName, String elmValue)
	{
		return false;
	}
	
	public int getPatternOption(int mode)
	{
		return configXML.getPatternOption(mode);
	}
	
	/**
	 * Puts specificPrfx in place of the first "CB" (or, if there is none, "CA") in a replacement
	 * template. For example, with specificPrfx "44": "CB" gives "44", "CB12" gives "4412", and
	 * "00CB9" gives "00449". A template with neither marker is returned unchanged.
	 */
	public String convertReplaceWith(String specificPrfx, String origReplaceWith)
	{
		String tmp = "";

		// A template that is exactly the marker becomes just the caught prefix.
		if ((origReplaceWith.equals("CB") == true) || 
			(origReplaceWith.equals("CA") == true))
		{
			return specificPrfx;
		}
		// "CB" is checked before "CA", so a template holding both has only its "CB" replaced.
		String prfx = "C";
		int i = origReplaceWith.indexOf("CB");
		if (i > -1)
			prfx += "B";
		else 
		{ 
			i = origReplaceWith.indexOf("CA");
			if (i > -1)
				prfx += "A";
			else
			{
				return origReplaceWith;
			}
		}
		String convertedReplaceWith;
		// Marker at the start: the prefix is followed by everything after the two marker
		// characters.
		if (origReplaceWith.startsWith(prfx) == true)
		{
			convertedReplaceWith = specificPrfx;
			convertedReplaceWith += origReplaceWith.substring(2); // 2 = size of "CB" or "CA";
		}
		else
		{
			// Copies the characters before the marker into tmp; afterwards i equals the marker
			// index, which cannot be 0 here since a leading marker was handled above.
			int len = origReplaceWith.length();
			for(i = 0; i < len && i < origReplaceWith.indexOf(prfx); i++)
				tmp += origReplaceWith.charAt(i);
			if ((i == len) || 
				(i == 0))
			{
				return origReplaceWith; // No CB or CA
			}
			else
			{
				convertedReplaceWith = tmp;
				convertedReplaceWith += specificPrfx;
				// A marker at the very end leaves no suffix to copy; otherwise the characters
				// after it are appended one by one.
				if (i + 2 == len) // 2 = size of "CB" or "CA"
					return convertedReplaceWith;
				else
				{
					for(i += 2; i < len; i++) // 2 = size of "CB" or "CA"
						convertedReplaceWith += origReplaceWith.charAt(i);
				}
			}
		}
		
		return convertedReplaceWith;
	}
	
	
	public boolean getDivertCallSupport()
	{
		return false;
	}
	
	public String getSerial()
	{
		return (configXML.getSerial());
	}
	
	public String getCustomerNumber()
	{
		return (configXML.getCustomerNum());
	}
		
	public String getDoubleToneToken()
	{
		return (configXML.getDoubleToneToken());
	}
	
	public String getServerDomain()
	{
		return (configXML.getSerDom());
	}
	
	/**
	 * A plain substring test on the server domain, so any domain containing "testing" or "mirror"
	 * anywhere counts.
	 */
	public boolean isTestingServerDomain()
	{
		String serverDomain = getServerDomain();
		if(serverDomain.contains("testing")||serverDomain.contains("mirror"))
		{
			return true;
		}
		return false;
		
	}
	
	public String getBinary()
	{
		return (configXML.getBinary());
	}
	
	/**
	 * Joins, with no separator, the values of the global access-number lists for modes 2 and 3,
	 * then the location access numbers, then the server domain; changing this order or content
	 * changes the resulting string.
	 */
	public String collectChkSumElements()
	{
		String	accessList;
		String value;
		
		accessList = "";
		GlobalSettings	tmpGlobal = configXML.getGlobalSettings();
		if(null == tmpGlobal)
			return accessList;
		// A null list is skipped rather than failing, so a missing list adds nothing to the
		// string.
		Vector<NodeStr> tmpList = tmpGlobal.getGlobalAccessNumbersList(2);
		if(tmpList != null)
		{
			for(int i = 0; i < tmpList.size(); i++)
			{
				NodeStr	tmpNodeStr = tmpList.elementAt(i);
				value = tmpNodeStr.getValue();
				accessList = accessList + value;
			}
		}
		tmpList = tmpGlobal.getGlobalAccessNumbersList(3);
		if(tmpList != null)
		{
			for(int i = 0; i < tmpList.size(); i++)
			{
				NodeStr	tmpNodeStr = tmpList.elementAt(i);
				value = tmpNodeStr.getValue();
				accessList = accessList + value;
			}
		}
		value = configXML.getLocationsAccessNumbers();
		accessList = accessList + value;
		value = configXML.getSerDom();
		accessList = accessList + value;
		return accessList;
	}
	
	public int GetGeneralMenuDiversionMode()
	{
		return -1;
	}	
	
	public int getActivationMode()
	{
		return -1;
	}

	public int getTrialNotifications()
	{
		return -1;
	}

	public float getWaitBeforeCall()
	{
		return (float)-1.0;
	}
	
	/**
	 * Returns the general home location code, the same value as getLocation.
	 */
	public String getCurrentLocation()
	{
		GeneralElements	tmpGen;
		
		tmpGen = configXML.getGeneral();
		return tmpGen.getHomeLocationCode();	
	}
	
	/**
	 * Used by isInHomeLocation, so changing what it returns changes every home/out-of-home
	 * decision in this class.
	 */
	public String getLocation()
	{
		GeneralElements	tmpGen;
		String	tmpStr;
		
		tmpGen = configXML.getGeneral();
		tmpStr = tmpGen.getHomeLocationCode();	
		return tmpStr;
	}
	
	public int getGeneralGlbParams(String elemName)
	{
		return -1;
	}
	
	
	public String getLicensedTo()
	{
		return (configXML.getGeneral().getLicensedTo());
	}
	
	public void setLicensedTo(String licensedTo)
	{
		configXML.getGeneral().setLicensedTo(licensedTo);
	}
	
	public int getAutoPopUp()
	{
		return (configXML.getAutoPopUp());
	}
	
	public boolean getIsFirstTimeRun()
	{
		return false;
	}
	
	public int getCDMAConnectTime()
	{
		return (configXML.getCDMAConnTimeMS());
	}
	
	public String getCallControlServer()
    {
        return(configXML.getGeneral().getCallControlServer());
    }

    public String getCallControlXServer()
    {
        return(configXML.getGeneral().getCallControlXServer());
    }

    public String getCallControlUser()
    {
        return(configXML.getGeneral().getCallControlUser());
    }

    public String getCallControlPort()
    {
        return(configXML.getGeneral().getCallControlPort());
    }
    
    public String getCallControlPwd()
    {
        return(configXML.getGeneral().getCallControlPwd());
    }

    public void setCallControlPwd(String callControlPwd)
    {
        configXML.getGeneral().setCallControlPwd(callControlPwd);
    }
    
    public String getCallControlConnectType()
    {
        return(configXML.getGeneral().getCallControlConnectType());
    }
    
    public String getCallControlProxy()
    {
        return(configXML.getGeneral().getCallControlProxy());
    }

    public String getCallControlAppID()
    {
        return(configXML.getGeneral().getCallControlAppID());
    }
    
	public boolean isPromptModeOn()
	{
		return (configXML.getGeneral().isPromptModeOn());
	}
	
	/**
	 * The text is parsed with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException before the general section is changed.
	 */
	public void setPromptMode(String promptMode)
	{
		configXML.getGeneral().setPromptMode(Integer.parseInt(promptMode));
	}
	
	/**
	 * PHONE_TYPE_NONE and PHONE_TYPE_GSM get the GSM hide prefix; every other type, CDMA and SIP
	 * among them, gets the CDMA one.
	 */
	public String getCallByCallHidePrfx(int phoneType)
	{
		String callByCallHidePrfx;
		
		switch (phoneType)
		{
			case TelephonyManager.PHONE_TYPE_NONE:
			case TelephonyManager.PHONE_TYPE_GSM:
				callByCallHidePrfx = configXML.getGeneral().getGsmHide();
				break;
			
			default:
				callByCallHidePrfx = configXML.getGeneral().getCdmaHide();
				break;
		}
		
		return callByCallHidePrfx;
	}
	
	public String getCallByCallShowPrfx(int phoneType)
	{
		String callByCallShowPrfx;
		
		switch (phoneType)
		{
			case TelephonyManager.PHONE_TYPE_NONE:
			case TelephonyManager.PHONE_TYPE_GSM:
				callByCallShowPrfx = configXML.getGeneral().getGsmShow();
				break;
			
			default:
				callByCallShowPrfx = configXML.getGeneral().getCdmaShow();
				break;
		}
		
		return callByCallShowPrfx;
	}
	
	/**
	 * Unlike getCallByCallHidePrfx, only PHONE_TYPE_GSM selects the GSM prefix here;
	 * PHONE_TYPE_NONE falls to the CDMA branch.
	 */
	public String getHidePrfxByPhoneType(int phoneType)
	{
		String hidePrfx;
		
		switch (phoneType)
		{
			case TelephonyManager.PHONE_TYPE_GSM:
				hidePrfx = configXML.getGeneral().getGsmHide();
				break;
			
			case TelephonyManager.PHONE_TYPE_CDMA:
			default:
				hidePrfx = configXML.getGeneral().getCdmaHide(); 
				break;
		}
		
		return hidePrfx;
	}
	
	/**
	 * Same split as getHidePrfxByPhoneType: only GSM selects the GSM show prefix, so
	 * PHONE_TYPE_NONE gets the CDMA one.
	 */
	public String getShowPrfxByPhoneType(int phoneType)
	{
		String showPrfx;
		
		switch (phoneType)
		{
			case TelephonyManager.PHONE_TYPE_GSM:
				showPrfx = configXML.getGeneral().getGsmShow();
				break;
			
			case TelephonyManager.PHONE_TYPE_CDMA:
			default:
				showPrfx = configXML.getGeneral().getCdmaShow();
				break;
		}
		
		return showPrfx;
	}
	
	public int getCTnumberOption()
	{
		return (configXML.getGeneral().getCTnumberOption());
	}

	/**
	 * Read from the general global parameters under the key "globalCTPatternOption";
	 * setGlobalCTPatternOption writes the same setting.
	 */
	public int getCTPatternOption()
	{
		return (configXML.getGeneral().getGeneralGlbParams
					("globalCTPatternOption"));
	}

	public String getEncryptedGVNumber()
	{
		return (configXML.getGeneral().getEncryptedGVNumber());
	}

	public String getEncryptedTrialPeriod()
	{
		return (configXML.getGeneral().getEncryptedTrialPeriod());
	}

	public boolean isFirstRun()
	{
		return configXML.isFirstRun();
	}

	//This methods gets the whole XML DB configuration
	public String getDBConfiguration()
	{
		// Passes straight through to configXML; setDBConfiguration replaces the same whole
		// configuration, so cached lookups elsewhere may need refreshConfigFromDB.
		return configXML.getDBConfiguration();
	}

	//This methods sets the whole XML DB configuration
	public void setDBConfiguration(String xml)
	{
		configXML.setDBConfiguration(xml);
	}
	 
	public int getVOIPAutoConnectEn()
	{
		return configXML.getGeneral().getVOIPAutoConnectEn();
	}
	
	 
	public void setVOIPAutoConnectEn(String en)
	{
		configXML.getGeneral().setVOIPAutoConnectEn(en);
	}
	
	public int getVOIPAutoConnectVal()
	{
		return configXML.getGeneral().getVOIPAutoConnectVal();
	}
	
	public void setVOIPAnyType(String type)
	{
		configXML.getGeneral().setVOIPAnyType(type);
	}
	
	public int getVOIPAnyType()
	{
		return configXML.getGeneral().getVOIPAnyType();
	}
	
	public String getPuid()
	{
		return (configXML.getGeneral().getPuid());
	}
	
	public String getProxy()
	{
		return (configXML.getGeneral().getProxy());
	}
	
	public String getProxyPort()
	{
		return (configXML.getGeneral().getProxyPort());
	}
	
	public String getProxyUser()
	{
		return (configXML.getGeneral().getProxyUser());
	}
	
	public String getProxyPassword()
	{
			 return (configXML.getGeneral().getProxyPassword());
	}
	
	public String getProxyRealm()
	{
		return (configXML.getGeneral().getProxyRealm());
	}
	
	public String getRegister()
	{
		return (configXML.getGeneral().getRegister());
	}
	
	public String getRegisterPassword()
	{
		return (configXML.getGeneral().getRegisterPassword());
	}
	
	public void setRegisterPassword(String registerPassword)
	{
		configXML.getGeneral().setRegisterPassword(registerPassword);
	}

	public String getRegisterRealm()
	{
		return (configXML.getGeneral().getRegisterRealm());
	}
	
	public String getRegisterPort()
	{
		return (configXML.getGeneral().getRegisterPort());
	}
	
	public void setRegisterPort(String port)
	{
		configXML.getGeneral().setRegisterPort(port);
	}
	
	public String getRegisterUser()
	{
		return (configXML.getGeneral().getRegisterUser());
	}
	
	public String getEnbl()
	{
		return (configXML.getGeneral().getEnbl());
	}
	
	/**
	 * Rewrites only numbers that start with "+", using the first matching catch entry of the rule
	 * set in callthrough mode, so no dial-around prefix is added. For example, catch "+44" with
	 * replacement "0" turns "+441234" into "01234". No-catch prefixes and length limits are not
	 * checked.
	 */
	public String convertNumByRuleSet(String aNumber, int aRuleSetID) 
	{
		Rule tmpRuleSet;	
	
		tmpRuleSet = configXML.getRuleSetByID(aRuleSetID);
		
		// An unknown rule-set ID yields an empty string, even for numbers without "+".
		if((null == tmpRuleSet))
			return "";
		if(aNumber.startsWith("+")) 
		{
			Vector<CatchPrefixElm> catchList = tmpRuleSet.getCatchPrefixes();
			boolean specialCatchTest = false;
			for(int i = 0; i < catchList.size(); i++)
			{
				CatchPrefixElm tmpCatch = catchList.elementAt(i);
				if (tmpCatch.getCatchPrefix().indexOf("CA") != -1 ||
					tmpCatch.getCatchPrefix().indexOf("CB") != -1 )
				{
					String[] caughtPrfx = new String[1];			
					String specificPrfx = GeneralVerifications.testSpecialCatchRule(tmpCatch.getCatchPrefix(), 
																		 aNumber, caughtPrfx);
					if (specificPrfx.length() > 0)
					{
						String convertedReplaceWith = convertReplaceWith(specificPrfx, tmpCatch.getReplaceWith());
						specialCatchTest = true;
						tmpCatch = new CatchPrefixElm(caughtPrfx[0], convertedReplaceWith, tmpCatch.getAppend());
					} 
				} 
				
				if((aNumber.startsWith(tmpCatch.getCatchPrefix())) || 
					(tmpCatch.getCatchPrefix().equals("REST")) ||
					(specialCatchTest == true))
				{
					return applyRules(tmpCatch, aNumber, DiversionModeConst.DIVERSION_MODE_CALLTHROUGH);
				}
			}
			// A "+" number that no catch entry matches gives an empty string rather than the
			// input.
			return "";
		}
		// Numbers without a leading "+" are returned unchanged.
		return aNumber;
	}
	
	public void setAutoPopUp(int autoPopUp)
	{
		configXML.getGeneral().setAutoPopUp(autoPopUp);
	}
	
	public boolean isDivertLocalCallsHome()
	{
		return (configXML.getGeneral().isDivertLocalCallsHome());
	}
	
	public boolean isDivertLocalCallsOutOfHome()
	{
		return (configXML.getGeneral().isDivertLocalCallsOutOfHome());
	}
	
	public void setDiversionMode(String diversionMode)
	{
		configXML.getGeneral().setDiversionMode(diversionMode);
	}
	public void setGlobalRuleSetOption(String globalRuleSetOption)
	{
		configXML.getGeneral().setGlobalRuleSetOption(globalRuleSetOption);
	}
	public void setGlobalCTPatternOption(String globalCTPatternOption)
	{
		configXML.getGeneral().setGlobalCTPatternOption(globalCTPatternOption);
	}
	public void setGlobalCTNumberOption(String globalCTNumberOption)
	{
		configXML.getGeneral().setGlobalCTAccessNumberOption(globalCTNumberOption);
	}
	public void setGeneralCode(String code)
	{
		configXML.getGeneral().setCode(code);
	}
	public void setConnectionType(String type)
	{
		configXML.getGeneral().setCallControlConnectType(type);
	}	
	public void setRuleSetOption(String ruleSet)
	{
		configXML.getGeneral().setGlobalRuleSetOption(ruleSet);
	}
	public void setPin(String pin)
	{
		configXML.getGeneral().setPin(pin);
	}
	public void setPuid(String puid)
	{
		configXML.getGeneral().setPuid(puid);
	}
	public void setRegisterUser(String registerUser)
	{
		configXML.getGeneral().setRegisterUser(registerUser);
	}
	public void setRegister(String register)
	{
		configXML.getGeneral().setRegister(register);
	}
	public void setProxy(String proxy)
	{
		configXML.getGeneral().setProxy(proxy);
	}
	
	public Vector<PresencePOJO> getPresence()
	{
		return (configXML.getPresence());
	}
	
	/**
	 * Only callthrough access numbers are forwarded to configXML; every other mode returns false
	 * without any change.
	 */
	public boolean setGlobalAccNum(int mode, String origNum, String newNum)
	{
		switch(mode)
		{
			case DiversionModeConst.DIVERSION_MODE_CALLTHROUGH:
				return (configXML.setGlobalAccNum(mode, origNum, newNum));
			
			default:	
					return false;
		}
	}
}
