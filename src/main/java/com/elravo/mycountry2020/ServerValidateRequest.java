/*
 * Holds one validation request: a reason and three data values from the constructor, plus attempt,
 * state and result fields starting at 0.
 */
package com.elravo.mycountry2020;

public class ServerValidateRequest {
	public int mReason;
	public int mData1;
	public int mData2;
	public int mData3;
	public int mCheckAttempt = 0;
	public int mState = 0;
	public int mRequestResult = 0;

	public ServerValidateRequest(int theReason, int theData1, int theData2, int theData3)
	{
		mReason = theReason;
		mData1 = theData1;
		mData2 = theData2;
		mData3 = theData3;
	}
}
