package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads listener (the ads SDK is not part of this build). */
public abstract class AdListener {
	public void onAdLoaded() {}

	public void onAdFailedToLoad(int errorCode) {}
}
