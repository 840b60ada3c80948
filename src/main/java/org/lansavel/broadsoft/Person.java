package org.lansavel.broadsoft;

import java.io.Serializable;

/**
 * One directory entry, as the local Directory tables store it. String fields start as "" so they
 * can be bound to the insert statement as they are.
 */
public class Person implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String lastName = "";
	private String firstName = "";
	private String name = "";
	private String number = "";
	private String extension = "";
	private String mobile = "";
	private String emailAddress = "";
	private String department = "";
	private String userId = "";
	private String title = "";
	private long date;
	private int presence;
	private int dnd;
	private int offHook;

	public Person() {
	}

	public Person(String name, String number) {
		this.name = name;
		this.number = number;
	}

	/**
	 * The last name, a space and the first name (the space only when both are there); the name
	 * when both parts are empty.
	 */
	public String getNameFromLastFirst() {
		String x = "";
		if (lastName != null) {
			x = lastName;
		}
		if (firstName != null && firstName.length() > 0) {
			if (x.length() > 0)
				x += " ";
			x += firstName;
		}
		return x.length() > 0 ? x : name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getPresence() {
		return presence;
	}

	public void setPresence(int presence) {
		this.presence = presence;
	}

	public int getDnd() {
		return dnd;
	}

	public void setDnd(int dnd) {
		this.dnd = dnd;
	}

	public int getOffHook() {
		return offHook;
	}

	public void setOffHook(int offHook) {
		this.offHook = offHook;
	}

	@Override
	public String toString() {
		return "Person [id=" + id + ", name=" + name + ", number=" + number + ", userId=" + userId + "]";
	}
}
