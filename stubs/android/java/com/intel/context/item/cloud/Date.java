package com.intel.context.item.cloud;

import com.intel.context.item.ContextType;
import com.intel.context.item.Item;

/** Stand-in for the Intel Context SDK's date item, which can't be had here: whether the day is a holiday. */
public class Date extends Item {
	private final boolean mHoliday;

	public Date(boolean theHoliday) {
		super(ContextType.DATE.name());
		mHoliday = theHoliday;
	}

	public boolean isHoliday() {
		return mHoliday;
	}
}
