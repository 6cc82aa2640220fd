package com.facebook;

import android.content.Context;
import android.os.Bundle;

/** Stand-in for the Facebook SDK's app event logger: events go to the in-memory graph's app "activities" edge. */
public class AppEventsLogger {
	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		Graph.event(eventName, null, null);
	}

	public void logEvent(String eventName, Bundle parameters) {
		Graph.event(eventName, null, parameters);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		Graph.event(eventName, valueToSum, parameters);
	}
}
