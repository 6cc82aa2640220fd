package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads request (the ads SDK is not part of this build). */
public class AdRequest {
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	private AdRequest() {}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
