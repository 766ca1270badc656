/*
 * A stats form: set the context first, then read its URL and fields.
 */
package com.ixrino.net.forms;

import android.content.Context;

import java.util.List;

/**
 * A stats form: where it is posted and what it holds.
 */
public interface IFormData {

	void setContext(Context context);

	String getFormUrl();

	List<FormField> getFormData();
}
