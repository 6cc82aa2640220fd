package com.google.android.gms.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services' sign-in (GoogleAuthUtil), which can't be had here: issues a
 * token for an account and scope once and hands the same token back until the process ends.
 */
public final class GoogleAuthUtil {
	private static final Map<String, String> sTokens = new HashMap<String, String>();

	private GoogleAuthUtil() {}

	public static synchronized String getToken(Context theContext, String theAccount, String theScope) {
		String aKey = theAccount + " " + theScope;
		if (!sTokens.containsKey(aKey))
			sTokens.put(aKey, UUID.randomUUID().toString());
		return sTokens.get(aKey);
	}
}
