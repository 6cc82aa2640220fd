/*
 * Gates android.util.Log output by level. logEnabled holds one flag per LOG_ constant, all false
 * at first, so nothing is written until SetLogLevel turns levels on. The short methods d, v, i, w
 * and e pass their level to logTyped, which checks the flag before logging.
 */
package com.elravo.mycountry2020;

import android.util.Log;

public class IntLog {
	public static boolean logEnabled[] = new boolean[5];
	public final static int LOG_D = 0;
	public final static int LOG_V = 1;
	public final static int LOG_I = 2;
	public final static int LOG_W = 3;
	public final static int LOG_E = 4;
	
	public static void SetLogLevel(String theVal)
	{
		// Takes dash-separated letters; for example, "d-w" enables debug and warning. Unknown
		// parts are ignored, and levels are only ever enabled, never cleared.
		String vals[] = theVal.split("-");
		for(int i=0;i<vals.length;i++)
		{
			if (vals[i].equals("d")) logEnabled[LOG_D] = true;
			if (vals[i].equals("v")) logEnabled[LOG_V] = true;
			if (vals[i].equals("i")) logEnabled[LOG_I] = true;
			if (vals[i].equals("w")) logEnabled[LOG_W] = true;
			if (vals[i].equals("e")) logEnabled[LOG_E] = true;
		}
	}
	
	public static void logTyped(int theType, String theTag, String theMsg, Throwable theEx)
	{		
		// theType must be 0 to 4; any other value falls outside logEnabled and throws.
		if (logEnabled[theType])
		switch (theType)
		{
			case LOG_D: Log.d(theTag, theMsg); break;
			case LOG_V: Log.v(theTag, theMsg); break;
			case LOG_I: Log.i(theTag, theMsg); break;
			case LOG_W: Log.w(theTag, theMsg); break;
			case LOG_E:
				if (theEx != null)
					Log.e(theTag, theMsg, theEx);
				else
					Log.e(theTag, theMsg);
			break;
		}			
	}
	
	public static void d(String theTag, String theMsg)
	{
	    logTyped(LOG_D,theTag, theMsg,null);
	}
	
	public static void v(String theTag, String theMsg)
	{
		logTyped(LOG_V,theTag, theMsg,null);
	}
	
	public static void i(String theTag, String theMsg)
	{
		logTyped(LOG_I,theTag, theMsg,null);
	}
	
	public static void w(String theTag, String theMsg)
	{
		logTyped(LOG_W,theTag, theMsg,null);
	}
	
	public static void e(String theTag, String theMsg)
	{
		logTyped(LOG_E,theTag, theMsg,null);
	}
	
	public static void e(String theTag, String theMsg, Throwable ex)
	{
		logTyped(LOG_E,theTag, theMsg, ex);
	}
}
