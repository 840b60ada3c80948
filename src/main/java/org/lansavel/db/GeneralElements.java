/*
 * Holds one mutable set of general settings: the card PIN and code, provider details, lock values,
 * diversion modes, global option numbers, callback timing, and call-control, proxy and register
 * connection strings. The constructor puts "" in every String field except enbl, which stays null
 * until setEnbl, and makes a fresh AutoDiversionMode. Setters that take a String turn text into
 * values by Integer.parseInt, Boolean.parseBoolean or fixed-string comparison, so text read from a
 * configuration source can be passed straight in. The in-home and out-of-home diversion setters
 * write through to whichever AutoDiversionMode is held at that moment, so a later
 * setAutoDiversionMode replaces it without those values.
 */
package org.lansavel.db;

public class GeneralElements {
	
	public static final int RULE_SET_CALL_BY_CALL=1;
	public static final int RULE_SET_DONT_CATCH=999;
	private String pin,code,defaultSupportNumber,updateURL,providerName;
	private String lockedForIMEI,lockedForPIN,homeLocationCode,dialAroundPrefix,serial,doubleToneToken,
			binary,serDom,currentLocation,licensedTo;
	private String callControlServer, callControlXServer,callControlUser , callControlPort , callControlPwd ;
	private String callControlConnectType ,callControlProxy ,callControlAppID ;
	private String gsmShow, gsmHide, cdmaShow, cdmaHide;
	/**
	 * Every int field starts at 0 until its setter runs; diversionMode in particular must be set
	 * before getDiversioModeName is called.
	 */
	private int defaultRuleSetID,diversionMode,callbackTimeoutInSeconds,globalCTAccessNumberOption,
			globalCBAccessNumberOption,globalCTPatternOption,globalCBPatternOption,globalRuleSetOption,actvMode,trialNotify,autoPopUp;
	private boolean mainMode,cbType,cbAck;
	private boolean divertSupportCall,divertLocalCallsHome,divertLocalCallsOutOfHome;
	/**
	 * This is the object that setInHomeLocationDiversionMode and setOutOfHomeLocationDiversionMode
	 * forward to, and the one getLocationModes returns.
	 */
	private AutoDiversionMode autoDiversionMode;
	/**
	 * setCbType compares against this text exactly, so a different case such as "Active" leaves
	 * cbType false.
	 */
	private static final String CB_TYPE_ACTIVE="active";
	/**
	 * Kept here as well as pushed into autoDiversionMode, but no getter in this class reads it
	 * back.
	 */
	private int inHomeLocationDiversionMode;
	private  int menuDiversionMode;
	private float delayBeforeInit;
	private int promptMode;
	private int cdmaConnTimeMs;
    private int    pid;
	private int    VOIPAutoConnectEn;
    private int     VOIPAutoConnectVal;
    private int     VOIPAnyType;
	private String encryptedGVNumber;
    private String encryptedTrial;
    private String puid;
    private String proxy;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private String proxyRealm;
    private String register;
    private String registerPort;
    private String registerUser;
    private String registerPassword;
    private String registerRealm;
    /**
     * Not set in the constructor, so it is null until setEnbl runs, unlike the other String
     * fields.
     */
    private String enbl;//enabled

	/**
	 * Used by setCbHangUp when the parsed value is zero or negative.
	 */
	private static final int DEFAULT_CB_HANGUP=10;
	private int cbHangUp;

	/**
	 * Strings start as "" so the getters give non-null text before any configuration is loaded;
	 * the int, float and boolean fields keep their Java defaults of 0 and false.
	 */
	public GeneralElements(){
		pin="";
		code="";
		defaultSupportNumber="";
		updateURL="";
		providerName="";
		lockedForIMEI="";
		lockedForPIN="";
		homeLocationCode="";
		dialAroundPrefix="";
		serial="";
		doubleToneToken="";
		binary="";
		serDom="";
		currentLocation = "";
		licensedTo="";
		callControlServer = "";
		callControlXServer = "";
		callControlUser = "";
		callControlPort = "";
		callControlPwd = "";
		callControlConnectType = "";
		callControlProxy = "";
		callControlAppID = "";
		gsmShow="";
		gsmHide="";
		cdmaShow="";
		cdmaHide="";
        autoDiversionMode = new AutoDiversionMode();
		encryptedGVNumber="";
		encryptedTrial="";
        puid = "";
        proxy = "";
        proxyPort = "";
        proxyUser = "";
        proxyPassword = "";
        proxyRealm = "";
        register = "";
        registerPort = "";
        registerUser = "";
        registerPassword = "";
        registerRealm = "";

	}
	/**
	 * Overwrites pin, code, diversionMode and mainMode together and leaves every other field as it
	 * was; the seven-argument overload below also sets the global rule-set option, trial
	 * notification and auto pop-up.
	 */
	public void setGeneralParams(String pin, String code,int divertMode, boolean mainMode){
		
		this.pin=pin;
		this.code=code;
		diversionMode=divertMode;
		this.mainMode=mainMode;
		
	}


