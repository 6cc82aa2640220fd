package com.intel.context.item.terminalcontext;

/** Stand-in for the Intel Context SDK's device faces, which can't be had here. */
public enum Face {
	FACE_UNKNOWN,
	FACE_UP,
	FACE_DOWN
}
