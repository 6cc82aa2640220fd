package com.intel.context.item;

import com.intel.context.item.activityrecognition.PhysicalActivity;

import java.util.List;

/** Stand-in for the Intel Context SDK's activity item, which can't be had here: the recognised activities with their probabilities. */
public class ActivityRecognition extends Item {
	private final List<PhysicalActivity> mActivities;

	public ActivityRecognition(List<PhysicalActivity> theActivities) {
		super(ContextType.ACTIVITY_RECOGNITION.name());
		mActivities = theActivities;
	}

	public List<PhysicalActivity> getActivities() {
		return mActivities;
	}
}
