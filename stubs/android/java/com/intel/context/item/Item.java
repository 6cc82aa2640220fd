package com.intel.context.item;

/** Stand-in for the Intel Context SDK's sensed item, which can't be had here: names the context type it belongs to. */
public class Item {
	private final String mContextType;

	public Item(String theContextType) {
		mContextType = theContextType;
	}

	public String getContextType() {
		return mContextType;
	}
}
