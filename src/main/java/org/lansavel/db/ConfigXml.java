/*
 * Loads the app's configuration XML with a SAX parser and XMLHandler, then reconciles the parsed
 * general settings with key/value fields kept by StorageHandler. openDB reads the XML saved under
 * the "xmlTable" shared preferences, or the bundled raw resource when none is saved. It copies the
 * handler's results into this object's fields and then runs overrideXMLDataWithDBData. Because of
 * that order, getGeneral, getLocationByCode, getRuleSetByID and the option getters need openDB to
 * have completed first. For each setting, a stored value replaces the XML value, and a missing
 * stored value is seeded from the XML.
 */
package org.lansavel.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.lansavel.R;
import org.lansavel.util.ApplicationContext;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ConfigXml {
	
	/*Elements*/
	private GeneralElements general;
	/**
	 * These fields stay null until openDB assigns them from the handler; getLocationByCode and
	 * getRuleSetByID read their lists without null checks.
	 */
	private Vector<LocationElm> locationsList;
	private Vector<Rule> ruleSetsList;
	private Vector<PatternElm> patternsList;
	private GlobalSettings globalSettingsElm;
	private Vector<PresencePOJO> presence;
	private String customerNumber;
	private String configVersion; 
	
	public ConfigXml(boolean completeXml, Context ctx)
	{
		
	}
	
	/* Load the configuration XML (from DB, or from res/raw if missing) and parse it */
	public int openDB(boolean completeXml)
	{
		// GENERAL_FAIL is never returned, because every exception inside the try is rethrown; a
		// normal return always carries ERR_SUCCESS.
		int ret = Consts.GENERAL_FAIL;
		XMLHandler xmlHandler = new XMLHandler(ApplicationContext.get());
		// Declared outside the try so the finally block can close it; it stays null when the XML
		// comes from preferences, since a StringReader needs no closing.
		InputStream stream = null;
		try 
		{
			// Using SAX parser to parse the XML
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// XMLHandler matches local names, which a parser fills in only when namespace aware.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(xmlHandler);

			
			// Saved XML text takes priority over the bundled file; null means nothing has been
			// saved yet.
			String xml = getDBConfiguration();
			InputSource inputSource;
			if (xml != null) 
			{		// There is configuration in DB
				StringReader stringReader = new StringReader(xml);
				inputSource = new InputSource(stringReader);
			}	
			else
			{														// No configuration in DB - take it from res/raw
				try 
				{
					stream = ApplicationContext.get().getResources().openRawResource(R.raw.demo_config);
					
				} catch (Resources.NotFoundException exc) {
					exc.printStackTrace();
					// A missing raw resource aborts loading with an unchecked exception, which the
					// outer catch replaces with another RuntimeException.
					throw new RuntimeException();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				inputSource = new InputSource(stream);
			}
										
			// Parsing is synchronous and the handler collects results during its callbacks, so its
			// getters are only read after this returns.
			xr.parse(inputSource);
			
			// Assigning the handler's vectors/values...
			general = xmlHandler.getGeneralElements();
			patternsList = xmlHandler.getPatterns();
			ruleSetsList = xmlHandler.getRuleSets();
			locationsList = xmlHandler.getLocations();
			presence = xmlHandler.getPresence();
			globalSettingsElm = xmlHandler.getGlobalSettings();
			customerNumber= xmlHandler.getCustomerNumber();
			configVersion = xmlHandler.getConfigVersion();
			
			// Must run after the assignments above, because it reads and updates general and
			// globalSettingsElm.
			overrideXMLDataWithDBData();
	
			ret = ErrorCodesInterface.ERR_SUCCESS;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Callers get a RuntimeException with no message or cause; the original trace is only
			// printed.
			throw new RuntimeException();
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
	return ret;
	}
	
	//Fill the GeneralElement with the data from DB, if exists,
	//otherwise, add it to DB first
	public void overrideXMLDataWithDBData()
	{
	  // Each setting follows one pattern: read the stored value; if it is null, write the XML
	  // value from general into storage; otherwise push the stored value into general. After the
	  // first run, stored values therefore override the XML. General and globalSettingsElm must
	  // already be set by openDB.
	  StorageHandler db = StorageHandler.getInstance();
	  String serial;
	  String mode;
	  String pin;
	  String code;
	  String ruleSetOpt;
	  String promptMode;
	  String autoPopUp;
	  String connectionType;
	  String pwd;
	  String callControlUser;
	  String globalCTAccNumOpt;
	  String globalCTPatternOpt;
	  String trialExpired;
	  String additionalTrialNotifications;
	  String mainMode;
	  String divertLocalCallsHomeMode;
	  String divertLocalCallsOutOfHomeMode;
	  String connAutoEn;
	  String connAutoTimes;
	  String anyTm;
	
	  String divMode;
	  String port;
	  String register;
	  String enbl;
	  String ps;
	  String pass;
	  String licensedTo;
	  /************************XML Check******************************/
	  
	  serial = db.getField("configuration","VersionNum");
	  // A missing stored serial, or one that differs from the XML serial, triggers
	  // deleteDB("mobilemax") and stores the new serial before any other field is read.
	  if(serial==null|| !serial.equals(general.getSerial()))
	  { // if there is a new user or transition between config files, delete the table and update the Version#.
		db.deleteDB("mobilemax");
		db.addField("configuration","VersionNum",general.getSerial(),false);
	  }
	  
	  
	  /**************************Config***************************/
	  // DiversionMode
	  mode = db.getField("configuration","DiversionMode");
	  // An empty stored mode is neither overwritten nor applied, so general keeps the XML mode; a
	  // stored "Callback" is applied via setDiversionMode.
	  if (mode == null) {
	      db.updateField("configuration", "DiversionMode", general.getDiversioModeName(),false);
	    
	  } else if (!mode.equals("")) {
	      general.setDiversionMode(mode);
	  }
	
	  // Pin
	  pin = db.getField("configuration","Pin");
	  if(pin==null){
	      db.updateField("configuration", "Pin", general.getPinNum(), false);
	  }else{
	      general.setPin(pin);
	  }
	
	  // Code
	  code = db.getField("configuration", "Code");
	  if(code==null){ //If it is a first run, there should be no code yet.
	      db.updateField("configuration", "Code",general.getCodeNum(),false);
	  } else {
	      general.setCode(code); //After the first run, always set the code in db to the general
	  }
	
	  // RuleSetOption
	  ruleSetOpt = db.getField("configuration", "RuleSetOption");
	  if(ruleSetOpt==null){
	      // Numeric options are stored as text by concatenation, e.g. an option of 2 becomes "2".
	      db.updateField("configuration", "RuleSetOption", general.getGlbRuleSetOpt()+"",true);
	  } else {
	      general.setGlobalRuleSetOption(ruleSetOpt);
	  }
	
	  // PromptMode
	  promptMode = db.getField("configuration", "PromptMode");
	  if(promptMode==null){
	      db.updateField("configuration", "PromptMode", general.getPromptMode()+"",true);
	  } else {
	      // parseInt throws NumberFormatException on non-numeric stored text; that exception
	      // leaves this method and, when called from openDB, becomes a RuntimeException.
	      general.setPromptMode(Integer.parseInt(promptMode));
	  }
	
	  // AutoPopUp
	  autoPopUp = db.getField("configuration", "autoPopUp");
	  if(autoPopUp==null){
	      db.updateField("configuration", "autoPopUp", general.getAutoPopUp()+"",true);
	  } else {
	      general.setAutoPopUp(Integer.parseInt(autoPopUp));
	  }
	  
	  //ConnectionType
	  connectionType = db.getField("configuration","connectionType");
	    if(connectionType==null){
	        db.updateField("configuration", "connectionType", general.getCallControlConnectType(),false);
	       
	    }
	    else{
	        general.setCallControlConnectType(connectionType); 
	      
	    }
	    
	    //preferencePwd
	    pwd = db.getField("configuration","preferencePwd");
	    if(pwd==null){
	        db.updateField("configuration", "preferencePwd", general.getCallControlPwd()+"",false);
	       
	    }
	    else{
	        general.setCallControlPwd(pwd);
	       
	    }
	    
	    //preferenceCallControlUser
	    callControlUser = db.getField("preferenceCallControlUser");
	    if(callControlUser==null){
	        db.updateField("preferenceCallControlUser", general.getCallControlUser());
	       
	    }
	    else{
	        general.setCallControlUser(callControlUser);
	       
	    }
	
	  // Global CT numbers - Option
	  globalCTAccNumOpt = db.getField("configuration","GlobalCTOption");
	  if(globalCTAccNumOpt==null){
	      //No CT set
	      db.updateField("configuration", "GlobalCTOption", general.getCTnumberOption()+"",true);
	  } else {
	      general.setGlobalCTAccessNumberOption(globalCTAccNumOpt);
	  }
	  
	  // Pattern Option
	  globalCTPatternOpt = db.getField("configuration","globalCTPatternOption");
	  if(globalCTPatternOpt==null){
	      //No CT Pattern set
	      db.updateField("configuration", "globalCTPatternOption", general.getGeneralGlbParams(Consts.GENERAL_GLB_CT_PATTERN_OPT)+"",true);
	  } else {
	      general.setGlobalCTPatternOption(globalCTPatternOpt);
	  }
	
	  // Trial handler:
	  
	  //Trial expired
	  trialExpired = db.getField("configuration", "TrialExpired");
	  // Trial values are only seeded in storage, as "0" and "1"; nothing here copies them into
	  // general.
	  if(trialExpired==null){
	      trialExpired = "0";
	      //Trial was not expired yet, set to 0.
	      db.updateField("configuration", "TrialExpired", trialExpired,true);
	  }
	
	  //Trial additional notifications number
	  additionalTrialNotifications = db.getField("configuration", "ExpiredNotifiesNum");
	  if(additionalTrialNotifications==null){
	      //Trial was not notified yet, set to 1 since this is the first one.
	      db.updateField("configuration", "ExpiredNotifiesNum", "1",true);
	  }
	  
	  
	  // Handle off/on , MainMode
	  mainMode = db.getField("configuration", "mainMode");
	  if (mainMode == null) {
	      // mainMode is stored as "1"/"0", while the two divert flags below are stored as
	      // "true"/"false" via String.valueOf.
	      if (general.getMainMode()) {
	          //main mode is on
	          db.updateField("configuration", "mainMode", "1",false);
	      } else {
	          //main mode is off
	          db.updateField("configuration", "mainMode", "0",false);
	      }
	  } else {
	      general.setMainMode(mainMode);
	    
	  }
	  
	  // COLUMN_DIVERT_LOCAL_CALLS_HOME
	  divertLocalCallsHomeMode = db.getField("configuration", "COLUMN_DIVERT_LOCAL_CALLS_HOME");
	  if (divertLocalCallsHomeMode == null) {
	      if (general.isDivertLocalCallsHome()) {
	          //COLUMN_DIVERT_LOCAL_CALLS_HOME is on
	          db.updateField("configuration", "COLUMN_DIVERT_LOCAL_CALLS_HOME", String.valueOf(true),false);
	      } else {
	          //COLUMN_DIVERT_LOCAL_CALLS_HOME is off
	          db.updateField("configuration", "COLUMN_DIVERT_LOCAL_CALLS_HOME", String.valueOf(false),false);
	      }
	  } else {
	      general.setDivertLocalCallsHome(divertLocalCallsHomeMode);
	    
	  }
	  
	  // COLUMN_DIVERT_LOCAL_CALLS_OUT_OF_HOME
	  divertLocalCallsOutOfHomeMode = db.getField("configuration", "COLUMN_DIVERT_LOCAL_CALLS_OUT_OF_HOME");
	  if (divertLocalCallsOutOfHomeMode == null) {
	      if (general.isDivertLocalCallsOutOfHome()) {
	          //COLUMN_DIVERT_LOCAL_CALLS_OUT_OF_HOME is on
	          db.updateField("configuration", "COLUMN_DIVERT_LOCAL_CALLS_OUT_OF_HOME", String.valueOf(true),false);
	      } else {
	          //COLUMN_DIVERT_LOCAL_CALLS_OUT_OF_HOME is off
	          db.updateField("configuration", "COLUMN_DIVERT_LOCAL_CALLS_OUT_OF_HOME", String.valueOf(false),false);
	      }
	  } else {
	      general.setDivertLocalCallsOutOfHome(divertLocalCallsOutOfHomeMode);
	   
	  }
	  
	  // VOIPAutoConnectEn
	  connAutoEn = db.getField("configuration", "VOIPAutoConnectEn");
	  if(connAutoEn==null){
	      //No VOIPAutoConnectEn set
	      db.updateField("configuration", "VOIPAutoConnectEn", general.getVOIPAutoConnectEn()+"",true);
	    
	  } else {
	      general.setVOIPAutoConnectEn(connAutoEn);
	   
	  }
	  
	  // VOIPAutoConnectVal
	  connAutoTimes = db.getField("configuration", "VOIPAutoConnectVal");
	  if(connAutoTimes==null){
	      //No VOIPAutoConnectVal set
	      db.updateField("configuration", "VOIPAutoConnectVal", general.getVOIPAutoConnectVal()+"",true);
	    
	  } else {
	      general.setVOIPAutoConnectVal(connAutoTimes);
	   
	  }
	  
	  
	  // VOIPAnyType
	  anyTm = db.getField("configuration", "VOIPAnyType");
	  if(anyTm==null){
	      //No VOIPAnyType set
	      db.updateField("configuration", "VOIPAnyType", general.getVOIPAnyType()+"",true);
	      
	  } else {
	      general.setVOIPAnyType(anyTm);
	   
	  }
	  
	  
	  /***** SIP Parameters*****/
	  divMode = db.getField("configuration", "proxy");
	  // The local names here don't match the keys: divMode holds the proxy, port holds the
	  // registrar, register holds the registrar user, and pass is reused for the registrar port.
	  if (divMode == null) {
	      db.updateField("configuration", "proxy", general.getProxy()+"",false);
	    
	  } else {
	      general.setProxy(divMode);
	     
	  }
	  
	  port = db.getField("configuration", "registrar");
	  if (port == null) {
	      db.updateField("configuration", "registrar", general.getRegister()+"",false);
	      
	  } else {
	      general.setRegister(port);
	     
	  }
	  
	  register = db.getField("configuration", "registrarUser");
	  if (register == null) {
	      db.updateField("configuration", "registrarUser", general.getRegisterUser()+"",false);
	      
	  } else {
	      general.setRegisterUser(register);
	     
	  }
	  
	  enbl = db.getField("configuration", "enbl");
	  if (enbl == null) {
	      db.updateField("configuration", "enbl", general.getEnbl(),false);
	     
	  } else {
	      general.setEnbl(enbl);
	      
	  }
	  
	  ps = db.getField("configuration", "puid");
	  if (ps == null) {
	      db.updateField("configuration", "puid", general.getPuid()+"",false);
	      
	  } else {
	      general.setPuid("");
	      general.setPuid(ps);
	      
	  }
	  
	  pass = db.getField("configuration", "registrarPassword");
	  if (pass == null) {
	      db.updateField("configuration", "registrarPassword", general.getRegisterPassword()+"",false);
	      
	  } else {
	      general.setRegisterPassword("");
	      general.setRegisterPassword(pass);
	      
	  }
	  
	  pass = db.getField("configuration", "registrarPort");
	  if (pass == null) {
	      db.updateField("configuration", "registrarPort", general.getRegisterPort()+"",false);
	     
	  } else {
	      general.setRegisterPort(pass);
	      
	  }
	  
	  /***** User Parameters *****/
	  licensedTo = db.getField("User");
	  // An empty stored user counts as missing, so it is replaced with the XML licensedTo value
	  // instead of being applied.
	  if (licensedTo == null || "".equals(licensedTo)) {
		  db.updateField("User", general.getLicensedTo());
		  
	  } else {
	      general.setLicensedTo(licensedTo);
	      
	  }
	  
	  /***** GlobalSettings Parameters *****/
	  Vector<NodeStr> ctList = globalSettingsElm.getGlobalAccessNumbersList(DiversionModeConst.DIVERSION_MODE_CALLTHROUGH);
	  String globalCTNum = db.getField("globalCTAccessNumber");
	  if ( globalCTNum != null && !"".equals(globalCTNum) ) {
	      // Passing "" as the old number selects the first-entry branch in setGlobalAccNum.
	      setGlobalAccNum(DiversionModeConst.DIVERSION_MODE_CALLTHROUGH, "", globalCTNum);
	  } else if (ctList != null && !ctList.isEmpty()) {
	      // No CT access number in DB - take the first one from the XML
	      db.updateField("globalCTAccessNumber", ctList.elementAt(0).getValue());
	  }
	}
	
	
	/**
	 * Rebuilds the access-number list for the given type. Every entry whose value equals oldNum is
	 * replaced with a node carrying newNum and the same index and default flag. When oldNum is "",
	 * the entry at index 0 is also replaced. Example: ["111","222"] with oldNum "222" and newNum
	 * "333" gives ["111","333"]; with oldNum "" it gives ["333","222"]. The result is passed to
	 * setGlobalCTNumbers whatever the type. Returns false when any exception occurs, such as an
	 * unloaded globalSettingsElm or a null list.
	 */
	public boolean setGlobalAccNum(int type, String oldNum, String newNum) {
		try {
			Vector<NodeStr> newAccNumList = new Vector<NodeStr>();
			Vector<NodeStr> accNumList = getGlobalSettings().getGlobalAccessNumbersList(type);
			for (int i=0; i<accNumList.size(); ++i) {
				NodeStr tmpNode = accNumList.elementAt(i);
				
				// Null entries are dropped, so the rebuilt list can be shorter than the original.
				if (tmpNode != null) {
					String tmp = tmpNode.getValue();
					if (tmp != null && tmp.equals(oldNum)) {
						newAccNumList.add(new NodeStr(tmpNode.getIndex(), newNum, tmpNode.getDefault()));
					} else if (i == 0 && oldNum != null && oldNum.length() == 0){	// empty old number - replace the first entry
						newAccNumList.add(new NodeStr(tmpNode.getIndex(), newNum, tmpNode.getDefault()));
					} else {
						newAccNumList.add(tmpNode);
					}
				}
			}
			
			getGlobalSettings().setGlobalCTNumbers(newAccNumList);
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public String getElementFromGeneral(String strToGet) { return "";}
	public void loadConfigVersion(String str){}
	public String getDeviceLockCode() {return "";}
	public String getDevicePINLockCode() {return "";}
	
	public GeneralElements getGeneral() {return general;}
	public String getConfigVersion() {return this.configVersion;}
	public String getCustomerNum() {return this.customerNumber;}
	/**
	 * Linear search returning the first location whose code equals the argument, or null when none
	 * matches; every entry needs a non-null location code.
	 */
	public LocationElm getLocationByCode(String code) 
	{
		LocationElm result = null;
		for (int i=0; i<locationsList.size(); ++i) 
		{
			LocationElm tmpLoc = locationsList.elementAt(i);
			if (tmpLoc.getLocationCode().equals(code)) 
			{
				result = tmpLoc;
				break;
			}
		}
		return result;
	}
	
	public GlobalSettings getGlobalSettings() {return globalSettingsElm;}
	public String getDialAroundPrfx() { return "";}
	
	public boolean saveGeneralIntoDB(String pin, String code, String divMod, boolean pl, int resetTime) {return false;}
	
	/**
	 * Returns the first rule set with a matching id, or null when none matches.
	 */
	public Rule getRuleSetByID(int id) {
		Rule result = null;
		for (int i=0; i<ruleSetsList.size(); ++i) {
			Rule tmpRuleSet = ruleSetsList.elementAt(i);
			if (tmpRuleSet.getRuleID() == id) {
				result = tmpRuleSet;
				break;
			}
		}
		return result;
	}

	public Vector<PatternElm> getPatternsList() {return patternsList;}
	public void refreshGeneralElm() {}
	public boolean updateXmlData() {return true;}
	
	// index: 3 - CT, 2 - CB
	public int getAccessNumOption(int index) {
		int result = 1;
		if (index == DiversionModeConst.DIVERSION_MODE_CALLTHROUGH && general.getCTnumberOption() != -1)
			result = general.getCTnumberOption();
		else if (index == DiversionModeConst.DIVERSION_MODE_CALLBACK && general.getCBnumberOption() != -1)
			result = general.getCBnumberOption();
		return result;
	}
	
	// index: 3 - CT, 2 - CB
	public int getPatternOption(int index) {
		int result = 1;
		if (index == DiversionModeConst.DIVERSION_MODE_CALLTHROUGH && general.getGeneralGlbParams(Consts.GENERAL_GLB_CT_PATTERN_OPT) != -1)
			result = general.getGeneralGlbParams(Consts.GENERAL_GLB_CT_PATTERN_OPT);
		else if (index == DiversionModeConst.DIVERSION_MODE_CALLBACK && general.getGeneralGlbParams(Consts.GENERAL_GLB_CB_PATTERN_OPT) != -1)
			result = general.getGeneralGlbParams(Consts.GENERAL_GLB_CB_PATTERN_OPT);
		return result;
	}
	
	public boolean saveGeneralElementIntoDB(String tag, String value) {return false;}
	
	public boolean getDivertCallSupport() { return general.getDivertCallSupport(); }
	
	public String getSerial() { return general.getSerial(); }
	public String getDoubleToneToken() { return general.getDoubleToneToken(); }
	public String getSerDom() { return general.getSerDom();}
	public String getBinary() { return general.getBin(); }
	
	/**
	 * Concatenates each location's CT number and then its CB number with no separator. Example:
	 * locations ("100","200") and ("300","400") give "100200300400". Java string concatenation
	 * appends a null getter result as "null".
	 */
	public String getLocationsAccessNumbers() {
		String result = "";
		if (locationsList == null || locationsList.size() == 0)
			return result;
		
		for (int i=0; i<locationsList.size(); ++i) {
			LocationElm tmpLocation = locationsList.elementAt(i);
			result += tmpLocation.getLocationCTAccessNum();
			result += tmpLocation.getLocationCBAccessNum();
		}
		return result;
	}
	
	public static String getRegStatusElment(int elemntId) { return "";}
	public static boolean setRegStatusElment(int elemntId, String value) {return false;}
	public int getTrialNotify() { return general.getTrialNotifications(); }	
	public float getDelayBeforeDial() {return general.getDelayBeforeInit();}
	public int getAutoPopUp() {return general.getAutoPopUp();}
	public int getCDMAConnTimeMS() { return general.getCdmaConnTimeMs(); }
		
	/**
	 * Writes FirstRun as soon as it finds the field missing, so only the first call on a fresh
	 * store returns true; later calls return false.
	 */
	public boolean isFirstRun() 
	{
		boolean result = false;
	  StorageHandler db = StorageHandler.getInstance();
	  String str=db.getField("FirstRun");
	  if(str==null){
		  db.addField("FirstRun", "1");
		  result = true; 			// This is a first run!
	  }
	  return result;
	}
	
	/*************************************/
	/*************** DB's ****************/
	/*************************************/
	
	/* DB Configuration (xml) */
	public String getDBConfiguration()
	{
		// The preference file "xmlTable" and key "COLUMN_XML" are shared with setDBConfiguration;
		// the null default signals that no XML has been saved.
		SharedPreferences sharedPre=ApplicationContext.get().getSharedPreferences("xmlTable",Context.MODE_PRIVATE);
		return sharedPre.getString("COLUMN_XML",null);
	}
	
	/* Dummy method */
	private XMLReader getXMLReader(XMLHandler xmlHandler) throws SAXException, ParserConfigurationException
	{
		XMLReader ret;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ret = sp.getXMLReader();
		ret.setContentHandler(xmlHandler);
		return ret;	
	}
	
	/* Save Configuration (xml) */
	public void setDBConfiguration(String xml) 
	{
	  StorageHandler db = StorageHandler.getInstance();
	  // deleteDB runs on the storage handler before the new XML is saved.
	  db.deleteDB();

	  SharedPreferences sharedPre=ApplicationContext.get().getSharedPreferences("xmlTable",Context.MODE_PRIVATE);
	  SharedPreferences.Editor edit = sharedPre.edit();
	  edit.putString("COLUMN_XML", xml);
	  // commit writes synchronously, so a later getDBConfiguration in this process returns the new
	  // XML; its boolean result is ignored.
	  edit.commit();
	  return;
	}
	
	/* Presence */
	public Vector<PresencePOJO> getPresence() 
	{
	  return presence;
	}

}
