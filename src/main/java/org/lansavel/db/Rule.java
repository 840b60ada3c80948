/*
 * Describes a number-catching rule: an ID, minimum and maximum number lengths, a home-prefixes
 * flag, and ordered lists of catch and no-catch prefixes. Both constructors set the scalar fields
 * through setRule and then start with empty lists, which grow only by appending. The String length
 * setters parse with Integer.parseInt.
 */
package org.lansavel.db;

import java.util.Vector;

public class Rule {
	private int                      ruleId;
	private int                      minNumberLenToCatch;
	private int                      maxNumberLenToCatch;
	private boolean                  homePrefixes;
	private Vector<CatchPrefixElm>   catchPrefixList;
	private Vector<NoCatchPrefixElm> noCatchPrefixList;

	/**
	 * Lengths start at 0 and homePrefixes at false until they are set.
	 */
	public Rule(int id) {
		setRule(id, 0, 0, false);
		catchPrefixList = new Vector<CatchPrefixElm>();
		noCatchPrefixList = new Vector<NoCatchPrefixElm>();
	}

	public void setMinNumberLenToCatch(int minNumberLenToCatch) {
		this.minNumberLenToCatch = minNumberLenToCatch;
	}

	public void setMinNumberLenToCatch(String minNumberLenToCatch) {
		this.minNumberLenToCatch = Integer.parseInt(minNumberLenToCatch);
	}

	public void setMaxNumberLenToCatch(int maxNumberLenToCatch) {
		this.maxNumberLenToCatch = maxNumberLenToCatch;
	}

	public void setMaxNumberLenToCatch(String maxNumberLenToCatch) {
		this.maxNumberLenToCatch = Integer.parseInt(maxNumberLenToCatch);
	}

	public Rule(int id, int minLen, int maxLen, boolean homePrfx) {
		setRule(id, minLen, maxLen, homePrfx);
		catchPrefixList = new Vector<CatchPrefixElm>();
		noCatchPrefixList = new Vector<NoCatchPrefixElm>();
	}

	/**
	 * Leaves both prefix lists untouched, so prefixes added earlier survive a reset of the scalar
	 * fields.
	 */
	public void setRule(int id, int minLen, int maxLen, boolean homePrfx) {
		ruleId = id;
		minNumberLenToCatch = minLen;
		maxNumberLenToCatch = maxLen;
		homePrefixes = homePrfx;
	}

	/**
	 * Appends rather than replaces; the same element added twice appears twice.
	 */
	public void setCatchPrefix(CatchPrefixElm catchPrefix) {
		catchPrefixList.addElement(catchPrefix);
	}

	public void setNoCatchPrefix(NoCatchPrefixElm noCatchPrefix) {
		noCatchPrefixList.addElement(noCatchPrefix);
	}

	public int getRuleID() {
		return ruleId;
	}

	public int getMinLen() {
		return minNumberLenToCatch;
	}

	public int getMaxLen() {
		return maxNumberLenToCatch;
	}

	/**
	 * Returns the live vector, so the caller's changes alter this rule's list.
	 */
	public Vector<CatchPrefixElm> getCatchPrefixes() {
		return catchPrefixList;
	}

	public Vector<NoCatchPrefixElm> getNoCatchPrefixes() {
		return noCatchPrefixList;
	}

	public boolean getHomePrefix() {
		return homePrefixes;
	}
}
