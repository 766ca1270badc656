/*
 * Keeps contacts in the order they were added. getContacts returns the live list, so changes made
 * through it go into this object.
 */
package com.ixrino.calrec.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The always-record list, stored as one serialized preference.
 */
public class SavedContacts implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Contact> contacts = new ArrayList<Contact>();

	public void addContact(Contact contact) {
		contacts.add(contact);
	}

	public boolean hasContacts() {
		return !contacts.isEmpty();
	}

	public List<Contact> getContacts() {
		return contacts;
	}
}
