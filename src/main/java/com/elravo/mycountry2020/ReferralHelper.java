/*
 * Stores the install referrer and sends event reports to the stats host. OnInstallReferrer sets
 * EventCall.REF_ID and saves it in the "referral" preferences; Report restores it from there when
 * REF_ID is empty, so events in later runs still carry it. Each report is a query string with the
 * GUID, encrypted by SDLMain, base64-encoded, URL-encoded and sent as the single parameter a.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;

/**
 * Keeps the install referrer (as EventCall's REF_ID, saved for later runs) and reports the game's
 * events with it to the stats host.
 */
public class ReferralHelper {

    public static String TAG = "referral";

    public static void OnInstallReferrer(Context theContext, Intent theIntent) {
        String aRef = theIntent.getStringExtra("referrer");
        IntLog.d(TAG, "Install referrer: " + aRef);
        // Without a referrer extra, both the stored value and REF_ID are left as they were.
        if (aRef == null)
            return;
        EventCall.REF_ID = aRef;
        theContext.getSharedPreferences("referral", Context.MODE_PRIVATE).edit().putString("REF_ID", aRef).commit();
    }

    public static void ReportScreen(String theName) {
        Report(theName);
    }

    public static void OnLoginFacebook() {
        Report("LoginFacebook");
    }

    public static void OnLoginTwitter() {
        Report("LoginTwitter");
    }

    public static void OnAdsShow() {
        Report("AdsShow");
    }

    static void Report(String theEvent) {
        // The in-memory value is gone once the process ends, e.g. after a restart, so it is read
        // back here from preferences.
        if (EventCall.REF_ID.equals(""))
            EventCall.REF_ID = SDLActivity.mSingleton.getSharedPreferences("referral", Context.MODE_PRIVATE).getString("REF_ID", "");
        Request("referral.php", "guid=" + SDLActivity.mSingleton.getGUID() + "&event=" + URLEncoder.encode(theEvent)
                + "&ref=" + URLEncoder.encode(EventCall.REF_ID) + "&sanity=1");
    }

    static void Request(String thePage, String theRequest) {
        byte[] secured = SDLMain.encrypt(theRequest, "ENCRYPTION_KEY");
        IntLog.d(TAG, "Sending stats: " + theRequest);
        StaticAsyncHttpCall.Request("http://stats.example/" + thePage + "?a=" + URLEncoder.encode(SDLMain.encode64(secured)), false);
    }
}
