/*
 * Loads and shows interstitial video ads keyed by ad unit id, and reports each outcome to the
 * native side and to a stats endpoint. VideoLoad builds and loads an interstitial on the UI
 * thread. A successful load is parked in mAds, and VideoShow takes it out and shows it, so each
 * load serves exactly one show. Load success, load failure and show each send one stats request
 * through Request, tagged with event 1, 2 and 3 respectively.
 */
package com.elravo.mycountry2020;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URLEncoder;
import java.util.HashMap;

public class VideoAds {

    public static String TAG = "videoad";

    /**
     * Ad unit id to a loaded interstitial; entries appear only after a successful load and leave
     * when shown.
     */
    public static HashMap<String, InterstitialAd> mAds = new HashMap<String, InterstitialAd>();

    public static void VideoLoad(final Context theContext, final String theAdUnit, final int theSession) {

        IntLog.d(TAG, "VideoLoad: " + theAdUnit);

        // A unit already in the map is loaded and waiting for a show, so a second load is skipped.
        if (mAds.containsKey(theAdUnit)) {
            IntLog.d(TAG, "Asked to load already loaded ad unit: " + theAdUnit);
            return;
        }


        // The ad object is created and loaded on the activity's UI thread.
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                final InterstitialAd aInterstitial = new InterstitialAd(theContext);
                aInterstitial.setAdUnitId(theAdUnit);
                AdRequest adRequest = new AdRequest.Builder().build();

                aInterstitial.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        IntLog.d(TAG, "Ad Loaded: " + theAdUnit);
                        mAds.put(theAdUnit, aInterstitial);
                        SDLMain.mcVideoLoad(theAdUnit, 1);

                        Request("guid=" + SDLActivity.mSingleton.getGUID() + "&event=1&ad=" + theAdUnit + "&session=" + theSession + "&sanity=1");
                    }

                    public void onAdFailedToLoad(int theCode) {
                        IntLog.d(TAG, "Ad failed to load: " + theCode + " / " + theAdUnit);
                        // Nothing is stored on failure, so a later VideoLoad for this unit starts
                        // a fresh attempt.
                        SDLMain.mcVideoLoad(theAdUnit, 0);
                        Request("guid=" + SDLActivity.mSingleton.getGUID() + "&event=2&ad=" + theAdUnit + "&code=" + theCode + "&session=" + theSession + "&sanity=1");
                    }
                });
                aInterstitial.loadAd(adRequest);

            }
        });
    }


    public static void VideoShow(final Context theContext, final String theAdUnit, final int theSession) {

        IntLog.d(TAG, "VideoShow: " + theAdUnit);

        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                final InterstitialAd aAd = mAds.get(theAdUnit);
                if (aAd != null) {
                    // Removing before showing keeps the same interstitial from being shown twice;
                    // the next show needs a new VideoLoad.
                    mAds.remove(theAdUnit);
                    aAd.show();
                    Request("guid=" + SDLActivity.mSingleton.getGUID() + "&event=3&ad=" + theAdUnit + "&session=" + theSession);
                    ReferralHelper.OnAdsShow();
                    IntLog.d(TAG, "Showed video");
                } else {
                    IntLog.d(TAG, "Trying to show not loaded ad unit: " + theAdUnit);
                }
            }
        });
    }

    /**
     * Turns a plain query string into the single a parameter: it is encrypted with
     * SDLMain.encrypt, then Base64-encoded by encode64, then URL-encoded, appended to the stats
     * URL and handed to StaticAsyncHttpCall.
     */
    public static void Request(String theRequest) {

        String url = "http://stats.example/video.php?";
        byte[] secured = SDLMain.encrypt(theRequest, "ENCRYPTION_KEY");
        url += "a=" + URLEncoder.encode(SDLMain.encode64(secured));

        IntLog.d(TAG, "Sending stats: " + theRequest);

        StaticAsyncHttpCall.Request(url, false);
    }

}
