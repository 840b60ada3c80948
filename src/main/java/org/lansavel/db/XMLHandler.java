/*
 * Turns a configuration XML document, fed in by a SAX parser, into configuration objects: general
 * settings, global settings, dial patterns, rule sets, locations and presence accounts.
 * startElement records the element name, empties the text buffer, raises section flags and builds
 * placeholder objects from attributes; characters gathers the element's text; endElement trims
 * that text and hands it to one section parser, then lowers flags and commits the placeholders.
 * The flags, the current tag name and the placeholders are state shared by all three callbacks, so
 * they only work in the start, text, end order SAX delivers. The filled containers are read
 * through the getters once parsing ends.
 */
package org.lansavel.db;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Vector;

import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
	/**
	 * Text of the element now being read. It is replaced on every startElement, so by endElement
	 * it holds that element's text plus any text after its last child.
	 */
	private StringBuffer textBetweenBuf;

	/**
	 * Location being built between the start and end of a location element; it is added to
	 * locationsList at the end tag and then cleared.
	 */
	private LocationElm tempLocationElm;
	/**
	 * Result containers filled during parsing and handed out by the getters.
	 */
	private Vector<LocationElm> locationsList;
	private Vector<PatternElm> patternsList;
	private Vector<Rule> ruleSetsList;
	private GlobalSettings globalSettings;
	private GeneralElements generalElements;

	/**
	 * Presence entry being filled. It is created at each presence start tag and appended to
	 * presence at the matching end tag.
	 */
	private PresencePOJO presenceBean;
	private Vector<PresencePOJO> presence;

	/**
	 * Placeholders built in startElement from attributes and completed or committed when their
	 * text or end tag arrives; each is set back to null once committed.
	 */
	private CatchPrefixElm tempCatchPrefixElm;
	private NodeStr tempNodeStr;
	private NodeInt tempNodeInt;
	private NodeIntArray tempNodeIntArray;
	/**
	 * Rule set ids collected from ruleSetID elements, shared by locations and global settings.
	 * Null means nothing has been collected since the last time the list was attached.
	 */
	private Vector<String> ruleSets;
	/**
	 * Ids given as the direct text of globalRuleSetID elements. They are used only when no
	 * ruleSetID children were collected for that element.
	 */
	private Vector<String> globalRuleSets;

	/**
	 * Section flags set at a section's start tag and cleared at its end tag. parse checks them in
	 * a fixed order (general, globalSettings, patterns, ruleSets, locations), and the first one
	 * set chooses the parser.
	 */
	private boolean inPatterns;
	private boolean inRuleSets;
	private boolean inGlobalSettings;
	private boolean inGeneral;
	private boolean inCatchPrefix;
	private boolean inNoCatchPrefix;
	private boolean inCTAccessNumbers;
	private boolean inCBAccessNumbers;
	private boolean inGlobalSupportNumbers;
	private boolean inGlobalCTPatternIds;
	private boolean inGlobalCBPatternIds;
	private boolean inLocations;
	private boolean inCallControl;
	private boolean inCLIPrefixes;
	private boolean inVoip;
	private boolean inPresence;

	/**
	 * Taken from the configuration element's attributes. They are null when the attribute is
	 * missing, because Attributes.getValue returns null.
	 */
	private String customerNumber;
	private String configVersion;

	/**
	 * Name of the element most recently started. endElement clears it after using it, so when a
	 * container closes, its trailing text matches no setter and the last child's value is not
	 * overwritten.
	 */
	private String localTag;

	/**
	 * Attribute names read from the start tags.
	 */
	private static final String ATTRIBUTE_OPTION = "option";
	private static final String ATTRIBUTE_INTERCEPT = "intercept";
	private static final String ATTRIBUTE_DEFAULT = "default";
	private static final String ATTRIBUTE_PREFIX = "prefix";
	private static final String ATTRIBUTE_IDX = "id";
	private static final String ATTRIBUTE_CUSTOMER_NUMBER = "customerNumber";
	private static final String ATTRIBUTE_VERSION = "version";

	/**
	 * Element names matched against localName; the section parsers compare their text against
	 * localTag.
	 */
	private static final String TAG_GLOBAL_SETTINGS = "globalSettings";
	private static final String TAG_GLOBAL_SUPPORT_NUMBERS = "globalSupportNumbers";
	private static final String TAG_GLOBAL_SUPPORT_NUMBER = "globalSupportNumber";
	private static final String TAG_GLOBAL_CT_ACCESS_NUMBERS = "globalCTAccessNumbers";
	private static final String TAG_GLOBAL_CT_ACCESS_NUMBER = "globalCTAccessNumber";
	private static final String TAG_GLOBAL_CB_ACCESS_NUMBERS = "globalCBAccessNumbers";
	private static final String TAG_GLOBAL_CB_ACCESS_NUMBER = "globalCBAccessNumber";
	private static final String TAG_CB_PATTERN_ID = "CBPatternID";
	private static final String TAG_CT_PATTERN_ID = "CTPatternID";
	private static final String TAG_GLOBAL_CT_PATTERNS_IDS = "globalCTPatternIDs";
	private static final String TAG_GLOBAL_CT_PATTERNS_ID = "globalCTPatternID";
	private static final String TAG_GLOBAL_CB_PATTERNS_IDS = "globalCBPatternIDs";
	private static final String TAG_GLOBAL_CB_PATTERNS_ID = "globalCBPatternID";
	private static final String TAG_RULE_SET_ID_GROUP = "ruleSetIdGroup";
	private static final String TAG_LOCATIONS = "locations";
	private static final String TAG_LOCATION = "location";
	private static final String TAG_LOCATION_CODE = "locationCode";
	private static final String TAG_CT_ACCESS_NUMBER = "CTAccessNumber";
	private static final String TAG_CB_ACCESS_NUMBER = "CBAccessNumber";
	private static final String TAG_SUPPORT_NUMBER_METHOD = "supportNumberMethod";
	private static final String TAG_RULE_SET_ID = "ruleSetID";
	private static final String TAG_RULESETS = "ruleSets";
	private static final String TAG_RULE_SET = "ruleSet";
	private static final String TAG_MIN_NUMBER_LEN_TO_CATCH = "minNumberLenToCatch";
	private static final String TAG_MAX_NUMBER_LEN_TO_CATCH = "maxNumberLenToCatch";
	private static final String TAG_CATCH_PREFIX = "catchPrefix";
	private static final String TAG_NO_CATCH_PREFIX = "noCatchPrefix";
	private static final String TAG_VALUE = "value";
	private static final String TAG_REPLACE_WITH = "replaceWith";
	private static final String TAG_APPEND = "append";
	private static final String TAG_PATTERN = "pattern";
	private static final String TAG_ENBL = "enbl";
	private static final String TAG_LOCKED_FOR_IMEI = "lockedForIMEI";
	private static final String TAG_LOCKED_FOR_PIN = "lockedForPIN";
	private static final String TAG_PATTERNS = "patterns";
	private static final String TAG_PIN = "PIN";
	private static final String TAG_SERIAL = "serial";
	private static final String TAG_HASH1 = "hash1";
	private static final String TAG_HASH2 = "hash2";
	private static final String TAG_HASH3 = "hash3";
	private static final String TAG_HASH4 = "hash4";
	private static final String TAG_INDEX1 = "index1";
	private static final String TAG_INDEX2 = "index2";
	private static final String TAG_BINARY = "binary";
	private static final String TAG_CALL_CONTROL = "callControl";
	private static final String TAG_SERVER = "server";
	private static final String TAG_PORT = "port";
	private static final String TAG_USER = "user";
	private static final String TAG_PASSWORD = "password";
	private static final String TAG_CONNECT_TYPE = "connectType";
	private static final String TAG_XSERVER = "xServer";
	private static final String TAG_APPID = "applicationID";
	private static final String TAG_PROVIDER_NAME = "providerName";
	private static final String TAG_CODE = "Code";
	private static final String TAG_MAIN_MODE = "mainMode";
	private static final String TAG_DIVERT_LOCAL_CALLS_HOME = "divertLocalCallsHome";
	private static final String TAG_DIVERT_LOCAL_CALLS_OUT_HOME = "divertLocalCallsOutOfHome";
	private static final String TAG_DIVERT_SUPPORT_CALL = "divertSupportCall";
	private static final String TAG_CB_TYPE = "cbType";
	private static final String TAG_DOUBLE_TONE_TOKEN = "doubleToneToken";
	private static final String TAG_LICENSED_TO = "licensedTo";
	private static final String TAG_USERNAME = "username";
	private static final String TAG_DISPLY_NAME = "displyName";
	private static final String TAG_TYPE = "type";
	private static final String TAG_CB_ACK = "callbackAck";
	private static final String TAG_PROXY = "proxy";
	private static final String TAG_CLI_PREFIXES = "cliPrefixes";
	private static final String TAG_DIVERSION_MODE = "diversionMode";
	private static final String TAG_PROMPT_MODE = "promptMode";
	private static final String TAG_IN_HOME_LOCATION = "inHomeLocation";
	private static final String TAG_OUT_OF_HOME_LOCATION = "outOfHomeLocation";
	private static final String TAG_CB_TIMEOUT_IN_SECS = "callbackTimeoutInSeconds";
	private static final String TAG_CDMA_CONN_TIME_MS = "cdmaConnectionTimeMs";
	private static final String TAG_HOME_LOCATION_CODE = "homeLocationCode";
	private static final String TAG_GSM_HIDE = "GSM_HIDE";
	private static final String TAG_GSM_SHOW = "GSM_SHOW";
	private static final String TAG_CDMA_HIDE = "CDMA_HIDE";
	private static final String TAG_CDMA_SHOW = "CDMA_SHOW";
	private static final String TAG_SUPPORT_NUMBER = "supportNumber";

	private static final String TAG_GLOBAL_CT_ACCESS_NUM_OPTION = "globalCTAccessNumberOption";
	private static final String TAG_GLOBAL_CB_ACCESS_NUM_OPTION = "globalCBAccessNumberOption";
	private static final String TAG_GLOBAL_CT_PATTERN_OPTION = "globalCTPatternOption";
	private static final String TAG_GLOBAL_CB_PATTERN_OPTION = "globalCBPatternOption";
	private static final String TAG_GLOBAL_RULE_SET_OPTION = "globalRuleSetOption";
	private static final String TAG_CB_TIME_WAIT_BEFORE_HANGUP = "cbTimeToWaitBeforeHangup";
	private static final String TAG_GENERAL = "general";
	private static final String TAG_PID_ANDROID = "androidPID";
	private static final String TAG_VOIP_EN = "VOIPAutoConnectEn";
	private static final String TAG_VOIP_VAL = "VOIPAutoConnectVal";
	private static final String TAG_VOIP_TYPE = "VOIPAnyType";
	private static final String TAG_AUTO_POPUP = "autoPopUp";
	private static final String TAG_SER_DOM = "serDom";
	private static final String TAG_VOIP = "voip";
	private static final String TAG_GLOBAL_RULE_SET_ID = "globalRuleSetID";
	private static final String TAG_IS_SECURE = "isSecure";
	private static final String TAG_IS_ENABLE = "isEnable";
	private static final String TAG_IS_ALLOW_3G = "isAllow3G";
	private static final String TAG_IS_ALLOW_BG = "isAllowBG";
	private static final String TAG_IS_AUTO_LOGIN = "isAutoLogin";

	private static final String TAG_VOIP_PUID = "puid";
	private static final String TAG_VOIP_REGISTER = "registrar";
	/**
	 * Also used as the key for the port stored in the default shared preferences, which
	 * parseGeneralElements checks before using the XML value.
	 */
	public static final String TAG_VOIP_REGISTER_PORT = "registrarPort";
	private static final String TAG_VOIP_REGISTER_USER = "registrarUser";
	private static final String TAG_VOIP_REGISTER_PASSWORD = "registrarPassword";
	private static final String TAG_VOIP_REGISTER_REALM = "registrarRealm";
	private static final String TAG_VOIP_PROXY = "proxy";
	private static final String TAG_VOIP_PROXY_PORT = "proxyPort";
	private static final String TAG_VOIP_PROXY_USER = "proxyUser";
	private static final String TAG_VOIP_PROXY_REALM = "proxyRealm";
	private static final String TAG_VOIP_PROXY_PASSWORD = "proxyPassword";
	private static final String TAG_PRESENCE_ACCOUNTS = "presenceAccounts";
	private static final String TAG_PRESENCE = "presence";
	private static final String TAG_SIP_SERVER = "sipServer";
	private static final String TAG_BROADSOFT_UID = "BroadSoftUserID";
	private static final String TAG_BROADSOFT_PWD = "BroadSoftPassword";

	/**
	 * All state set up in init.
	 */
	public XMLHandler(Context context) {
		super();

		init(context);

	}

	/**
	 * Creates new result containers, rebuilds globalSettings with the given context, and resets
	 * the flags, placeholders and strings listed below. The getters return these fields, so
	 * calling init again drops any earlier results.
	 */
	public void init(Context context) {
		generalElements = new GeneralElements();
		patternsList = new Vector<PatternElm>();
		ruleSetsList = new Vector<Rule>();
		locationsList = new Vector<LocationElm>();
		globalSettings = new GlobalSettings(context);
		locationsList = new Vector<LocationElm>();
		presence = new Vector<PresencePOJO>();

		inPatterns = false;
		inRuleSets = false;
		inGlobalSettings = false;
		inGeneral = false;
		inCatchPrefix = false;
		inNoCatchPrefix = false;
		inCTAccessNumbers = false;
		inCBAccessNumbers = false;
		inGlobalSupportNumbers = false;
		inGlobalCTPatternIds = false;
		inGlobalCBPatternIds = false;
		inLocations = false;
		inCallControl = false;
		inCLIPrefixes = false;
		inVoip = false;

		tempCatchPrefixElm = null;
		tempNodeStr = null;
		tempNodeInt = null;
		tempNodeIntArray = null;
		tempLocationElm = null;
		ruleSets = null;

		customerNumber = "";
		configVersion = "";
		localTag = "";

	}

	/**
	 * Sends an element's text to the parser of the first section flag that is set, so text inside
	 * general never reaches the other parsers. Any exception is printed and swallowed, so one bad
	 * value is skipped and parsing goes on.
	 */
	private void parse(String textBetween) {
		try {
			if (inGeneral) {
				parseGeneralElements(textBetween);
			} else if (inGlobalSettings) {

				parseGlobalSettings(textBetween);

			} else if (inPatterns) {

				parsePatterns(textBetween);

			} else if (inRuleSets) {

				parseRuleSets(textBetween);
			}

			else if (inLocations) {

				parseLocations(textBetween);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	/**
	 * This method is called for "text between the tags".
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text run over several calls, so the pieces are joined here and only
		// read at endElement.
		String textBetween = new String(ch, start, length);
		textBetweenBuf.append(textBetween);

	}

	/**
	 * Only reached from parseGeneralElements when inPresence is set and none of the earlier tag or
	 * section tests matched. The fields go on the entry created by the latest presence start tag.
	 */
	private void parsePresence(String textBetween) {
		String trimmed = textBetween.trim();
		if (TAG_DISPLY_NAME.equals(localTag)) {
			presenceBean.displyName = trimmed;
		} else if (TAG_SERVER.equals(localTag)) {
			presenceBean.server = trimmed;
		} else if (TAG_USERNAME.equals(localTag)) {
			presenceBean.username = trimmed;
		} else if (TAG_PASSWORD.equals(localTag)) {
			presenceBean.password = trimmed;
		} else if (TAG_PORT.equals(localTag)) {
			presenceBean.port = trimmed;
		} else if (TAG_TYPE.equals(localTag)) {
			presenceBean.type = trimmed;
		} else if (TAG_IS_SECURE.equals(localTag)) {
			presenceBean.isSecure = trimmed;
		} else if (TAG_IS_ENABLE.equals(localTag)) {
			presenceBean.isEnable = trimmed;
		} else if (TAG_IS_ALLOW_3G.equals(localTag)) {
			presenceBean.isAllow3G = trimmed;
		} else if (TAG_IS_ALLOW_BG.equals(localTag)) {
			presenceBean.isAllowBG = trimmed;
		} else if (TAG_IS_AUTO_LOGIN.equals(localTag)) {
			presenceBean.isAutoLogin = trimmed;
		}

	}

	private void parseLocations(String textBetween) {
		// The value goes on the location created at the enclosing location start tag. The text has
		// already been trimmed in endElement.
		if (TAG_LOCATION_CODE.equals(localTag)){
			tempLocationElm.setLocationCode(textBetween);
		}
		else if (TAG_CT_ACCESS_NUMBER.equals(localTag))
			tempLocationElm.setCTAccessNumber(textBetween);
		else if (TAG_CB_ACCESS_NUMBER.equals(localTag))
			tempLocationElm.setCBAccessNumber(textBetween);
		else if (TAG_SUPPORT_NUMBER_METHOD.equals(localTag))
			tempLocationElm.setSupportNumberMethod(textBetween);
		else if (TAG_CB_PATTERN_ID.equals(localTag))
			tempLocationElm.setCBPatternID(textBetween);
		else if (TAG_CT_PATTERN_ID.equals(localTag))
			tempLocationElm.setCTPatternID(textBetween);
		else if (TAG_SUPPORT_NUMBER.equals(localTag))
			tempLocationElm.setSupportAccessNumber(textBetween);
		else if (TAG_RULE_SET_ID.equals(localTag)) {
			// Created lazily, so null can keep meaning that no id was collected.
			if (ruleSets == null) {
				ruleSets = new Vector<String>();
			}
			ruleSets.addElement(textBetween);
		}

	}

	/**
	 * Values go on the last Rule in ruleSetsList, which is the one opened by the most recent rule
	 * set start tag. Catch prefix children fill tempCatchPrefixElm, which is attached when
	 * catchPrefix closes. Each value inside noCatchPrefix is set on the rule straight away as a
	 * new NoCatchPrefixElm.
	 */
	private void parseRuleSets(String textBetween) {
		String trimmed = textBetween.trim();
		if (TAG_MIN_NUMBER_LEN_TO_CATCH.equals(localTag))
			this.ruleSetsList.lastElement().setMinNumberLenToCatch(trimmed);
		else if (TAG_MAX_NUMBER_LEN_TO_CATCH.equals(localTag))
			this.ruleSetsList.lastElement().setMaxNumberLenToCatch(trimmed);
		else if (inCatchPrefix && TAG_VALUE.equals(localTag)) {
			tempCatchPrefixElm.setPrefix(trimmed);
		} else if (inCatchPrefix && TAG_REPLACE_WITH.equals(localTag)) {
			tempCatchPrefixElm.setReplaceWith(trimmed);
		} else if (inCatchPrefix && TAG_APPEND.equals(localTag)) {
			tempCatchPrefixElm.setAppend(trimmed);
		} else if (inNoCatchPrefix && TAG_VALUE.equals(localTag)) {
			this.ruleSetsList.lastElement().setNoCatchPrefix(
					new NoCatchPrefixElm(trimmed));
		}

	}

	private void parsePatterns(String textBetween) {
		if (TAG_PATTERN.equals(localTag)) {
			// Fills the flow of the PatternElm created at this pattern's start tag, which has an
			// empty flow until now.
			patternsList.lastElement().setPatternFlow(textBetween);
		}

	}

	/**
	 * Completes the placeholders made from attributes in startElement. An access or support number
	 * given as direct text is added here and the placeholder is nulled, so the null check in
	 * endElement stops a second add. A support number made of name and number children is only
	 * filled here; endElement adds it, because by then localTag is empty and the direct-text
	 * branch does not run. An empty support number with no children is still added by endElement,
	 * with no value set.
	 */
	private void parseGlobalSettings(String textBetween) {
		if (inCTAccessNumbers
				&& TAG_GLOBAL_CT_ACCESS_NUMBER.equals(localTag)) {
			if (tempNodeStr != null) {
				tempNodeStr.setValue(textBetween);
				globalSettings.addGlobalCTNumber(tempNodeStr);
				tempNodeStr = null;
			}
		}
		else if (inCBAccessNumbers
				&& TAG_GLOBAL_CB_ACCESS_NUMBER.equals(localTag)) {
			if (tempNodeStr != null) {
				tempNodeStr.setValue(textBetween);
				globalSettings.addGlobalCBNumber(tempNodeStr);
				tempNodeStr = null;
			}
		} else if (inGlobalSupportNumbers
				&& TAG_GLOBAL_SUPPORT_NUMBER.equals(localTag)) {
			if (tempNodeStr != null && textBetween != null
					&& !textBetween.equals("")) {
				tempNodeStr.setValue(textBetween);
				globalSettings.addGlobalSupportNumber(tempNodeStr);
				tempNodeStr = null;
			}
		} else if (inGlobalSupportNumbers
				&& "name".equals(localTag)) {
					if (tempNodeStr != null) {
						tempNodeStr.setName(textBetween);
					}
		} else if (inGlobalSupportNumbers
				&& "number".equals(localTag)) {
				
					tempNodeStr.setValue(textBetween);
		} else if (inGlobalCBPatternIds
				&& TAG_GLOBAL_CB_PATTERNS_ID.equals(localTag)) {
			// The NodeInt was created at the start tag with its option attribute as the index; the
			// text adds its value, and then it is committed.
			tempNodeInt.setValue(textBetween);
			globalSettings.addGlobalCBPattern(tempNodeInt);
			tempNodeInt = null;
		} else if (inGlobalCTPatternIds
				&& TAG_GLOBAL_CT_PATTERNS_ID.equals(localTag)) {
			tempNodeInt.setValue(textBetween);
			globalSettings.addGlobalCTPattern(tempNodeInt);
			tempNodeInt = null;
		} else if (TAG_RULE_SET_ID.equals(localTag)) {
			// ruleSetID children inside global settings go into the same shared list that
			// locations use; endElement of globalRuleSetID moves them onto tempNodeIntArray.
			if (ruleSets == null) {
				ruleSets = new Vector<String>();
			}
			ruleSets.addElement(textBetween);
		}else if (TAG_GLOBAL_RULE_SET_ID.equals(localTag)) {
			if (globalRuleSets == null) {
				globalRuleSets = new Vector<String>();
			}
			// Direct text of globalRuleSetID, for example <globalRuleSetID
			// option="3">9</globalRuleSetID>, gives the list [9].
			globalRuleSets.addElement(textBetween);
		}
	}

	/**
	 * Tags tested before the inCallControl check are handled the same wherever they appear inside
	 * general. The empty branches for hash, sipServer and BroadSoft tags take those names so their
	 * text cannot fall through to the call control, VoIP or presence branches. Because call
	 * control is tested before VoIP and presence, the shared names server, port, user, password
	 * and proxy go to whichever of those sections is open first in this order.
	 */
	private void parseGeneralElements(String textBetween) {
		if (TAG_PIN.equals(localTag))
			generalElements.setPin(textBetween);
		else if (TAG_CODE.equals(localTag))
			generalElements.setCode(textBetween);
		else if (TAG_PROVIDER_NAME.equals(localTag))
			generalElements.setProviderName(textBetween);
		else if (TAG_MAIN_MODE.equals(localTag))
			generalElements.setMainMode(textBetween);
		else if (TAG_DIVERT_LOCAL_CALLS_HOME.equals(localTag))
			generalElements.setDivertLocalCallsHome(textBetween);
		else if (TAG_DIVERT_LOCAL_CALLS_OUT_HOME.equals(localTag))
			generalElements.setDivertLocalCallsOutOfHome(textBetween);
		else if (TAG_ENBL.equals(localTag))
			generalElements.setEnbl(textBetween);
		else if (TAG_LOCKED_FOR_IMEI.equals(localTag))
			generalElements.setLockedForIMEI(textBetween);
		else if (TAG_LOCKED_FOR_PIN.equals(localTag))
			generalElements.setLockedForPIN(textBetween);
		else if (TAG_HOME_LOCATION_CODE.equals(localTag))
			generalElements.setHomeLocationCode(textBetween);
		else if (TAG_CB_TYPE.equals(localTag))
			generalElements.setCbType(textBetween);
		else if (TAG_CB_ACK.equals(localTag))
			generalElements.setCbAck(textBetween);
		else if (TAG_DIVERSION_MODE.equals(localTag))
			generalElements.setDiversionMode(textBetween);
		else if (TAG_PROMPT_MODE.equals(localTag))
			generalElements.setPromptMode(textBetween);
		else if (TAG_IN_HOME_LOCATION.equals(localTag))
			generalElements.setInHomeLocationDiversionMode(textBetween);
		else if (TAG_OUT_OF_HOME_LOCATION.equals(localTag))
			generalElements.setOutOfHomeLocationDiversionMode(textBetween);
		else if (TAG_CB_TIMEOUT_IN_SECS.equals(localTag))
			generalElements.setCallbackTimeoutInSeconds(textBetween);
		else if (TAG_CDMA_CONN_TIME_MS.equals(localTag))
			generalElements.setCdmaConnTimeMs(textBetween);
		else if (TAG_CB_TIME_WAIT_BEFORE_HANGUP.equals(localTag))
			generalElements.setCbHangUp(textBetween);
		else if (TAG_GLOBAL_CT_PATTERN_OPTION.equals(localTag))
			generalElements.setGlobalCTPatternOption(textBetween);
		else if (TAG_GLOBAL_CB_PATTERN_OPTION.equals(localTag))
			generalElements.setGlobalCBPatternOption(textBetween);
		else if (TAG_GLOBAL_RULE_SET_OPTION.equals(localTag))
			generalElements.setGlobalRuleSetOption(textBetween);
		else if (TAG_GLOBAL_CT_ACCESS_NUM_OPTION.equals(localTag))
			generalElements.setGlobalCTAccessNumberOption(textBetween);
		else if (TAG_GLOBAL_CB_ACCESS_NUM_OPTION.equals(localTag))
			generalElements.setGlobalCBAccessNumberOption(textBetween);
		else if (TAG_DIVERT_SUPPORT_CALL.equals(localTag))
			generalElements.setDivertSupportCall(textBetween);
		else if (TAG_SERIAL.equals(localTag))
			generalElements.setSerial(textBetween);
		else if (TAG_SER_DOM.equals(localTag)) {
			generalElements.setSerDom(textBetween);
		// Hash tags are ignored
		} else if (TAG_HASH1.equals(localTag)) {
		} else if (TAG_HASH2.equals(localTag)) {
		} else if (TAG_HASH3.equals(localTag)) {
		} else if (TAG_HASH4.equals(localTag)) {
		} else if (TAG_BINARY.equals(localTag)) {
			generalElements.setBinary(textBetween);
		} else if (TAG_PID_ANDROID.equals(localTag)) {
			generalElements.setPid(textBetween);
		} else if (TAG_DOUBLE_TONE_TOKEN.equals(localTag)) {
			generalElements.setDoubleToneToken(textBetween);
		} else if (TAG_LICENSED_TO.equals(localTag)) {
			generalElements.setLicensedTo(textBetween);
		} else if (TAG_INDEX1.equals(localTag)) {
			generalElements.setEncryptedTrialPeriod(textBetween);
		} else if (TAG_INDEX2.equals(localTag)) {
			generalElements.setEncryptedGVNumber(textBetween);
		} else if (TAG_SIP_SERVER.equals(localTag)){
		}
		else if (TAG_BROADSOFT_PWD.equals(localTag)) {
		} else if (TAG_BROADSOFT_UID.equals(localTag)) {
		}

		else if (TAG_VOIP_EN.equals(localTag)){
			generalElements.setVOIPAutoConnectEn(textBetween);
		} 
		else if (TAG_VOIP_VAL.equals(localTag)){
			generalElements.setVOIPAutoConnectVal(textBetween);
		}
		else if (TAG_VOIP_TYPE.equals(localTag)){
			generalElements.setVOIPAnyType(textBetween);
		}

		else if (TAG_AUTO_POPUP.equals(localTag)){
			// Non-numeric or empty text throws NumberFormatException, which parse catches, so
			// autoPopUp keeps its earlier value.
			generalElements.setAutoPopUp(Integer.parseInt(textBetween));
		}
		else if (inCallControl) {
			// The same tag names appear in other sections; this flag decides that they set call
			// control fields.
			if (TAG_SERVER.equals(localTag)){
				generalElements.setCallControlServer(textBetween);
			} 
			else if (TAG_XSERVER.equals(localTag)){
				generalElements.setCallControlXServer(textBetween);
			} 
			else if (TAG_PORT.equals(localTag)){
				generalElements.setCallControlPort(textBetween);
			}
			else if (TAG_USER.equals(localTag)){
				generalElements.setCallControlUser(textBetween);
			}
			else if (TAG_PASSWORD.equals(localTag)){
				generalElements.setCallControlPwd(textBetween);
			}
			else if (TAG_CONNECT_TYPE.equals(localTag)){
				generalElements.setCallControlConnectType(textBetween);
			}
			else if (TAG_PROXY.equals(localTag)){
				generalElements.setCallControlProxy(textBetween);
			}
			else if (TAG_APPID.equals(localTag)){
				generalElements.setCallControlAppID(textBetween);
			}
		} else if (inCLIPrefixes) {
			if (TAG_GSM_HIDE.equals(localTag)){
				generalElements.setGsmHide(textBetween);
			} 
			else if (TAG_GSM_SHOW.equals(localTag)){
				generalElements.setGsmShow(textBetween);
			} 
			else if (TAG_CDMA_HIDE.equals(localTag)){
				generalElements.setCdmaHide(textBetween);
			}
			else if (TAG_CDMA_SHOW.equals(localTag)){
				generalElements.setCdmaShow(textBetween);
			}
		} else if (inVoip) {
			if (TAG_VOIP_PUID.equals(localTag)){
				generalElements.setPuid(textBetween);
			} 
			else if (TAG_VOIP_PROXY.equals(localTag)){
				generalElements.setProxy(textBetween);
			}
			else if (TAG_VOIP_PROXY_PORT.equals(localTag)){
				generalElements.setProxyPort(textBetween);
			}
			else if (TAG_VOIP_PROXY_USER.equals(localTag)){
				generalElements.setProxyUser(textBetween);
			}
			else if (TAG_VOIP_PROXY_REALM.equals(localTag)){
				generalElements.setProxyRealm(textBetween);
			}
			else if (TAG_VOIP_PROXY_PASSWORD.equals(localTag)){
				generalElements.setProxyPassword(textBetween);
			}
			else if (TAG_VOIP_REGISTER.equals(localTag)){
				generalElements.setRegister(textBetween);
			}
			else if (TAG_VOIP_REGISTER_PORT.equals(localTag)){
				// A port saved in the preferences takes precedence over the configured one
				Context context = ApplicationContext.get();
				// For example, a stored preference of "5070" wins over the XML text. A missing
				// preference returns the default "", its length is 0, and the XML value is used.
				String registerPort = PreferenceManager.getDefaultSharedPreferences(context)
						.getString(TAG_VOIP_REGISTER_PORT, "");
				if (registerPort.length() > 0) {
					generalElements.setRegisterPort(registerPort);
				} else {
					generalElements.setRegisterPort(textBetween);
				}
			}
			else if (TAG_VOIP_REGISTER_USER.equals(localTag)){
				MmxLog.d("XMLHandler: parseGeneralElements: registrarUser"+textBetween);
				generalElements.setRegisterUser(textBetween);
			}
			else if (TAG_VOIP_REGISTER_PASSWORD.equals(localTag)){
				generalElements.setRegisterPassword(textBetween);
			}
			else if (TAG_VOIP_REGISTER_REALM.equals(localTag)){
				generalElements.setRegisterRealm(textBetween);
			}
		}
		else if(inPresence){
			parsePresence(textBetween);
		}

	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

			// Text is trimmed once here, before dispatch, so every section parser gets it without
			// leading or trailing whitespace.
			String textBetween = textBetweenBuf.toString();
			textBetween = textBetween.trim();

			// Must run before localTag is cleared, because every parser matches on localTag.
			parse(textBetween);

		// Cleared so that a container's end tag, which carries no new localTag, cannot send stray
		// text to the setter of its last child.
		localTag = "";
		try {

			if (localName.equals(TAG_PATTERNS)) {
				inPatterns = false;

			}

			else if (localName.equals(TAG_GENERAL)) {
				inGeneral = false;

			}

			else if (localName.equals(TAG_GLOBAL_SETTINGS)) {
				inGlobalSettings = false;

			}

			else if (localName.equals(TAG_RULESETS)) {
				inRuleSets = false;
			}

			else if (localName.equals(TAG_LOCATIONS)) {
				inLocations = false;
			}

			else if (localName.equals(TAG_CATCH_PREFIX)) {
				inCatchPrefix = false;
				// A catch prefix belongs to the rule opened most recently; the placeholder is
				// nulled so the next catchPrefix starts fresh.
				this.ruleSetsList.lastElement().setCatchPrefix(
						tempCatchPrefixElm);
				tempCatchPrefixElm = null;

			} else if (localName.equals(TAG_NO_CATCH_PREFIX)) {
				inNoCatchPrefix = false;
			}

			else if (localName.equals(TAG_GLOBAL_CT_ACCESS_NUMBERS)) {
				inCTAccessNumbers = false;
			}

			else if (localName.equals(TAG_GLOBAL_CB_ACCESS_NUMBERS)) {
				inCBAccessNumbers = false;
			}

			else if (localName.equals(TAG_GLOBAL_SUPPORT_NUMBERS)) {
				inGlobalSupportNumbers = false;
			}

			else if (localName.equals(TAG_GLOBAL_CT_PATTERNS_IDS)) {
				inGlobalCTPatternIds = false;
			}

			else if (localName.equals(TAG_GLOBAL_CB_PATTERNS_IDS)) {
				inGlobalCBPatternIds = false;
			}else if (localName.equals(TAG_GLOBAL_RULE_SET_ID)) {
				// Ids from ruleSetID children win over direct text. For <globalRuleSetID
				// option="2"><ruleSetID>5</ruleSetID><ruleSetID>7</ruleSetID></globalRuleSetID>
				// the entry gets index 2 and the value [5, 7]. If neither list was filled, the
				// entry is added without a value.
				if (ruleSets != null) {
					tempNodeIntArray.setValue(ruleSets);
					ruleSets = null;
				} else if (globalRuleSets != null){
					tempNodeIntArray.setValue(globalRuleSets);
				}
				this.globalSettings.addGlobalRulesetID(tempNodeIntArray);
				// Both lists are emptied, so the next globalRuleSetID starts with no ids.
				globalRuleSets = null;
				tempNodeIntArray = null;

			}

			else if (inLocations && localName.equals(TAG_LOCATION)) {
				// Ids collected directly inside the location, not inside a group, are attached
				// here before the location is stored.
				if (ruleSets != null) {
					tempLocationElm.setRuleSet(ruleSets);
					ruleSets = null;
				}
				this.locationsList.add(tempLocationElm);
				tempLocationElm = null;
			}

			else if (inLocations && localName.equals(TAG_RULE_SET_ID_GROUP)) {
				// Ids gathered inside a ruleSetIdGroup are attached when the group closes, and the
				// list is reset for what follows.
				tempLocationElm.setRuleSet(ruleSets);
				ruleSets = null;
			}

			else if (inGlobalSupportNumbers
					&& localName.equals(TAG_GLOBAL_SUPPORT_NUMBER)) {
				// Commits support numbers built from name and number children; a number already
				// added by parseGlobalSettings was nulled there and is skipped.
				if (tempNodeStr != null) {
					globalSettings.addGlobalSupportNumber(tempNodeStr);
					tempNodeStr = null;
				}
			}

			else if (inGeneral && localName.equals(TAG_CALL_CONTROL)) {
				// Call control is tracked only inside general, matching the check in startElement.
				inCallControl = false;
			}

			else if (localName.equals(TAG_CLI_PREFIXES))
				inCLIPrefixes = false;
			else if  (localName.equals(TAG_VOIP))
				inVoip = false;

			else if (localName.equals(TAG_PRESENCE))
				presence.add(presenceBean);
			
			else if (localName.equals(TAG_PRESENCE_ACCOUNTS))
				inPresence= false;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Each element starts with an empty buffer, so a container's text before its first child
		// is dropped when that child starts.
		textBetweenBuf = new StringBuffer();
		try {
			// Set before anything else, so the catch block can log the tag even when reading an
			// attribute fails.
			localTag = localName;
			if (localName.equals(TAG_PATTERNS)) {
				inPatterns = true;
			}

			else if (localName.equals(TAG_GENERAL)) {
				inGeneral = true;
			}

			else if (localName.equals(TAG_GLOBAL_SETTINGS)) {
				inGlobalSettings = true;
			}

			else if (localName.equals(TAG_RULESETS)) {
				inRuleSets = true;
			}

			else if (localName.equals(TAG_LOCATIONS)) {
				inLocations = true;
			}

			else if (localName.equals(TAG_CATCH_PREFIX)) {
				inCatchPrefix = true;
				tempCatchPrefixElm = new CatchPrefixElm();
			}

			else if (localName.equals(TAG_NO_CATCH_PREFIX)) {
				inNoCatchPrefix = true;
			}

			else if (localName.equals(TAG_GLOBAL_CT_ACCESS_NUMBERS)) {
				inCTAccessNumbers = true;
			}

			else if (localName.equals(TAG_GLOBAL_CB_ACCESS_NUMBERS)) {
				inCBAccessNumbers = true;
			}

			else if (localName.equals(TAG_GLOBAL_SUPPORT_NUMBERS)) {
				inGlobalSupportNumbers = true;
			}

			else if (localName.equals(TAG_GLOBAL_CT_PATTERNS_IDS)) {
				inGlobalCTPatternIds = true;
			}

			else if (localName.equals(TAG_GLOBAL_CB_PATTERNS_IDS)) {
				inGlobalCBPatternIds = true;
			}

			else if (inGeneral && localName.equals(TAG_CALL_CONTROL)) {
				inCallControl = true;
			}

			else if (localName.equals(TAG_CLI_PREFIXES)){
				inCLIPrefixes = true;
			} 
			else if (localName.equals(TAG_VOIP)){
				inVoip = true;
			}
			else if (localName.equals(TAG_PRESENCE)){
				presenceBean = new PresencePOJO();
			}
			else if (localName.equals(TAG_PRESENCE_ACCOUNTS)){
				inPresence = true;
			}

			// This is for defn in the beginning of the xml file.
			else if (localName.equals("configuration")) {
				// Missing attributes give null here, replacing the empty strings set in init.
				customerNumber = attributes.getValue(ATTRIBUTE_CUSTOMER_NUMBER);
				configVersion = attributes.getValue(ATTRIBUTE_VERSION);
			}

			// Second, separate chain: after the flags above are updated, it builds the placeholder
			// for the element. Integer.parseInt fails on a missing attribute, and the catch block
			// then skips the placeholder.
			int idxAttribute = 0;
			if (inPatterns && localName.equals(TAG_PATTERN)) {
				idxAttribute = Integer.parseInt(attributes
						.getValue(ATTRIBUTE_IDX));
				// For example, <pattern id="4"> adds PatternElm(4, "") to the list; its text
				// arrives at the end tag.
				PatternElm patternNode = new PatternElm(idxAttribute, "");
				patternsList.addElement(patternNode);
			}

			else if (inRuleSets && localName.startsWith(TAG_RULE_SET)
					&& !localName.equals(TAG_RULESETS)) {
				// Any element inside ruleSets whose name begins with ruleSet, other than ruleSets
				// itself, opens a new Rule and must carry an integer id.
				String idValue = attributes.getValue(ATTRIBUTE_IDX);
				idxAttribute = Integer.parseInt(idValue);
				Rule rule = new Rule(idxAttribute);
				ruleSetsList.addElement(rule);
			}

			else if (inGlobalSupportNumbers
					&& localName.equals(TAG_GLOBAL_SUPPORT_NUMBER)) {
				// Boolean.parseBoolean yields true only for a case-insensitive "true", so a
				// missing default attribute gives false. Support numbers take their prefix from
				// the intercept attribute, whereas access numbers use the prefix attribute.
				idxAttribute = Integer.parseInt(attributes
						.getValue(ATTRIBUTE_OPTION));
				boolean defaultAttribute = Boolean.parseBoolean(attributes
						.getValue(ATTRIBUTE_DEFAULT));
				String prefixAttribute = attributes.getValue(ATTRIBUTE_INTERCEPT);
				tempNodeStr = new NodeStr(idxAttribute, defaultAttribute,
						prefixAttribute);
				inGlobalSupportNumbers = true;
			}

			else if (inGlobalCBPatternIds
					&& localName.equals(TAG_GLOBAL_CB_PATTERNS_ID)) {
				idxAttribute = Integer.parseInt(attributes
						.getValue(ATTRIBUTE_OPTION));
				tempNodeInt = new NodeInt(idxAttribute);
			}

			else if (inGlobalCTPatternIds
					&& localName.equals(TAG_GLOBAL_CT_PATTERNS_ID)) {
				idxAttribute = Integer.parseInt(attributes
						.getValue(ATTRIBUTE_OPTION));
				tempNodeInt = new NodeInt(idxAttribute);
			} else if (localName.equals(TAG_GLOBAL_RULE_SET_ID)) {
				idxAttribute = Integer.parseInt(attributes
						.getValue(ATTRIBUTE_OPTION));
				// Created whenever globalRuleSetID starts, whatever section is open, and committed
				// at its end tag.
				tempNodeIntArray = new NodeIntArray(idxAttribute);
			}

			else if (inLocations && localName.equals(TAG_LOCATION)) {
				// The new location collects values until its end tag adds it to locationsList.
				tempLocationElm = new LocationElm();
			}

			else if (inCTAccessNumbers
					&& localName.equals(TAG_GLOBAL_CT_ACCESS_NUMBER)) {
				idxAttribute = Integer.parseInt(attributes
						.getValue(ATTRIBUTE_OPTION));
				boolean defaultAttribute = Boolean.parseBoolean(attributes
						.getValue(ATTRIBUTE_DEFAULT));
				// CT and CB access numbers are built the same way and differ only in which flag
				// and list they use.
				String prefixAttribute = attributes.getValue(ATTRIBUTE_PREFIX);
				tempNodeStr = new NodeStr(idxAttribute, defaultAttribute,
						prefixAttribute);
			}

			else if (inCBAccessNumbers
					&& localName.equals(TAG_GLOBAL_CB_ACCESS_NUMBER)) {
				idxAttribute = Integer.parseInt(attributes
						.getValue(ATTRIBUTE_OPTION));
				boolean defaultAttribute = Boolean.parseBoolean(attributes
						.getValue(ATTRIBUTE_DEFAULT));
				String prefixAttribute = attributes.getValue(ATTRIBUTE_PREFIX);
				tempNodeStr = new NodeStr(idxAttribute, defaultAttribute,
						prefixAttribute);

			}

		} catch (Exception e) {
			// Only this element's placeholder step is lost; parsing goes on with the next event.
			e.printStackTrace();
			MmxLog.d("XMLHandler: startElement: localTag: "+localTag);
		}

	}

	/**
	 * Returns the attribute name, not a parsed value.
	 */
	public static String getATTRIBUTE_VERSION() {
		return ATTRIBUTE_VERSION;
	}

	/**
	 * Null when the configuration element lacked the attribute.
	 */
	public String getCustomerNumber() {
		return customerNumber;
	}

	public String getConfigVersion() {
		return configVersion;
	}

	/**
	 * Returns the handler's own vector, so callers see the same object this handler filled.
	 */
	public Vector<Rule> getRuleSets() {
		return ruleSetsList;
	}

	public Vector<PatternElm> getPatterns() {
		return patternsList;
	}

	public GeneralElements getGeneralElements() {
		return generalElements;
	}

	public GlobalSettings getGlobalSettings() {
		return globalSettings;
	}

	/**
	 * Each entry was committed at its location end tag, with its collected rule set ids attached.
	 */
	public Vector<LocationElm> getLocations() {
		return locationsList;
	}

	/**
	 * Holds one entry per presence element, added in document order.
	 */
	public Vector<PresencePOJO> getPresence(){
		return presence;
	}
}
