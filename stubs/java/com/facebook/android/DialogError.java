/*
 * Stand-in for the Facebook sign-in client's dialog error (see Facebook).
 */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
