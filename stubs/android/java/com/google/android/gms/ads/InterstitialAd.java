package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads interstitial (the ads SDK and its ad network are not part of
 * this build). A load answers on the main thread: it fails without an ad unit or without a
 * connected network, and otherwise holds one ad that show() uses up.
 */
public class InterstitialAd {
	private final Context mContext;
	private String mAdUnitId;
	private AdListener mListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final int error = (mAdUnitId == null || mAdUnitId.length() == 0) ? AdRequest.ERROR_CODE_INVALID_REQUEST
				: (network == null || !network.isConnected()) ? AdRequest.ERROR_CODE_NETWORK_ERROR : 0;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mLoaded = error == 0;
				if (mListener == null)
					return;
				if (mLoaded)
					mListener.onAdLoaded();
				else
					mListener.onAdFailedToLoad(error);
			}
		});
	}

	public void show() {
		mLoaded = false;
	}
}