    public void setGeneralGlbParams(String name,String value){

    }

	public void setGeneralParams(String pin, String code,int divertMode, boolean mainMode, int glbRuleSetOpt, int trialNotify, int autoPopUp){

		this.pin=pin;
		this.code=code;
		diversionMode=divertMode;
		this.mainMode=mainMode;
		globalRuleSetOption=glbRuleSetOpt;
		this.trialNotify =  trialNotify;
		this.autoPopUp = autoPopUp;
	}
	
	/**
	 * Returns the value stored by setLockedForIMEI.
	 */
	public String getLockCode() {
		return lockedForIMEI;
	}

	/**
	 * Returns the value stored by setLockedForPIN.
	 */
	public String getPINLockCode() {
		return lockedForPIN;
	}

	public String getHomeLocationCode() {
		return homeLocationCode;
	}


	public int getDiversionMode() {
		return diversionMode;
	}
	/**
	 * diversionMode is used as a 1-based index into DIVERSION_MODES_ARR, so mode 1 reads element
	 * 0. A mode of 0 (the value before any setter runs) or one larger than the array length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getDiversioModeName() {

		return DiversionModeConst.DIVERSION_MODES_ARR[diversionMode-1];
	}
	/**
	 * Returns the held object itself, so changes made through it are seen by later calls to the
	 * diversion setters here.
	 */
	public AutoDiversionMode getLocationModes() {

		return autoDiversionMode;
	}
	
	public int getDefaultRuleSetID() {
		return defaultRuleSetID;
	}

	public String getDefaultSupportNumber() {
		return defaultSupportNumber;
	}


	public String getPinNum() {
		return pin;
	}

	public String getCodeNum() {
		return code;
	}


	public int getCBtimeout() {
		return this.callbackTimeoutInSeconds;
	}

	public boolean getMainMode() {
		return mainMode;
	}


	/**
	 * Selects a provider field by a numeric code: for example, getProviderDetails(1) returns the
	 * same value as getDefaultSupportNumber. Any code other than 0, 1 or 2, such as 3 or -1, gives
	 * "".
	 */
	public String getProviderDetails(int type) {
		switch (type) {
		case 0:
			return providerName;
		case 1:
			return defaultSupportNumber;
		case 2:
			return updateURL;
		default:
			return "";
		}

	}

	public boolean getCBType() {
		return this.cbType;
	}

	/**
	 * Gives 0 until setCbHangUp has run, because the fallback to DEFAULT_CB_HANGUP is applied only
	 * inside that setter.
	 */
	public int getCBbeforHangUp() {
		return cbHangUp;
	}

	public String getDialAroundPrfx() {
		return dialAroundPrefix;
	}

	public int getGlbRuleSetOpt() {
		return globalRuleSetOption;
	}

	public boolean getCBack() {
		return cbAck;
	}

	public int getCTnumberOption() {
		return globalCTAccessNumberOption;
	}

	public int getCBnumberOption() {
		return globalCBAccessNumberOption;
	}

	/**
	 * Looks up an option by its exact, case-sensitive field name. "globalRuleSetOption" returns
	 * the same value as getGlbRuleSetOpt, while "GlobalRuleSetOption" or an unknown name returns
	 * -1. A null type throws NullPointerException at the first equals call.
	 */
	public int getGeneralGlbParams(String type)
	{
		if(type.equals("globalCBAccessNumberOption"))
			return globalCBAccessNumberOption;

		else if(type.equals("globalCTAccessNumberOption"))
			return globalCTAccessNumberOption;

		else if(type.equals("globalCTPatternOption"))
			return globalCTPatternOption;

		else if(type.equals("globalCBPatternOption"))
			return globalCBPatternOption;

		else if(type.equals("globalRuleSetOption"))
			return globalRuleSetOption;

		// A stored option that is itself -1 can't be told apart from an unknown name by this
		// return value.
		return -1;
	}

