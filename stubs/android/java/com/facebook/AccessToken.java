package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stand-in for the Facebook SDK's access token: token, expiry and permissions. */
public class AccessToken {
	/** How long a token lasts when no expiry is given. */
	static final long LIFETIME = 60L * 24 * 60 * 60 * 1000;

	final String token;
	final Date expires;
	final List<String> permissions;

	private AccessToken(String token, Date expires, List<String> permissions) {
		this.token = token;
		this.expires = expires;
		this.permissions = permissions;
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
			Object accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, expirationTime != null ? expirationTime : new Date(System.currentTimeMillis() + LIFETIME),
				permissions != null ? permissions : new ArrayList<String>());
	}
}
