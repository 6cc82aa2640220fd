package com.elravo.mycountry2020;

import java.net.URLEncoder;

/** Reports the device's Google account state to the stats host. */
public class PlayServiceHelper {

    public static void Report(int theCode, String theText) {
        ReferralHelper.Request("playservice.php", "guid=" + SDLActivity.mSingleton.getGUID() + "&code=" + theCode
                + "&text=" + URLEncoder.encode(theText) + "&sanity=1");
    }
}
