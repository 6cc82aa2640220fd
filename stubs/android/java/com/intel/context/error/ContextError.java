package com.intel.context.error;

/** Stand-in for the Intel Context SDK's error, which can't be had here: carries the failure's message. */
public class ContextError {
	private final String mMessage;

	public ContextError(String theMessage) {
		mMessage = theMessage;
	}

	public String getMessage() {
		return mMessage;
	}
}