	public boolean getDivertCallSupport() {

		return divertSupportCall;
	}


	public String getSerial() {
		return serial;
	}

	public String getDoubleToneToken() {
		return doubleToneToken;
	}

	public String getSerDom() {
		return serDom;
	}

	public String getBin() {
		return binary;
	}

	public int getMenuDiversionMode() {
		return menuDiversionMode;
	}


	public int getActiveMode() {
		return  actvMode;
	}
	public int getTrialNotifications() {
		return trialNotify;
	}
	public float getDelayBeforeInit() {
		return delayBeforeInit;
	}

	public String getCurrentLocation(){
		return currentLocation;
	}

	public String getLicensedTo(){
		return licensedTo;
	}

	public int getAutoPopUp() {
		return  autoPopUp;
	}



	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDefaultSupportNumber(String defSupportNum) {
		this.defaultSupportNumber = defSupportNum;
	}

	public void setUpdateURL(String updateURL) {
		this.updateURL = updateURL;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public void setLockedForIMEI(String lockedForIMEI) {
		this.lockedForIMEI = lockedForIMEI;
	}

	public void setLockedForPIN(String lockedForPIN) {
		this.lockedForPIN = lockedForPIN;
	}

	public void setHomeLocationCode(String homeLocationCode) {
		this.homeLocationCode = homeLocationCode;
	}

	public void setDialAroundPrefix(String dialAroundPrefix) {
		this.dialAroundPrefix = dialAroundPrefix;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setDoubleToneToken(String doubleToneToken) {
		this.doubleToneToken = doubleToneToken;
	}

	public void setBinary(String binary) {
		this.binary = binary;
	}

	public void setSerDom(String serDom) {
		this.serDom = serDom;
	}

	public void setCurrentLocation(String cLocation) {
		this.currentLocation = cLocation;
	}

	public void setLicensedTo(String licensedTO) {
		this.licensedTo = licensedTO;
	}

	public void setDefaultRuleSetID(int defaults) {
		defaultRuleSetID = defaults;
	}

	public  void setGlobalCTPatternOption(int patternOption){

		this.globalCTPatternOption=patternOption;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for empty or non-numeric text such as "" or
	 * "2a", and the field then keeps its previous value; the same holds for every String overload
	 * below that parses an int.
	 */
	public  void setGlobalCTPatternOption(String patternOption){

		this.globalCTPatternOption= Integer.parseInt(patternOption);
	}

	public  void setGlobalCBPatternOption(int patternOption){

		this.globalCBPatternOption=patternOption;
	}

	public  void setGlobalCBPatternOption(String patternOption){

		this.globalCBPatternOption= Integer.parseInt(patternOption);
	}

	public  void setGlobalRuleSetOption(int glbRuleSetOpt){

			this.globalRuleSetOption=glbRuleSetOpt;
	}
	public  void setGlobalRuleSetOption(String glbRuleSetOpt){

		this.globalRuleSetOption = Integer.parseInt(glbRuleSetOpt);
	}


	public  void setGlobalCTAccessNumberOption(int ctOption){

		this.globalCTAccessNumberOption=ctOption;
	}

	public  void setGlobalCTAccessNumberOption(String ctOption){

		this.globalCTAccessNumberOption= Integer.parseInt(ctOption);
	}

	public  void setGlobalCBAccessNumberOption(int cbnumOption){

		this.globalCBAccessNumberOption=cbnumOption;
	}

	public  void setGlobalCBAccessNumberOption(String cbnumOption){

		this.globalCBAccessNumberOption= Integer.parseInt(cbnumOption);
	}


	/**
	 * The name goes through getDiversionModeTypeByStr, so an unrecognised name stores
	 * DIVERSION_MODE_DISABLED instead of raising an error.
	 */
	public void setDiversionMode(String divertMode){
		
		this.diversionMode=getDiversionModeTypeByStr(divertMode);
	}
	/**
	 * Tests the names in order and returns the first match, or DIVERSION_MODE_DISABLED when none
	 * match. The callback, callthrough, auto, dial-around and HTTP names must match exactly, while
	 * the three VOIP names are compared ignoring case. A null argument throws NullPointerException
	 * at the first equals call.
	 */
	public static int getDiversionModeTypeByStr(String divertMode){


		return (divertMode.equals(DiversionModeConst.DIVERSION_MODE_CALLBACK_STR))?DiversionModeConst.DIVERSION_MODE_CALLBACK:
			(divertMode.equals(DiversionModeConst.DIVERSION_MODE_CALLTHROUGH_STR))?DiversionModeConst.DIVERSION_MODE_CALLTHROUGH:
				(divertMode.equals(DiversionModeConst.DIVERSION_MODE_AUTO_STR))?DiversionModeConst.DIVERSION_MODE_AUTO:
					(divertMode.equals(DiversionModeConst.DIVERSION_MODE_DIAL_AROUND_STR))?DiversionModeConst.DIVERSION_MODE_DIALAROUND:
						(divertMode.equalsIgnoreCase(DiversionModeConst.DIVERSION_MODE_VOIP_WIFI_STR))?DiversionModeConst.DIVERSION_MODE_VOIP_WIFI:
							(divertMode.equalsIgnoreCase(DiversionModeConst.DIVERSION_MODE_VOIP_3G_STR))?DiversionModeConst.DIVERSION_MODE_VOIP_3G:
							(divertMode.equals(DiversionModeConst.DIVERSION_MODE_HTTP_CB_STR))?DiversionModeConst.DIVERSION_MODE_HTTP_CB:
									(divertMode.equals(DiversionModeConst.DIVERSION_MODE_HTTP_CT_STR))?DiversionModeConst.DIVERSION_MODE_HTTP_CT:
											(divertMode.equalsIgnoreCase(DiversionModeConst.DIVERSION_MODE_VOIP_ANY_STR))?DiversionModeConst.DIVERSION_MODE_VOIP_ANY:DiversionModeConst.DIVERSION_MODE_DISABLED;

	}
	
	public void setCallbackTimeoutInSeconds(int timeOut){
		
		callbackTimeoutInSeconds=timeOut;
	}
	
	public void setCallbackTimeoutInSeconds(String timeOut){
		
		callbackTimeoutInSeconds=Integer.parseInt(timeOut);
	}

	/**
	 * Parses first, then replaces any value of zero or less with DEFAULT_CB_HANGUP: "25" stores
	 * 25, while "0" or "-3" store 10. Non-numeric text throws NumberFormatException before the
	 * fallback is reached.
	 */
	public void setCbHangUp(String beforeHangup){



		this.cbHangUp= Integer.parseInt(beforeHangup);
		if(cbHangUp<=0)
			cbHangUp= DEFAULT_CB_HANGUP;
	}

	public void setMenuDiversionMode(int mode){

		menuDiversionMode=mode;

	}

	public void setActvMode(int actvMode) {
		this.actvMode = actvMode;
	}
	public void setTrialNotify(int trialNotify) {
		this.trialNotify = trialNotify;
	}
	public void setAutoPopUp(int preActiv) {
		this.autoPopUp = preActiv;
	}
	/**
	 * Any text except exactly "0" gives true, so "1", "false" and "" all turn main mode on; null
	 * throws NullPointerException.
	 */
	public void setMainMode(String mMode){

		this.mainMode=!mMode.equals("0");
	}

	/**
	 * True only for text equal to CB_TYPE_ACTIVE; any other text, including "", gives false.
	 */
	public void setCbType(String cbType) {
		this.cbType=cbType.equals(CB_TYPE_ACTIVE);
	}

	/**
	 * Uses the same rule as setMainMode: only "0" gives false.
	 */
	public void setCbAck(String cbAck) {
		this.cbAck=!cbAck.equals("0");
	}

	public void setDivertSupportCall(boolean divertCall) {
		this.divertSupportCall=divertCall;
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case. So "1" and null both give
	 * false, which is the opposite convention from setMainMode and setCbAck.
	 */
	public void setDivertSupportCall(String divertCall) {
		this.divertSupportCall=Boolean.parseBoolean(divertCall);
	}
	
	public void setAutoDiversionMode(AutoDiversionMode autoDivertMode) {
		this.autoDiversionMode=autoDivertMode;
	}

	public void setDelayBeforeInit(float delayTime) {
		this.delayBeforeInit = delayTime;
	}
	public boolean isDivertLocalCallsHome() {
		return divertLocalCallsHome;
	}
	public void setDivertLocalCallsHome(boolean divertLocalCallsHome) {
		this.divertLocalCallsHome = divertLocalCallsHome;
	}
	
	/**
	 * Uses the same Boolean.parseBoolean rule as setDivertSupportCall(String).
	 */
	public void setDivertLocalCallsHome(String divertLocalCallsHome) {
		this.divertLocalCallsHome = Boolean.parseBoolean(divertLocalCallsHome);;
	}
	public boolean isDivertLocalCallsOutOfHome() {
		return divertLocalCallsOutOfHome;
	}
	public void setDivertLocalCallsOutOfHome(boolean divertLocalCallsOutOfHome) {
		this.divertLocalCallsOutOfHome = divertLocalCallsOutOfHome;
	}
	
	public void setDivertLocalCallsOutOfHome(String divertLocalCallsOutOfHome) {
		this.divertLocalCallsOutOfHome = Boolean.parseBoolean(divertLocalCallsOutOfHome);
	}

	/**
	 * Stores the mode and pushes it into the current autoDiversionMode, so both hold the same
	 * value until one of them is replaced.
	 */
	public void setInHomeLocationDiversionMode(int inHomeLocationDiversionMode){
		this.inHomeLocationDiversionMode=inHomeLocationDiversionMode;
		autoDiversionMode.setInMode(this.inHomeLocationDiversionMode);
		
	}
	/**
	 * Converts the name with getDiversionModeTypeByStr before storing and forwarding it, so an
	 * unknown name becomes DIVERSION_MODE_DISABLED.
	 */
	public void setInHomeLocationDiversionMode(String inHomeLocationDiversionMode){
		this.inHomeLocationDiversionMode = getDiversionModeTypeByStr(inHomeLocationDiversionMode);
		autoDiversionMode.setInMode(this.inHomeLocationDiversionMode);

	}
	
	/**
	 * Not stored in this class; only the held AutoDiversionMode receives it.
	 */
	public void setOutOfHomeLocationDiversionMode(int mode){
		autoDiversionMode.setOutMode(mode);
		
	}
	/**
	 * Passes the text to AutoDiversionMode unconverted, unlike
	 * setInHomeLocationDiversionMode(String), which maps it here first.
	 */
	public void setOutOfHomeLocationDiversionMode(String mode){
		autoDiversionMode.setOutMode(mode);
		
	}
	public void setCdmaConnTimeMs(int cdmaConnTimeMs) {
		this.cdmaConnTimeMs=cdmaConnTimeMs;
	}

	 public void setCdmaConnTimeMs (String cdmaConnTimeMs){
			this.cdmaConnTimeMs=Integer.parseInt( cdmaConnTimeMs);
		}

	 public int getCdmaConnTimeMs(){
			return this.cdmaConnTimeMs;
		}
	
	 public int getPid()
	    {
	    	return pid;
	    }
	    public void setPid(int pid){
			this.pid=pid;
		}
	 public void setPid (String pid)
	    {
		 this.pid=Integer.parseInt(pid);
	    }

      public String getCallControlServer( )
      {
    	  return callControlServer;
      }
	public String getCallControlXServer() {
		return callControlXServer;
	}
	public void setCallControlServer(String callControlServer) {
		this.callControlServer = callControlServer;
	}
	public void setCallControlXServer( String callControlXServer) {
		this.callControlXServer = callControlXServer;
	}
	public String getCallControlUser() {
		return callControlUser;
	}
	public void setCallControlUser(String callControlUser) {
		this.callControlUser = callControlUser;
	}
	public String getCallControlPort() {
		return callControlPort;
	}
	public void setCallControlPort(String callControlPort) {
		this.callControlPort = callControlPort;
	}
	public String getCallControlPwd() {
		return callControlPwd;
	}
	public void setCallControlPwd(String callControlPwd) {
		this.callControlPwd = callControlPwd;
	}
	public String getCallControlConnectType() {
		return callControlConnectType;
	}
	public void setCallControlConnectType(String callControlConnectType) {
		this.callControlConnectType = callControlConnectType;
	}
	public String getCallControlProxy() {
		return callControlProxy;
	}
	public void setCallControlProxy(String callControlProxy) {
		this.callControlProxy = callControlProxy;
	}

	public void setCallControlAppID(String callControlAppID) {
		this.callControlAppID = callControlAppID;
	}
	public String getCallControlAppID() {
		return callControlAppID;
	}

	public int getCallbackTimeoutInSeconds() {
		return callbackTimeoutInSeconds;
	}

	private static final int PROMPT_MODE_OFF = 0;
	
	public int getPromptMode()
	{
		return promptMode;
	}

	public void setPromptMode(int mode)
	{
		promptMode = mode;
	}

	/**
	 * Routes through the int setter after parsing, so both forms end in the same field.
	 */
	public void setPromptMode(String str)
	{
		setPromptMode(Integer.parseInt(str));
	}

	/**
	 * Any nonzero mode counts as on, negative values included.
	 */
	public boolean isPromptModeOn()
	{
		return (promptMode != PROMPT_MODE_OFF);
	}	

	public int getVOIPAutoConnectEn()
	{
		return this.VOIPAutoConnectEn;
	} 
	public void setVOIPAutoConnectEn( int en)
	{
		VOIPAutoConnectEn = en;
	}
	
	public void setVOIPAutoConnectEn( String en )
	{
		setVOIPAutoConnectEn( Integer.parseInt( en ) );
	}

	public int getVOIPAutoConnectVal( )
	{
		return this.VOIPAutoConnectVal;
	}
	public void setVOIPAutoConnectVal( int val )
	{
		VOIPAutoConnectVal = val;
	}
	public void setVOIPAutoConnectVal( String val )
	{
		setVOIPAutoConnectVal( Integer.parseInt( val) );
	}

	public int getVOIPAnyType()
	{
		return this.VOIPAnyType;
	}
	public void setVOIPAnyType( int type )
	{
		this.VOIPAnyType = type;
	}
	public void setVOIPAnyType( String type )
	{
		setVOIPAnyType( Integer.parseInt( type) );
	}

	
	
	
	
	public String getGsmShow() {
		return gsmShow;
	}
	public void setGsmShow(String gsmShow) {
		this.gsmShow = gsmShow;
	}
	public String getGsmHide() {
		return gsmHide;
	}
	public void setGsmHide(String gsmHide) {
		this.gsmHide = gsmHide;
	}
	public String getCdmaShow() {
		return cdmaShow;
	}
	public void setCdmaShow(String cdmaShow) {
		this.cdmaShow = cdmaShow;
	}
	public String getCdmaHide() {
		return cdmaHide;
	}
	public void setCdmaHide(String cdmaHide) {
		this.cdmaHide = cdmaHide;
	}



	public String getEncryptedTrialPeriod() {
		return encryptedTrial;
	}
	public void setEncryptedTrialPeriod(String name) {
		this.encryptedTrial = name;
	}

	public String getEncryptedGVNumber() {
		return encryptedGVNumber;
	}
	public void setEncryptedGVNumber(String name) {
		this.encryptedGVNumber = name;
	}

	public String getPuid() {
		return puid;
	}
	public void setPuid(String name) {
		this.puid = name;
	}

	public String getProxy() {
		return proxy;
	}
	public void setProxy(String name) {
		this.proxy = name;
	}
	public String getProxyPort() {
		return proxyPort;
	}
	public void setProxyPort(String name) {
		this.proxyPort = name;
	}
	public String getProxyUser() {
		return proxyUser;
	}
	public void setProxyUser(String name) {
		this.proxyUser = name;
	}
	public String getProxyPassword() {
		return proxyPassword;
	}
	/**
	 * Both branches store a value equal to the argument. A null argument throws
	 * NullPointerException at the comparison, whereas setProxyUser stores null.
	 */
	public void setProxyPassword(String name) {
		if(name.equalsIgnoreCase(""))
			this.proxyPassword = "";
		else
			this.proxyPassword = name;
	}
	public String getProxyRealm() {
		return proxyRealm;
	}
	public void setProxyRealm(String name) {
		this.proxyRealm = name;
	}
	public String getRegister() {
		return register;
	}
	public void setRegister(String name) {
		this.register = name;
	}
	public String getRegisterPassword() {
		return registerPassword;
	}
	/**
	 * Follows the same rule as setProxyPassword: a null argument throws NullPointerException, and
	 * any other text is stored as given.
	 */
	public void setRegisterPassword(String name) {
		if(name.equalsIgnoreCase(""))
			this.registerPassword = "";
		else
			this.registerPassword = name;
	}
	public String getRegisterRealm() {
		return registerRealm;
	}
	public void setRegisterRealm(String name) {
		this.registerRealm = name;
	}

	public String getRegisterPort() {
		return registerPort;
	}
	public void setRegisterPort(String name) {
		this.registerPort = name;
	}
	public String getRegisterUser() {
		return registerUser;
	}
	public void setRegisterUser(String name) {
		this.registerUser = name;
	}
	public void setEnbl(String value) {this.enbl = value;}

	/**
	 * Returns null if setEnbl has never been called.
	 */
	public String getEnbl(){return this.enbl;} //enabled

}
