package com.intel.context.rules.action;

import android.content.Context;

/** Stand-in for the Intel Context SDK's rule action, which can't be had here: run when a rule comes true. */
public interface IRuleAction {
	void execute(Context theContext);
}
