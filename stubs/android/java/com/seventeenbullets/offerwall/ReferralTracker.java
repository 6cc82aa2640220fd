package com.seventeenbullets.offerwall;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the offer wall SDK's install referrer tracker (the SDK is not part of this build):
 * it keeps the install's referrer in the offer wall's preferences.
 */
public class ReferralTracker {
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null)
			context.getSharedPreferences("OfferWallPrefrences", Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
	}
}
