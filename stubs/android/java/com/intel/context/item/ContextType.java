package com.intel.context.item;

/** Stand-in for the Intel Context SDK's context types, which can't be had here. */
public enum ContextType {
	BATTERY,
	DATE,
	PLACE,
	ACTIVITY_RECOGNITION,
	TERMINAL_CONTEXT
}
