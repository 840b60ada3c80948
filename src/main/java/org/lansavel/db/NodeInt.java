package org.lansavel.db;

/**
 * Class to encapsulate an integer for storage in database.
 */
public class NodeInt extends Node {

	private int value;

	/**
	 * Constructs a NodeInt object, using default values for the
	 * value and for whether or not this is a default value.
	 */
	public NodeInt() {
		// -1 marks no value. index stays -1 and isDefault stays false, as set by Node.
		value = -1;
	}

	/**
	 * Constructs a NodeInt object.
	 * 
	 * @param index the node ID
	 * @param value the value
	 * @param defaultVal true if this is a default value
	 */
	public NodeInt(int index, int value, boolean defaultVal) {
		this.value = value;
		setDefault(defaultVal);
		setIndex(index);
	}

	/**
	 * Constructs a NodeInt object, using default value for the value
	 * (i.e. -1).
	 * 
	 * @param index the node ID
	 */
	public NodeInt(int index) {
		// The value defaults to -1 and isDefault to false.
		this(index, -1, false);
	}

	/**
	 * Sets the value of this object.
	 *
	 * @param val the value
	 */
	public void setValue(int val) {
		this.value = val;
	}

	/**
	 * Sets the value of this object.
	 *
	 * @param val a String representation of the desired value
	 */
	public void setValue(String val) {
		// Integer.parseInt throws NumberFormatException on non-numeric or null input, and the old
		// value is kept.
		this.value = Integer.parseInt(val);
	}

	/**
	 * Returns the value stored in this object.
	 *
	 * @return the value
	 */
	public int getValue() {
		return value;
	}

}
