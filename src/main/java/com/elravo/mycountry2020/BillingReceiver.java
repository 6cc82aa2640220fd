/*
 * Broadcast receiver that routes incoming intents by action. A push-notification open launches the
 * game and saves the push extras in the "settings" preferences. The three billing actions are
 * forwarded to BillingService as service intents, and a response code is also reported, with the
 * encrypted extras, to a payment endpoint. An install referrer goes to ReferralHelper and, on a
 * new thread, to the offerwall ReferralTracker.
 */
package com.elravo.mycountry2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.seventeenbullets.offerwall.ReferralTracker;

import java.net.URLEncoder;

public class BillingReceiver extends BroadcastReceiver {
    private static final String TAG = "BillingReceiver";
	/**
	 * Static so the anonymous referral thread can reach the latest broadcast's context and intent;
	 * each new referrer broadcast overwrites them.
	 */
	static Context mContext;
	static Intent mIntent;
    @Override
    public void onReceive(Context context, Intent intent) {
        IntLog.d(TAG, "Got new intent");
        if (intent != null) {
            String action = intent.getAction();
            IntLog.d(TAG, "Action: "+action);
            if (action.equals("com.urbanairship.push.NOTIFICATION_OPENED")){
            	IntLog.d(TAG, "Opening game");

            	try {
            		// The launch happens before the extras are parsed, so the game opens even if
            		// parsing later fails.
            		Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(
            				"com.elravo.mycountry2020");
            		LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		context.startActivity(LaunchIntent);
		            
            		Bundle extra = intent.getExtras();
            		String aAID = extra.getString("aid");
		            String aAType = extra.getString("atype");
		            String aAFB = extra.getString("afb");
		            String aCID = extra.getString("cid");
		            IntLog.d(TAG, "Got from push with: type: " + aAType + " aid: " + aAID + " cid: " + aCID);

		            // A missing or non-numeric aid or atype throws, and the catch below skips
		            // every preference write.
		            int aAIDInt = Integer.parseInt(aAID);
		            int aATypeInt = Integer.parseInt(aAType);
		            
		            // Each value is written under a "PUSH_" key, and commit makes the write
		            // synchronous.
		            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		            SharedPreferences.Editor editor = settings.edit();
		            editor.putInt("PUSH_aid", aAIDInt);
		            editor.putInt("PUSH_atype", aATypeInt);
		            editor.putString("PUSH_afb", aAFB );
		            editor.putString("PUSH_cid", aCID);
		            editor.commit();
            	}
            	catch(Exception ex){
            		IntLog.d(TAG, "Exception on open: " + ex);
            	}
            }
            else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
                String signedData = intent.getStringExtra("inapp_signed_data");
                String signature = intent.getStringExtra("inapp_signature");
                purchaseStateChanged(context, signedData, signature);
            } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
                String notifyId = intent.getStringExtra("notification_id");
				notify(context, notifyId);
            } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
                long requestId = intent.getLongExtra("request_id", -1);
                // If the extra is absent, the code defaults to the RESULT_ERROR ordinal.
                int responseCodeIndex = intent.getIntExtra("response_code",
                        Consts.ResponseCode.RESULT_ERROR.ordinal());
                checkResponseCode(context, requestId, responseCodeIndex);
				// This report runs after the intent is forwarded, and any failure is ignored so it
				// cannot affect the broadcast.
				try{
					int aCode = responseCodeIndex;
					String aGuid = "";
					try{
						aGuid = SDLMain.GetSetting_String("MC_GAME_GUID", "", null);
					}
					catch (Exception ex2){}
                    Bundle aResp = intent.getExtras();
					if (aResp!=null){
						String aExtra = "";
						// Joins every extra as key=value&, so the string ends with a trailing
						// ampersand.
						for (String key : aResp.keySet()) {
							String value = aResp.get(key).toString();
							aExtra+=key +"=" + value +"&";
						}
						byte[] secured = SDLMain.encrypt(aExtra,"<ENCRYPTION_KEY>");
						// The encrypted bytes are Base64-encoded and then URL-encoded so they can
						// go in a query parameter.
						String aExtraEnc = URLEncoder.encode(SDLMain.encode64(secured));

						IntLog.d("payitem", "Requesting: http://payments.example/pay_response.php?guid=" + aGuid + "&code=" + aCode + "&extra=" + aExtraEnc);
						StaticAsyncHttpCall.Request("http://payments.example/pay_response.php?guid=" + aGuid + "&code=" + aCode + "&extra=" + aExtraEnc, false);
					}
					else{
						IntLog.d("payitem", "Requesting: http://payments.example/pay_response.php?guid=" + aGuid + "&code=" + aCode);
						StaticAsyncHttpCall.Request("http://payments.example/pay_response.php?guid=" + aGuid + "&code=" + aCode, false);
					}
				}
				catch (Exception ex){}
            }
            else if (("com.android.vending.INSTALL_REFERRER").equals(action)){


            	// Stored before the thread starts so its run method reads this broadcast's values.
            	mContext = context;
            	mIntent = intent;
				ReferralHelper.OnInstallReferrer(context,intent);
            	try {

	           	 	Thread thread = new Thread() {
	           	 		@Override
	           	 		public void run() {
	           	 			try {
	           	 				ReferralTracker offerwallTracker = new ReferralTracker();
	           	 				offerwallTracker.onReceive(mContext, mIntent);
	           	 			} catch (Exception e) {
	           	 				e.printStackTrace();
	           	 			}
	           	 		}
	           	 	};
	           	 	
	           	 	thread.start();	           		
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            else {
                IntLog.w(TAG, "unexpected action: " + action);
            }
        }
    }

    /**
     * Passes the signed purchase data and signature unchanged to BillingService for handling.
     */
    private void purchaseStateChanged(Context context, String signedData, String signature) {
        Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        intent.setClass(context, BillingService.class);
        intent.putExtra("inapp_signed_data", signedData);
        intent.putExtra("inapp_signature", signature);
        context.startService(intent);
    }

    /**
     * Asks BillingService to fetch the purchase information for this notification id.
     */
    private void notify(Context context, String notifyId) {
        Intent intent = new Intent("com.elravo.mycountry2020.GET_PURCHASE_INFORMATION");
        intent.setClass(context,  BillingService.class);
        intent.putExtra("notification_id", notifyId);
        context.startService(intent);
    }
    /**
     * Passes the request id and response code index on to BillingService.
     */
    private void checkResponseCode(Context context, long requestId, int responseCodeIndex) {
        Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
        intent.setClass(context,  BillingService.class);
        intent.putExtra("request_id", requestId);
        intent.putExtra("response_code", responseCodeIndex);
        context.startService(intent);
    }
}
