package com.facebook;

/** Stand-in for the Facebook SDK's audience of what the app posts; the login screen shows it. */
public enum SessionDefaultAudience {
	FRIENDS
}
