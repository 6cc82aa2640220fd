/*
 * Sends a single GET request to a URL on a new thread and always reports the outcome: HandleOk for
 * status 200, and HandleFailed for any other status or any exception; both only log. There is no
 * waitAnswer flag and no check for an empty URL before the thread starts.
 */
package com.elravo.mycountry2020;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall2 extends Thread {

	private String url;
		
	private StaticAsyncHttpCall2(String aUrl){ 
		url = aUrl;
	}
	
	public static void Request(String aUrl){

		IntLog.d("MC","EventCall: Request: " + aUrl);
		
		// An empty URL still starts a thread, where new URL throws and the catch below calls
		// HandleFailed.
		new Thread(new StaticAsyncHttpCall2(aUrl)).start();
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
            
            
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
            	
            		HandleFailed();
            	
            }
            else{
            	
            		HandleOk();
            	
            }

		} catch (Exception e) {
        	
        		// Connection errors, timeouts and malformed URLs all end here and count as
        		// failures.
        		HandleFailed();
        	
		}     
		finally {
			if (conn != null)
			   conn.disconnect();  
		}		
		
	}

	
}
