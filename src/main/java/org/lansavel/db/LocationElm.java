/*
 * Holds one location's dialing settings: a location code, the IDs of its rule sets, pattern IDs
 * and access numbers for call-through and call-back, a support access number and support number
 * method, and a divert-mode override. Each numeric field has an int setter and a String setter,
 * and the String setters parse their input, so text that is not a number throws
 * NumberFormatException. getLocationPatternID chooses between the two pattern IDs by mode.
 */
package org.lansavel.db;

import java.util.Vector;

public class LocationElm {
	private int                supportNumberMethod;
	private int[]              ruleSet;
	private int                cTPatternID; // call through pattern
	private int                cBPatternID; // call Back pattern
	private int                divertModeOverride;
	private String             locationCode;
	private String             supportAccessNumber;
	private String             cTAccessNumber;
	private String             cBAccessNumber;

	/**
	 * Marks everything as unset: -1 for the pattern IDs and the support method, empty strings for
	 * codes and numbers, a null rule set, and DiversionModeConst.DIVERSION_MODE_NA as the
	 * override.
	 */
	public LocationElm() {
		this.supportNumberMethod = -1;
		this.ruleSet = null;
		this.cTPatternID = -1;
		this.cBPatternID = -1;
		this.divertModeOverride = DiversionModeConst.DIVERSION_MODE_NA;
		this.locationCode = "";
		this.supportAccessNumber = "";
		this.cTAccessNumber = "";
		this.cBAccessNumber = "";
	}

	public void setSupportNumberMethod(int supportNumber) {
		supportNumberMethod = supportNumber;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on null or non-numeric text, and the old value
	 * is then kept.
	 */
	public void setSupportNumberMethod(String supportNumber) {
		supportNumberMethod = Integer.parseInt(supportNumber);
	}

	/**
	 * Keeps the caller's array reference, so later changes the caller makes to that array show
	 * through getRuleSet.
	 */
	public void setRuleSet(int[] ruleSet) {
		this.ruleSet = ruleSet;
	}

	/**
	 * Allocates a new array of the vector's size and parses each element in order, so ["3","7"]
	 * gives {3,7}. The field already points to the new array before parsing starts, so a bad
	 * element leaves it partly filled.
	 */
	public void setRuleSet(Vector<String> ruleSet) {
		this.ruleSet = new int[ruleSet.size()];
		for (int i = 0; i < ruleSet.size(); i++) {
			this.ruleSet[i] = Integer.parseInt(ruleSet.elementAt(i));
		}
	}

	public void setCTPatternID(int patternID) {
		this.cTPatternID = patternID;
	}

	public void setCTPatternID(String patternID) {
		this.cTPatternID = Integer.parseInt(patternID);
	}

	public void setCBPatternID(String patternID) {
		this.cBPatternID = Integer.parseInt(patternID);
	}

	public void setCBPatternID(int patternID) {
		this.cBPatternID = patternID;
	}

	public void setDivertModeOverride(int divertModeOverride) {
		this.divertModeOverride = divertModeOverride;
	}

	/**
	 * The conversion from text to a mode number is left to
	 * GeneralElements.getDiversionModeTypeByStr.
	 */
	public void setDivertModeOverride(String divertModeOverride) {
		this.divertModeOverride = GeneralElements.getDiversionModeTypeByStr(divertModeOverride);
	}

	public void setSupportAccessNumber(String supportAccessNumber) {
		this.supportAccessNumber = supportAccessNumber;
	}

	public void setCTAccessNumber(String callThrough) {
		this.cTAccessNumber = callThrough;
	}

	public void setCBAccessNumber(String callBack) {
		this.cBAccessNumber = callBack;
	}

	public LocationElm(String name, String locationCode, String countryCode, int[] ruleSetID,
			String CTAccessNumber, String CBAccessNumber, String supportAccessNumber, int CTPatternID,
			int CBPatternID, int overrideMode, int support, boolean homePrefixes) {
		this.supportNumberMethod = support;
		ruleSet = ruleSetID;
		this.cTPatternID = CTPatternID;
		this.cBPatternID = CBPatternID;
		this.divertModeOverride = overrideMode;
		this.locationCode = locationCode;
		this.supportAccessNumber = supportAccessNumber;
		this.cTAccessNumber = CTAccessNumber;
		this.cBAccessNumber = CBAccessNumber;
	}

	/**
	 * Returns cBPatternID for the call-back mode and cTPatternID for the call-through mode, and -1
	 * for any other mode value.
	 */
	public int getLocationPatternID(int mode) {
		int i = -1;
		switch (mode) {
			case DiversionModeConst.DIVERSION_MODE_CALLBACK:
				i = cBPatternID;
				break;
			case DiversionModeConst.DIVERSION_MODE_CALLTHROUGH:
				i = cTPatternID;
				break;
			default:
				break;
		}

		return i;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public int getSupportNumberMethod() {
		return supportNumberMethod;
	}

	public int getDivertModeOverride() {
		return divertModeOverride;
	}

	/**
	 * This is the stored array itself, not a copy.
	 */
	public int[] getRuleSet() {
		return ruleSet;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public String getLocationCTAccessNum() {
		return cTAccessNumber;
	}

	public String getLocationCBAccessNum() {
		return cBAccessNumber;
	}

	public String getLocationSupportNum() {
		return supportAccessNumber;
	}
}
