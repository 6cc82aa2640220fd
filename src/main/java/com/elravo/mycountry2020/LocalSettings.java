/*
 * Stores string and int values by key in the activity's private MCSettings shared preferences.
 * Every method catches and logs exceptions, so failed writes are silent and failed reads return
 * the given default.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSettings
{
	public static void SetSetting(String theSetting, String theVal)
	{
		try
		{
			SharedPreferences someStorage = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = someStorage.edit();	
		    editor.putString(theSetting, theVal);
		    // commit writes synchronously before returning.
		    editor.commit();
		}
		catch (Exception ex)
		{
			IntLog.d("MC","Save param failed: "+ex.toString());
		}			
	}

	public static String GetSetting(String theSetting, String theDefVal)
	{
		try
		{
			SharedPreferences someStorage = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
		    // If the key holds another type, the getter throws ClassCastException, which is caught
		    // so the default is returned.
		    return someStorage.getString(theSetting, theDefVal);
		}
		catch (Exception ex)
		{
			IntLog.d("MC","Save param failed: "+ex.toString());
		}
		return theDefVal;
	}
	
	
	public static void SetSetting(String theSetting, int theVal)
	{
		try
		{
			SharedPreferences someStorage = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = someStorage.edit();	
		    editor.putInt(theSetting, theVal);
		    editor.commit();
		}
		catch (Exception ex)
		{
			IntLog.d("MC","Save param failed: "+ex.toString());
		}			
	}

	public static int GetSetting(String theSetting, int theDefVal)
	{
		try
		{
			SharedPreferences someStorage = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
		    // Same type rule as the string getter: a non-int value under this key yields
		    // theDefVal.
		    return someStorage.getInt(theSetting, theDefVal);
		}
		catch (Exception ex)
		{
			IntLog.d("MC","Save param failed: "+ex.toString());
		}
		return theDefVal;
	}
}
