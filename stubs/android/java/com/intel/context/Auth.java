package com.intel.context;

import android.app.Activity;

/** Stand-in for the Intel Context SDK's authorisation, which can't be had here: one per process, inited once sensing has started. */
public class Auth {
	private static Auth sInstance;
	static volatile boolean sInit = false;

	public static synchronized Auth getInstance(Activity theActivity) {
		if (sInstance == null)
			sInstance = new Auth();
		return sInstance;
	}

	public boolean isInit() {
		return sInit;
	}
}
