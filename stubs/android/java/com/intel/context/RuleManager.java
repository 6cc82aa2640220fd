package com.intel.context;

/** Stand-in for the Intel Context SDK's rule manager, which can't be had here: holds how rules are evaluated. */
public class RuleManager {
	public enum RULE_OPERATION_MODE {
		FAST
	}

	private RULE_OPERATION_MODE mMode;

	public void setOperationMode(RULE_OPERATION_MODE theMode) {
		mMode = theMode;
	}
}
