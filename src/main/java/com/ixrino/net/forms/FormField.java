/*
 * An immutable pair of a form field id and the string value posted for it.
 */
package com.ixrino.net.forms;

/**
 * One field of a stats form: its id and the value sent for it.
 */
public class FormField {

	private String id;
	private String statData;

	public FormField(String id, String statData) {
		this.id = id;
		this.statData = statData;
	}

	public String getId() {
		return id;
	}

	public String getStatData() {
		return statData;
	}
}
