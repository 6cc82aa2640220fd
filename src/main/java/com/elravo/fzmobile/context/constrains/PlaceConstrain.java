/*
 * Place constraint: "Home" and "Work" become the lower-case names "home" and "work", and Meets
 * compares that name with the place type last sensed. Returns mNot until place sensing is
 * initialised.
 */
package com.elravo.fzmobile.context.constrains;

import com.elravo.fzmobile.context.ContextSensing;
import com.intel.context.item.ContextType;

//////////////////////////////////////////////////////////////////////
public class PlaceConstrain extends Constrain {

	////////////////////////////////////////////////////////
	public String mPlace;

	//--------------------------------------------------------------------
	public PlaceConstrain( String theType, ContextSensing theSensing ){
		super( theType, theSensing, ContainType.CT_PLACE );
		
		if( theType.equals("Home") ){ mPlace = "home"; }
		if( theType.equals("Work") ){ mPlace = "work"; }
	}

	//--------------------------------------------------------------------
	@Override
	public boolean Meets (){
		if( !mSensing.IsInited( ContextType.PLACE ) ) return mNot;
		// equals is called on mPlace, so a null sensed place type gives false.
		return mPlace.equals( mSensing.mPlaceType );
	}	
}
//////////////////////////////////////////////////////////////////////
