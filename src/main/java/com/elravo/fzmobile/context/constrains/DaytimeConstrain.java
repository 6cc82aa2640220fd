/*
 * Time-of-day constraint: Meets maps the current local hour to a period and compares it with the
 * period picked from the type string. Hours 8–11 are morning, 12–18 day, 19–23 evening, and 0–7
 * night. GetTimeToChange gives the wait in seconds until the next boundary hour so that checks can
 * be rescheduled.
 */
package com.elravo.fzmobile.context.constrains;

import com.elravo.fzmobile.context.ContextSensing;

import java.util.Calendar;

//////////////////////////////////////////////////////////////////////
public class DaytimeConstrain extends Constrain {

	////////////////////////////////////////////////////////
	private TDaytime mWaitingDaytime = TDaytime.DT_DAY;

	//--------------------------------------------------------------------
	public DaytimeConstrain( String theType, ContextSensing theSensing ){
		super( theType, theSensing, ContainType.CT_DAYTIME );
		
		if( theType.equals("Morning") ){ mWaitingDaytime = TDaytime.DT_MORNING; }
		if( theType.equals("Evening") ){ mWaitingDaytime = TDaytime.DT_EVENING; }
		if( theType.equals("Night") ){ mWaitingDaytime = TDaytime.DT_NIGHT; }
	}

	//--------------------------------------------------------------------
	@Override
	public boolean Meets (){
		int hours = Calendar.getInstance().get ( Calendar.HOUR_OF_DAY );
		
		// Hours 0–7 match no range below and stay night, so 7 is night and 8 is morning.
		TDaytime aCurrentDaytime = TDaytime.DT_NIGHT;
		if( hours >=  8 && hours < 12 ) aCurrentDaytime = TDaytime.DT_MORNING;
		if( hours >= 12 && hours < 19 ) aCurrentDaytime = TDaytime.DT_DAY;
		if( hours >= 19 && hours <= 23 ) aCurrentDaytime = TDaytime.DT_EVENING;

		return aCurrentDaytime == mWaitingDaytime;
	}

	//--------------------------------------------------------------------
	// Seconds until the next daytime boundary, at least one hour
	public static int GetTimeToChange (){
		int hours = Calendar.getInstance().get ( Calendar.HOUR_OF_DAY );
		
		// Hours until each boundary; past boundaries become 999 so that min skips them. At hour 20
		// only night remains, 3 hours, giving 10800 s.
		int aMorning = 8 - hours;
		int aDay = 12 - hours;
		int aEvening = 19 - hours;
		int aNight = 23 - hours;
		if( aMorning < 0 ) aMorning = 999;
		if( aDay < 0 ) aDay = 999;
		if( aEvening < 0 ) aEvening = 999;
		if( aNight < 0 ) aNight = 999;
		int aHours = Math.min( Math.min( Math.min( aDay, aMorning ), aEvening ), aNight );
		// At hour 23 every other value is 999 and night is 0, so the wait becomes 1 hour, 3600 s.
		if( aHours <= 0 ) aHours = 1;
		return aHours * 60 * 60;
	}	
	
	//////////////////////////////////////////////////////////////////////
	enum TDaytime {
		DT_MORNING,
		DT_DAY,
		DT_EVENING,
		DT_NIGHT
	}
}
//////////////////////////////////////////////////////////////////////
