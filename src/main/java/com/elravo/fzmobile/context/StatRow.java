/*
 * One queued event: push id, event and rule codes, a timestamp in UTC seconds and promo text; rows
 * are compared by identity.
 */
package com.elravo.fzmobile.context;

/////////////////////////////////////////////////////////////////////
class StatRow {
	public int mPID;
	public int mEvent;
	public int mRule;
	public long mTimestamp;
	public String mPromo;
}
/////////////////////////////////////////////////////////////////////
