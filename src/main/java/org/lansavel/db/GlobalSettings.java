/*
 * Holds the global configuration lists in memory: support numbers, call-through and callback
 * access numbers and patterns, and rulesets keyed by index. Callers fill the lists through the add
 * methods and read them by diversion mode. The getters return the stored vectors themselves, so
 * any change made through them shows up here.
 */
package org.lansavel.db;

import android.content.Context;

import java.util.Vector;

import org.lansavel.R;

public class GlobalSettings {

	/**
	 * Used to look up the default support name.
	 */
	private Context context = null;
	private Vector<NodeStr> globalSupportList = new Vector<NodeStr>();
	private Vector<NodeStr> globalCTAccessList = new Vector<NodeStr>();
	private Vector<NodeStr> globalCBAccessList = new Vector<NodeStr>();
	private Vector<NodeInt> globalCTPatternList = new Vector<NodeInt>();
	private Vector<NodeInt> globalCBPatternList = new Vector<NodeInt>();
	private Vector<NodeIntArray> globalRulesetList = new Vector<NodeIntArray>();

	public GlobalSettings(Context context) {
		this.context = context;
	}

	public Vector<NodeStr> getGlobalAccessNumbersList(int mode) {
		Vector<NodeStr> tmp = new Vector<NodeStr>();

		// A mode that matches neither constant returns a new empty vector, not null.
		switch (mode) {
		case DiversionModeConst.DIVERSION_MODE_CALLTHROUGH:
			tmp = getGlobalCTAccessList();
			break;
		case DiversionModeConst.DIVERSION_MODE_CALLBACK:
			tmp = getGlobalCBAccessList();
			break;
		}

		return tmp;
	}

	public Vector<NodeInt> getGlobalPatternsList(int mode) {
		Vector<NodeInt> tmp = new Vector<NodeInt>();

		// As with access numbers, an unknown mode gives an empty vector.
		switch (mode) {
		case DiversionModeConst.DIVERSION_MODE_CALLTHROUGH:
			tmp = getGlobalCTPatternList();
			break;
		case DiversionModeConst.DIVERSION_MODE_CALLBACK:
			tmp = getGlobalCBPatternList();
			break;
		}

		return tmp;
	}

	/**
	 * A linear search: the first ruleset whose index equals option wins, and null means none
	 * matched.
	 */
	public int[] getGlobalRuleSet(int option) {
		for (int i = 0; i < globalRulesetList.size(); i++) {
			NodeIntArray tmpRule = globalRulesetList.elementAt(i);

			if (tmpRule.getIndex() == option) {
				return tmpRule.getValue();
			}
		}

		return null;
	}

	public void addGlobalCTNumber(NodeStr tmpNode) {
		globalCTAccessList.addElement(tmpNode);
	}

	public void addGlobalCBNumber(NodeStr tmpNode) {
		globalCBAccessList.addElement(tmpNode);
	}

	public void addGlobalSupportNumber(NodeStr aNode) {
		// An empty name is replaced by the localized callSupport string; getName must not return
		// null.
		if (aNode.getName().equals(""))
			aNode.setName(context.getString(R.string.callSupport).toString());
		globalSupportList.addElement(aNode);
	}

	public void addGlobalRulesetID(NodeIntArray aNode) {
		globalRulesetList.addElement(aNode);
	}

	public void addGlobalCTPattern(NodeInt aNode) {
		globalCTPatternList.addElement(aNode);
	}

	public void addGlobalCBPattern(NodeInt aNode) {
		globalCBPatternList.addElement(aNode);
	}

	private Vector<NodeStr> getGlobalCTAccessList() {
		return globalCTAccessList;
	}

	private Vector<NodeStr> getGlobalCBAccessList() {
		return globalCBAccessList;
	}

	public Vector<NodeInt> getGlobalCBPatternList() {
		return globalCBPatternList;
	}

	public Vector<NodeInt> getGlobalCTPatternList() {
		return globalCTPatternList;
	}

	public Vector<NodeStr> getGlobalSupportList() {
		return globalSupportList;
	}

	public void setGlobalCTNumbers(Vector<NodeStr> callThroughList) {
		// Refills the same vector instead of swapping it, so vectors already handed out see the
		// new contents.
		if (globalCTAccessList == null) {
			globalCTAccessList = new Vector<NodeStr>();
		}
		globalCTAccessList.clear();
		for (int i = 0; i < callThroughList.size(); i++) {
			globalCTAccessList.add(callThroughList.elementAt(i));
		}
	}
}
