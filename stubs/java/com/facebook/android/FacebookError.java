/*
 * Stand-in for the Facebook sign-in client's error (see Facebook).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
