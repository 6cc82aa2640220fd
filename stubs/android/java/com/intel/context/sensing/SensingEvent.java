package com.intel.context.sensing;

/** Stand-in for the Intel Context SDK's sensing event, which can't be had here: what happened to the sensing service. */
public class SensingEvent {
	private final String mDescription;

	public SensingEvent(String theDescription) {
		mDescription = theDescription;
	}

	public String getDescription() {
		return mDescription;
	}
}
