package com.intel.context.item.activityrecognition;

/** Stand-in for the Intel Context SDK's recognised activity, which can't be had here: an activity and its probability in percent. */
public class PhysicalActivity {
	private final ActivityName mActivity;
	private final int mProbability;

	public PhysicalActivity(ActivityName theActivity, int theProbability) {
		mActivity = theActivity;
		mProbability = theProbability;
	}

	public ActivityName getActivity() {
		return mActivity;
	}

	public int getProbability() {
		return mProbability;
	}
}
