package com.facebook;

/** Stand-in for the Facebook SDK's error of a dialog or login the user closed. */
public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
