package com.intel.context.item.cloud;

import com.intel.context.item.ContextType;
import com.intel.context.item.Item;

/** Stand-in for the Intel Context SDK's place item, which can't be had here: the kind of place, e.g. "home". */
public class Place extends Item {
	private final String mType;

	public Place(String theType) {
		super(ContextType.PLACE.name());
		mType = theType;
	}

	public String getType() {
		return mType;
	}
}
