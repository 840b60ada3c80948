/*
 * Holds a single prefix string, and its setter always reports ErrorCodesInterface.ERR_SUCCESS.
 */
package org.lansavel.db;

public class NoCatchPrefixElm {
	private String prefix;

	public NoCatchPrefixElm() {
		prefix = "";
	}

	public NoCatchPrefixElm(String prefix) {
		this.prefix = prefix;
	}

	public int setNoCatchPrefix(String prefix) {
		this.prefix = prefix;
		return ErrorCodesInterface.ERR_SUCCESS;
	}

	public String getNoCatchPrefix() {
		return prefix;
	}
}
