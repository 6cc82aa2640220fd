package com.intel.context.item.activityrecognition;

/** Stand-in for the Intel Context SDK's activity names, which can't be had here. */
public enum ActivityName {
	NONE,
	SEDENTARY,
	WALKING,
	RUNNING,
	BIKING,
	INCAR,
	INTRAIN
}
