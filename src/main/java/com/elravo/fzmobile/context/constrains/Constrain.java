/*
 * Base constraint that stores its type string, sensing source and category; its own Meets always
 * returns true, and subclasses override it to check sensed state.
 */
package com.elravo.fzmobile.context.constrains;

import com.elravo.fzmobile.context.ContextSensing;

///////////////////////////////////////////////////////////////////
public class Constrain {

	////////////////////////////////////////////////////////
	public ContainType mContainType;
	public ContextSensing mSensing;
	public String mType;
	/**
	 * Returned by the subclasses while their sensing type is not initialised; false by default.
	 */
	public boolean mNot = false;

	// Constructor
	public Constrain ( String theType, ContextSensing theSensing, ContainType theContainType ){
		mType = theType;
		mSensing = theSensing;
		mContainType = theContainType;
	}
	
	//--------------------------------------------------------------------
	public enum ContainType {
		CT_UNKNOWN,
		CT_ACTIVITY,
		CT_BATTERY,
		CT_DAYTIME,
		CT_HOLIDAY,
		CT_PLACE
	}

	//--------------------------------------------------------------------
	public boolean Meets (){
		return true;
	}
}
///////////////////////////////////////////////////////////////////
