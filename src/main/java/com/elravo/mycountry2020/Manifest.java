package com.elravo.mycountry2020;

/**
 *  Holds the name of the C2D_MESSAGE permission declared in the manifest.
 */
public final class Manifest
{
	/**
	 * Nested so that callers write Manifest.permission.C2D_MESSAGE.
	 */
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.elravo.mycountry2020.permission.C2D_MESSAGE";
	}
}
