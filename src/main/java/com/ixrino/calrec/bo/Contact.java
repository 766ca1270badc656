/*
 * Holds one name and phone number, and is Serializable so it can be stored inside SavedContacts.
 */
package com.ixrino.calrec.bo;

import java.io.Serializable;

/**
 * A name and number of the always-record list.
 */
public class Contact implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String number;

	public Contact(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}
}
