/*
 * Holds a static reference id, which is empty until assigned and is returned by GetRef.
 */
package com.elravo.mycountry2020;

public class EventCall {
    protected static String REF_ID="";
    public static String GetRef() {
        return REF_ID;
    }
}
