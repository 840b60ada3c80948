package org.lansavel.db;

/**
 * Class to encapsulate a string, with an optional name and prefix, for
 * storage in database.
 */
public class NodeStr extends Node {

	private String name;
	private String value;
	private String prefix;

	/**
	 * Constructs a NodeStr object, using default values for the
	 * value and for whether or not this is a default value.
	 */
	public NodeStr() {
		// All constructors chain to the five-argument one, so prefix is never null.
		this(-1, "", false, "", "");
	}

	/**
	 * Constructs a NodeStr object.
	 * 
	 * @param index the node ID
	 * @param value the value
	 * @param defaultVal true if this is a default value
	 */
	public NodeStr(int index, String value, boolean defaultVal) {
		this(index, value, defaultVal, "", "");
	}

	/**
	 * Constructs a NodeStr object.
	 * 
	 * @param index the node ID
	 * @param defaultVal true if this is a default value
	 * @param prefix the prefix
	 */
	public NodeStr(int index, boolean defaultVal, String prefix) {
		// The value is set to the empty string here, not null.
		this(index, "", defaultVal, prefix, "");
	}

	/**
	 * Constructs a NodeStr object.
	 * 
	 * @param index the node ID
	 * @param value the value
	 * @param defaultVal true if this is a default value
	 * @param prfx the prefix, null is stored as ""
	 * @param name the name
	 */
	public NodeStr(int index, String value, boolean defaultVal, String prfx, String name) {
		// Only the prefix is turned from null into "". A null value or name is stored as null.
		String s = prfx;
		if (s == null)
			s = "";
		this.name = name;
		this.value = value;
		this.prefix = s;
		setDefault(defaultVal);
		setIndex(index);
	}

	/**
	 * Sets the value of this object.
	 *
	 * @param val the value
	 */
	public void setValue(String val) {
		this.value = val;
	}

	/**
	 * Returns the value stored in this object.
	 *
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Returns the name stored in this object.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the prefix stored in this object.
	 *
	 * @return the prefix
	 */
	public String getPrfx() {
		return prefix;
	}

	/**
	 * Sets the name of this object.
	 *
	 * @param name the name
	 */
	public void setName(String name) {
		this.name = name;
	}

}
