/*
 * Asks a server whether the daily bonus may be granted and stores the answer in native flag 502.
 * ValidateBonus encrypts "guid=…&sid=…&sanity=1" through SDLMain, using the stored GUID and the
 * device's ANDROID_ID. It encodes the result with encode64 and starts a download with the result
 * as parameter a. ByteArrayLoaded handles a reply and DailyFiled a failure.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.provider.Settings;

import java.net.URLEncoder;

public class DailyHelper {
    public static void ValidateBonus() {
        String guid = "";
        String sid = "";
        try {
            sid = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {

        }

        try {
            SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
            guid = SDLActivity.mSingleton.getGUID();
        } catch (Exception e) {
            IntLog.d("MCdev3", "Can't get user GUID");
        }
        String toEncode = "guid="+guid+"&sid="+sid;
        byte[] encoded = SDLMain.encrypt(toEncode + "&sanity=1", "ENCRYPTION_KEY_PLACEHOLDER");
        // URL-encoding keeps the encoded text intact inside the query string.
        String outURL = "a="+URLEncoder.encode(SDLMain.encode64(encoded));
        IntLog.d("Daily", "Started validating bonus: http://game-api.example//dailybonus.php?" + outURL);
        new FileDownloader("http://game-api.example//dailybonus.php?" + outURL, "output_buffer", "daily_check");
    }

    public static void DailyFiled() {
        IntLog.d("Daily","daily failed");
        // A value of 0 marks the check as not completed, which is distinct from the refusal value
        // of 2.
        SDLMain.mcSetFlags(502,0);
    }

    public static void ByteArrayLoaded(byte[] dataLoaded,Object tag) {
        String result = new String(dataLoaded);
        IntLog.d("Daily", "Got result: " + result);
        // Flag 502: 1 = bonus granted, 2 = bonus refused
        if(result.contains("1")) {
            IntLog.d("Daily","Ok, got 1" );
            SDLMain.mcSetFlags(502,1);
        }
        else {
            IntLog.d("Daily","No, can't = 0");
            SDLMain.mcSetFlags(502,2);
        }
    }
}
