package org.lansavel.db;

import java.util.Vector;

/**
 * Class to encapsulate an array of integers for storage in database.
 */
public class NodeIntArray extends Node {

	private int[] value;

	/**
	 * Constructs a NodeIntArray object, using default values.
	 */
	public NodeIntArray() {
		// null means no value, which is different from an empty array.
		value = null;
	}

	/**
	 * Constructs a NodeIntArray object.
	 * 
	 * @param index the node ID
	 * @param value the value
	 * @param defaultVal true if this is a default value
	 */
	public NodeIntArray(int index, int[] value, boolean defaultVal) {
		this.value = value;
		setDefault(defaultVal);
		setIndex(index);
	}

	/**
	 * Constructs a NodeIntArray object.
	 * 
	 * @param index the node ID
	 */
	public NodeIntArray(int index) {
		value = null;
		setDefault(false);
		setIndex(index);
	}

	/**
	 * Sets the value of this object.
	 *
	 * @param val the new value
	 */
	public void setValue(int[] val) {
		// The array is stored without a copy, so the caller's later changes show through getValue.
		this.value = val;
	}

	/**
	 * Sets the value of this object. Converts the Vector of Strings
	 * to an array of integers.
	 *
	 * @param val a vector of Strings representing numbers
	 */
	public void setValue(Vector<String> val) {
		// value is replaced before parsing. A non-numeric element throws and leaves zeros from
		// that position on; for example ["3","x"] leaves [3,0].
		this.value = new int[val.size()];
		for (int i = 0; i < val.size(); i++) {
			this.value[i] = Integer.parseInt(val.elementAt(i));
		}
	}

	/**
	 * Returns the value stored in this object.
	 *
	 * @return the value
	 */
	public int[] getValue() {
		return value;
	}

}
