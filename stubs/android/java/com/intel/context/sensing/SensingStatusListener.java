package com.intel.context.sensing;

import com.intel.context.error.ContextError;

/** Stand-in for the Intel Context SDK's listener of the sensing service's state, which can't be had here. */
public interface SensingStatusListener {
	void onEvent(SensingEvent theEvent);

	void onFail(ContextError theError);
}
