/*
 * Battery constraint whose meaning comes from the type string: "ChargedBattery" needs the charge
 * to be at least 20 percent, and any other type needs the device to be charging. Returns mNot
 * until battery sensing is initialised.
 */
package com.elravo.fzmobile.context.constrains;

import com.elravo.fzmobile.context.ContextSensing;
import com.intel.context.item.ContextType;

//////////////////////////////////////////////////////////////////////
public class BatteryConstrain extends Constrain {
	
	////////////////////////////////////////////////////////
	boolean mCharged;

	//--------------------------------------------------------------------
	public BatteryConstrain( String theType, ContextSensing theSensing ){
		super( theType, theSensing, ContainType.CT_BATTERY );
		
		if( theType.equals("ChargedBattery") ){ mCharged = true; }
		if( theType.equals("ChargingBattery") ){ mCharged = false; }
	}

	//--------------------------------------------------------------------
	@Override
	public boolean Meets (){
		if( !mSensing.IsInited( ContextType.BATTERY ) ) return mNot;
		if( mCharged ){
			// 20 percent passes and 19 fails.
			return mSensing.mBatteryPercents >= 20;
		}else{
			return mSensing.mBatteryCharging;
		}
	}
}
//////////////////////////////////////////////////////////////////////
