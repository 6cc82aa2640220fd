/*
 * Constraint that holds when the activity last recorded by ContextSensing equals the one picked
 * from the type string. The constructor maps "Sedentary", "Walking", "Running", "Biking", "InCar"
 * and "InTrain" to ActivityName values; any other string keeps NONE. Meets returns mNot until
 * activity recognition is initialised.
 */
package com.elravo.fzmobile.context.constrains;

import com.elravo.fzmobile.context.ContextSensing;
import com.intel.context.item.ContextType;
import com.intel.context.item.activityrecognition.ActivityName;

//////////////////////////////////////////////////////////////////////
public class ActivityConstrain extends Constrain {

	////////////////////////////////////////////////////////
	private ActivityName mActivityName = ActivityName.NONE;
	
	//--------------------------------------------------------------------
	public ActivityConstrain( String theType, ContextSensing theSensing ){
		super( theType, theSensing, ContainType.CT_ACTIVITY );
		
		if( theType.equals("Sedentary") ){ mActivityName = ActivityName.SEDENTARY; }
		if( theType.equals("Walking") ){ mActivityName = ActivityName.WALKING; }
		if( theType.equals("Running") ){ mActivityName = ActivityName.RUNNING; }
		if( theType.equals("Biking") ){ mActivityName = ActivityName.BIKING; }
		if( theType.equals("InCar") ){ mActivityName = ActivityName.INCAR; }
		if( theType.equals("InTrain") ){ mActivityName = ActivityName.INTRAIN; }
	}

	//--------------------------------------------------------------------
	@Override
	public boolean Meets (){
		// mNot is false unless set, so by default the constraint fails before sensing is ready.
		if( !mSensing.IsInited( ContextType.ACTIVITY_RECOGNITION ) ) return mNot;
		return mSensing.mActivityWas == mActivityName;
	}
}
//////////////////////////////////////////////////////////////////////
