package com.intel.context.item;

import com.intel.context.item.terminalcontext.Face;

/** Stand-in for the Intel Context SDK's terminal item, which can't be had here: which face of the device is up. */
public class TerminalContext extends Item {
	private final Face mFace;

	public TerminalContext(Face theFace) {
		super(ContextType.TERMINAL_CONTEXT.name());
		mFace = theFace;
	}

	public Face getFace() {
		return mFace;
	}
}
