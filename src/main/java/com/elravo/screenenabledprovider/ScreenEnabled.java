package com.elravo.screenenabledprovider;

import com.intel.context.item.Item;

/**
 * The item of the custom screen sensor: whether the screen was turned on.
 */
public class ScreenEnabled extends Item {
	private final boolean mScreenEnabled;

	public ScreenEnabled(String theContextType, boolean theScreenEnabled) {
		super(theContextType);
		mScreenEnabled = theScreenEnabled;
	}

	public boolean getScreenEnabled() {
		return mScreenEnabled;
	}
}
