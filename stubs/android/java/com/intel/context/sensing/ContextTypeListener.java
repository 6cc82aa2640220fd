package com.intel.context.sensing;

import com.intel.context.error.ContextError;
import com.intel.context.item.Item;

/** Stand-in for the Intel Context SDK's listener of one context type's items, which can't be had here. */
public interface ContextTypeListener {
	void onReceive(Item theItem);

	void onError(ContextError theError);
}
