package org.lansavel.db;

import java.io.Serializable;

/**
 * A named phone number of the remote office, simultaneous ringing or white lists; active marks the
 * one in use. Two contacts are equal when name and number are.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String number;
	private boolean active;

	public Contact(String name, String number) {
		this(name, number, false);
	}

	public Contact(String name, String number, boolean active) {
		this.name = name;
		this.number = number;
		this.active = active;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Contact))
			return false;
		Contact other = (Contact) o;
		return equal(name, other.name) && equal(number, other.number);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) * 31 + (number == null ? 0 : number.hashCode());
	}

	@Override
	public String toString() {
		return name == null || name.length() == 0 ? number : name + " " + number;
	}
}
