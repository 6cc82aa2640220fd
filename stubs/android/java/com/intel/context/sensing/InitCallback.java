package com.intel.context.sensing;

import com.intel.context.error.ContextError;

/** Stand-in for the Intel Context SDK's answer to starting the sensing service, which can't be had here. */
public interface InitCallback {
	void onSuccess();

	void onError(ContextError theError);
}
