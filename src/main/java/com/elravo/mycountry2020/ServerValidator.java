/*
 * Keeps a queue of validation requests, each a reason code plus three integers, saves it to
 * SharedPreferences, and sends the requests one by one to a remote server from a background
 * thread. Validate adds a request and saves the queue at once. StartValidator starts a single
 * thread that wakes every 30 seconds, sends one queued request through ValidateRequest and reports
 * at most one finished result back through SDLMain.mcServerValidateRes. Load replaces mRequests
 * with the saved queue, so it has to run before requests are added if those requests are to be
 * kept. mOnline, mBlocked and mKillValidator are static flags that the validator thread reads on
 * each pass.
 */
package com.elravo.mycountry2020;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ServerValidator {
	public static String LOG_TAG = "MCValidator";

	/**
	 * Changed only through SetOnline. The validator sends requests only while this is true and the
	 * surface has focus; finished results are still reported while it is false.
	 */
	public static boolean mOnline = false;
	
	/**
	 * When true, StartValidator does nothing, and a running validator returns after its current
	 * sleep.
	 */
	public static boolean mBlocked = false;
	// The game thread adds requests while the validator thread reads, removes and saves them
	public static List<ServerValidateRequest> mRequests = Collections.synchronizedList(new LinkedList<ServerValidateRequest>());
	/**
	 * Non-null while a validator thread exists; the thread sets it back to null when its loop
	 * ends, which lets StartValidator create a new one.
	 */
	public static Thread mValidator = null;
	/**
	 * Volatile so that a value set by StopValidator or StartValidator on another thread is seen by
	 * the validator loop.
	 */
	public static volatile boolean mKillValidator = false;

	public static void Validate(int theReason, int theData1, int theData2, int theData3)
	{
		IntLog.d(LOG_TAG,"Got request to validate: " + theReason + " " + theData1 + " " + theData2 + " " + theData3);
		
		// The whole queue is saved right after the add, so the new request is kept if the process
		// ends before the validator runs.
		mRequests.add(new ServerValidateRequest(theReason, theData1, theData2, theData3));
		Save();
	}

	public static void SetOnline(boolean theOnline)
	{
		mOnline = theOnline;
	}

	// Request states: 0 queued, 1 validating, 2 finished, 3 result reported
	public static boolean ValidateRequest(ServerValidateRequest theRequest){
		// The counter goes up before the send, so the first try sends attempt=1. The validator
		// loop uses the same counter to report a failure only once and to work out its back-off.
		theRequest.mCheckAttempt++;
		theRequest.mState = 1;

		IntLog.d(LOG_TAG,"Validating result: " + theRequest.mReason);
		HttpURLConnection conn = null;
    	try { 
    		String request = "reason=" + theRequest.mReason + "&d1=" + theRequest.mData1 + "&d2=" + theRequest.mData2 + "&d3=" + theRequest.mData3 + "&attempt=" + theRequest.mCheckAttempt;
            // append user id
            request += "&guid=" + SDLActivity.mSingleton.getGUID();
    		request += "&sanity=1";
    		// The query is encrypted and base64-encoded, then URL-encoded, because base64 can
    		// contain '+', '/' and '=', which would be changed inside a query string.
    		byte[] secured = SDLMain.encrypt(request, "YOUR_VALIDATE_KEY");
    		String encoded = SDLMain.encode64(secured);
    		
			URL u = new URL("http://validator.example/validate.php?a="+URLEncoder.encode(encoded));

			conn = (HttpURLConnection) u.openConnection(); 
			conn.setRequestMethod("GET");
			
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.connect();
            conn.getContent();
            
            
            // A non-200 status puts the request back to state 0, so a later pass retries it.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
	            theRequest.mState = 0;
	            return false;
            }
            
            // Getting data
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            InputStream inStream = conn.getInputStream();

            int readed;
            boolean downloaded = false; 
            // downloaded is never set, so the loop ends only when read returns -1, appending up to
            // 4096 bytes per pass.
            while(downloaded != true){
                    byte[] buffer = new byte[4096];

                    readed = inStream.read(buffer, 0, 4096);        
                    
                    if (readed == -1)
                            break;

                    outStream.write(buffer, 0, readed);
            }

            byte[] dataLoaded = outStream.toByteArray();
            String result = new String(dataLoaded);
            IntLog.d(LOG_TAG,"Got validate result: " + result);
            
            // Only a body of exactly "1" or "2" marks the request finished with that result. Any
            // other body, for example "0" or "1\n", leaves it at state 0, but the method still
            // returns true, so the caller neither backs off nor reports a failure.
            theRequest.mState = 0;
            
            if (result.equals("1")){
            	theRequest.mState = 2;
            	theRequest.mRequestResult = 1; 
            }

            if (result.equals("2")){
            	theRequest.mState = 2;
            	theRequest.mRequestResult = 2; 
            }
            
            return true;

    	} catch (Exception e) {
        	// Any exception, such as a timeout or a failed encryption, counts as a failed try and
        	// leaves the request queued.
        	theRequest.mState = 0;
        	return false;
    	}     
    	finally {
    		if (conn != null)
    			conn.disconnect(); 
    	}
	}

	public static void StartValidator(){
		if (mBlocked)
			return;
		IntLog.d(LOG_TAG,"StartValidator");

		// A stop asked by a destroyed activity no longer holds: a validator still asleep goes on for this one
		mKillValidator = false;
		if (mValidator != null)
			return;
		IntLog.d(LOG_TAG,"Starting validator");
		mValidator = new Thread(new Runnable(){
			@Override
			public void run(){
				IntLog.d(LOG_TAG,"Validator started");
				// Each pass sleeps first, so the first send happens at least 30 seconds after the
				// thread starts.
				while (!mKillValidator){
					try{
						Thread.sleep(30000);
						if (mBlocked)
							return;

						if (mRequests.size()>0){
							IntLog.d(LOG_TAG,"Next step: " + SDLMain.mainInit + " " + mOnline + " " + SDLSurface.mHasFocusNow);
							if (SDLMain.mainInit){
								if (mOnline && SDLSurface.mHasFocusNow ){
									// The loop breaks after the first request in state 0, so each
									// pass makes at most one network call.
									for (int i=0;i<mRequests.size();i++){
										ServerValidateRequest aReq = mRequests.get(i);
										if (aReq.mState == 0){
											if (!ValidateRequest(aReq)){
												// Report here failed validation 
												if (aReq.mCheckAttempt == 1){
													// Only a failure on the first try is reported to the
													// native side, with result 0; later failures are
													// only logged.
													SDLMain.mcServerValidateRes(0, aReq.mReason, aReq.mData1, aReq.mData2, aReq.mData3);
												}
												IntLog.d(LOG_TAG,"Validate failed");
												// Back-off grows by one minute per attempt, up to
												// ten minutes: attempt 3 sleeps 180000 ms, and
												// attempt 12 would give 720000 ms, which is capped
												// to 600000 ms. The 30-second sleep at the top of
												// the loop comes on top of this.
												Thread.sleep(Math.min(aReq.mCheckAttempt*60*1000, 10*60*1000));
											}
											break;
										}
									}
								}
								
								// Reporting depends only on SDLMain.mainInit, not on mOnline or
								// focus, and reports one finished request per pass.
								for (int i=0;i<mRequests.size();i++){
									ServerValidateRequest aReq = mRequests.get(i);
									if (aReq.mState == 2){
										SDLMain.mcServerValidateRes(aReq.mRequestResult, aReq.mReason, aReq.mData1, aReq.mData2, aReq.mData3);
										// The request leaves the list before Save runs, so the
										// saved queue no longer holds it.
										mRequests.remove(aReq);
										aReq.mState = 3;
										Save();
										break;
									}
								}
							}
						}
					}
					catch (Exception e){
						IntLog.d(LOG_TAG,"Request validated thrown exception: " + e.toString());
					}
				}
				mValidator = null;
				mKillValidator = false;
				IntLog.d(LOG_TAG,"Validator ended");
			}
		});

		mValidator.start();
	}
	
	public static void StopValidator(){
		// Only sets the flag. The thread checks it at the top of its loop, so it ends after its
		// current sleep and processing, which can take up to 30 seconds plus a back-off of up to
		// ten minutes. A StartValidator call before then clears the flag and keeps the thread
		// running.
		mKillValidator = true;
	}
	
	public static void Load(){
		// A new list replaces the old one, so requests added before Load are dropped from memory.
		mRequests = Collections.synchronizedList(new LinkedList<ServerValidateRequest>());
		try{
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MCValidator", SDLActivity.mSingleton.MODE_PRIVATE);
			// With nothing saved yet, ReqCount defaults to 0 and the queue stays empty.
			int aAmount = prefs.getInt("ReqCount", 0);
			// Per request: reason, data1, data2, data3, check count, result, state
			IntLog.d(LOG_TAG,"Loading " + aAmount + " requests");
			for (int i=0;i<aAmount;i++) { 
				int aReason = prefs.getInt("req_reas_" + i, 0);
				int aData1 = prefs.getInt("req_d1_" + i, 0);
				int aData2 = prefs.getInt("req_d2_" + i, 0);
				int aData3 = prefs.getInt("req_d3_" + i, 0);
				int aCheckCount = prefs.getInt("req_chk_" + i, 0);
				int aResult = prefs.getInt("req_res_" + i, 0);
				int aState = prefs.getInt("req_state_" + i, 0);

				IntLog.d(LOG_TAG,"Loaded req: " + aReason + " " + aData1 + " " + aData2 + " " + aData3 + " " + aCheckCount);
				
				ServerValidateRequest aRequest = new ServerValidateRequest(aReason, aData1, aData2, aData3);
				aRequest.mCheckAttempt = aCheckCount;
				aRequest.mRequestResult = aResult;
				// The saved state is restored as it was, so a request saved in state 2 is reported
				// on the validator's next pass.
				aRequest.mState = aState;
				mRequests.add(aRequest); 
			}
		}
		catch (Exception e){
			// A failure partway through keeps the requests already loaded.
			IntLog.d(LOG_TAG,"Load param failed: " + e.toString());
		}
		
	}
	
	public static void Save(){
		try {
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MCValidator" , SDLActivity.mSingleton.MODE_PRIVATE);
			SharedPreferences.Editor editor=prefs.edit();

			IntLog.d(LOG_TAG,"Saving " + mRequests.size() + " requests");
			
			// A synchronized list uses itself as its lock, so holding it keeps size and get
			// consistent while the other thread adds or removes items.
			synchronized (mRequests) {
				// Keys for indexes at or above the new count, left over from a longer earlier
				// queue, stay in the file, but Load reads only ReqCount entries.
				editor.putInt("ReqCount", mRequests.size());
				for (int i=0;i<mRequests.size();i++) { 
					// Reason, Data1, Data2, Data3, CK, res, state
	                editor.putInt("req_reas_" + i, mRequests.get(i).mReason); 
	                editor.putInt("req_d1_" + i, mRequests.get(i).mData1); 
	                editor.putInt("req_d2_" + i, mRequests.get(i).mData2); 
	                editor.putInt("req_d3_" + i, mRequests.get(i).mData3); 
	                editor.putInt("req_chk_" + i, mRequests.get(i).mCheckAttempt); 
	                editor.putInt("req_res_" + i, mRequests.get(i).mRequestResult); 
	                editor.putInt("req_state_" + i, mRequests.get(i).mState); 
				}
			}

            // commit writes synchronously, on whichever thread called Save.
            editor.commit();
		}
		catch (Exception e){
			IntLog.d(LOG_TAG,"Save param failed: " + e.toString());
		}
	}
}
