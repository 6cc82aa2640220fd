package com.elravo.mycountry2020;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Play store in-app billing service (the store is not on this device). It takes
 * the intents BillingReceiver forwards and answers unpaid: no purchase is verified or granted.
 */
public class BillingService extends Service {
	private static final String TAG = "BillingService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			IntLog.d(TAG, "Purchase not verified, unpaid: " + intent.getStringExtra("inapp_signed_data"));
		} else if ("com.elravo.mycountry2020.GET_PURCHASE_INFORMATION".equals(action)) {
			IntLog.d(TAG, "No purchase information for " + intent.getStringExtra("notification_id") + ", unpaid");
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			int code = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
			Consts.ResponseCode[] codes = Consts.ResponseCode.values();
			IntLog.d(TAG, "Request " + intent.getLongExtra("request_id", -1) + ": "
					+ (code >= 0 && code < codes.length ? codes[code] : Consts.ResponseCode.RESULT_ERROR) + ", unpaid");
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
