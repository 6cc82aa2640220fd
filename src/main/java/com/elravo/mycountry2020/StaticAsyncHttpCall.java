/*
 * Sends a single GET request to a URL on a new thread and does nothing with the response body. The
 * instance is passed as the Runnable of a separate Thread, so run executes there. With waitAnswer
 * set, a 200 status leads to HandleOk, and any other status or exception leads to HandleFailed;
 * both only log.
 */
package com.elravo.mycountry2020;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall extends Thread {

	private String url;
	private boolean waitAnswer;
		
	private StaticAsyncHttpCall(String aUrl, boolean waitingAnswer){ 
		url = aUrl;
		waitAnswer = waitingAnswer;
	}
	
	public static void Request(String aUrl, boolean waitingAnswer){

		IntLog.d("MC","EventCall: Request: " + aUrl);
		
		// An empty URL starts no thread; a null URL throws NullPointerException on the calling
		// thread.
		if (!aUrl.equalsIgnoreCase(""))
			new Thread(new StaticAsyncHttpCall(aUrl, waitingAnswer)).start();
	}

	
	protected void HandleFailed(){
		IntLog.d("MC","EventCall: HandleFailed");
	}

	protected void HandleOk(){
		IntLog.d("MC","EventCall: HandleOk");
	}


	@Override
	public void run(){
		
		IntLog.d("MC","EventCall: Run ok!");
		HttpURLConnection conn = null;
     
        try {
        	
			URL u = new URL(url);

			conn = (HttpURLConnection) u.openConnection(); 
			conn.setRequestMethod("GET");
			
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.connect();
            conn.getContent();
            
            
            // Any status other than 200 counts as a failure, and only when waitAnswer is set.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
            	if (waitAnswer){
            		HandleFailed();
            	}
            }
            else{
            	if (waitAnswer){
            		HandleOk();
            	}
            }

		} catch (Exception e) {
        	// Failures such as a malformed URL or a timeout are handled like a non-200 status.
        	if (waitAnswer){
        		HandleFailed();
        	}
		}     
		finally {
			if (conn != null)
			   conn.disconnect();  
		}		
		
	}

	
}
