/*
 * Constraint met when ContextSensing reports a holiday; the type string is only stored. Returns
 * mNot until date sensing is initialised.
 */
package com.elravo.fzmobile.context.constrains;

import com.elravo.fzmobile.context.ContextSensing;
import com.intel.context.item.ContextType;

//////////////////////////////////////////////////////////////////////
public class HolidayConstrain extends Constrain {

	//--------------------------------------------------------------------
	public HolidayConstrain( String theType, ContextSensing theSensing ){
		super( theType, theSensing, ContainType.CT_HOLIDAY );
	}

	//--------------------------------------------------------------------
	@Override
	public boolean Meets (){
		// mNot is false unless set, so the constraint fails before date sensing is ready.
		if( !mSensing.IsInited( ContextType.DATE ) ) return mNot;
		return mSensing.mIsHoliday;
	}	
}
//////////////////////////////////////////////////////////////////////
