/*
 * Declares a class with no members.
 */
package com.elravo.mycountry2020;

public class KakaoIntegration 
{
}
