/*
 * Carries a message meant for the user, which is also the exception message, along with a numeric
 * code kept beside it.
 */
package com.ixrino.calrec.bo;

/**
 * A failure whose message can be shown to the user as it is.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private String userMessage;
	private int code;

	public ServiceException(String userMessage, int code) {
		super(userMessage);
		this.userMessage = userMessage;
		this.code = code;
	}

	public String getUserMessage() {
		return userMessage;
	}
}
