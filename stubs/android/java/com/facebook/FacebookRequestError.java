package com.facebook;

/** Stand-in for the Facebook SDK's Graph error: code, type and message, as the graph (Graph) gave them. */
public class FacebookRequestError {
	private final int code;
	private final String type;
	private final String message;

	FacebookRequestError(int code, String type, String message) {
		this.code = code;
		this.type = type;
		this.message = message;
	}

	@Override
	public String toString() {
		return "{errorCode: " + code + ", errorType: " + type + ", errorMessage: " + message + "}";
	}
}
