package com.intel.context.item;

/** Stand-in for the Intel Context SDK's battery item, which can't be had here: level in percent and whether it is plugged in. */
public class Battery extends Item {
	private final int mLevel;
	private final boolean mPlugged;

	public Battery(int theLevel, boolean thePlugged) {
		super(ContextType.BATTERY.name());
		mLevel = theLevel;
		mPlugged = thePlugged;
	}

	public int getLevel() {
		return mLevel;
	}

	public boolean getPlugged() {
		return mPlugged;
	}
}
