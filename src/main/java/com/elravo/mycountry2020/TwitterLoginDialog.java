/*
 * Runs the Twitter OAuth sign-in inside a WebView dialog sized by the caller. The given URL loads
 * with JavaScript on. When navigation reaches a URL containing auth.success, the oauth_verifier
 * query parameter is exchanged through twitter4j for an access token, using the request token held
 * by SDLActivity. The token and secret are saved in its Twitter preferences, and
 * SDLMain.TWDidSignIn is told the result. Any dismissal, after sign-in or by the user, calls
 * SDLMain.TwitterClosed.
 */
package com.elravo.mycountry2020;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class TwitterLoginDialog extends Dialog {
		public final FrameLayout.LayoutParams FILL =
		    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);


		private String mUrl;
		private LinearLayout mContent;
		private WebView mWebView;
		private int mWidth;
		private int mHeight;
		
		/**
		 * Width and height are in pixels and are applied to the content layout in onCreate.
		 */
		public TwitterLoginDialog(Context context, String url, int width, int height) {
		    super(context);
		    
		    mUrl = url;
		    mWidth = width;
		    mHeight = height;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);

		    mContent = new LinearLayout(getContext());
		    mContent.setOrientation(LinearLayout.VERTICAL);
		    mContent.setPadding(0,0,0,0);
		    mWebView = new WebView(getContext());

		    mWebView.setPadding(0, 0, 0, 0);
		    
		    // Must precede addContentView, or the framework throws.
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    this.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SDLMain.TwitterClosed();
				}
			});


		    mWebView.setWebChromeClient(new WebChromeClient(){
		      public void onProgressChanged(WebView view, int progress) {
		        // Progress arrives as 0 to 100 and is scaled to the activity's 0 to 10000 range:
		        // 50 becomes 5000.
		        SDLActivity.mSingleton.setProgress(progress*100);
		      }
		    });
		    
		    mWebView.setWebViewClient(new WebViewClient() {
		        
		        // Returning true stops the WebView from loading the callback URL; every other URL
		        // returns false and loads normally.
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        	boolean handled = true;
		        	IntLog.i("SDL", "shouldOverrideUrlLoading "+url);
		        	// received limits the exchange to one run, since both this method and
		        	// onPageStarted can reach it for the same URL.
		        	if(url.contains("auth.success") && !received) {
		        		IntLog.i("SDL", "shouldOverrideUrlLoading url contains auth.success");

		        		try {
		        			String oauthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		        			IntLog.i("SDL", "shouldOverrideUrlLoading oauth_verifier received");

		        			// Needs the request token already stored in SDLActivity.mReqToken from
		        			// the step that produced mUrl.
		        			AccessToken at = SDLActivity.mSingleton.mTwitter.getOAuthAccessToken(SDLActivity.mSingleton.mReqToken, oauthVerifier);
		        			IntLog.i("SDL", "shouldOverrideUrlLoading ID: " + SDLActivity.mSingleton.mTwitter.verifyCredentials().getId());
		        	
		        			IntLog.i("SDL", "shouldOverrideUrlLoading set tokens");
		        			String token = at.getToken();
		        			String secret = at.getTokenSecret();

		        			SharedPreferences.Editor editor = SDLActivity.mSingleton.prefTwitter.edit();
		        			editor.putString("accessToken", token);
		        			editor.putString("accessTokenSecret", secret);
		        			editor.commit();

		        			IntLog.i("SDL", "shouldOverrideUrlLoading updated setting, going to resend command");

		        			// After the tokens are stored, COMMAND_TWITTER_REQUEST is resent to
		        			// the activity and success is reported.
		        			SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_TWITTER_REQUEST, "");
		        			SDLMain.TWDidSignIn(0);
		        			
		        			ReferralHelper.OnLoginTwitter();

		        		} catch (TwitterException te) {
		        			// Every failure reports 1 to TWDidSignIn and success reports 0.
		        			Toast.makeText(SDLActivity.mSingleton, "Twitter authenification error, try again later", Toast.LENGTH_SHORT).show();
		        			SDLMain.TWDidSignIn(1);
		        		} catch (Exception e) {
		        			Toast.makeText(SDLActivity.mSingleton, "Twitter authenification error, try again later", Toast.LENGTH_SHORT).show();
		        			SDLMain.TWDidSignIn(1);
		        		}

		        		// Set even after a failure, so a failed attempt also closes the dialog and
		        		// is not retried from this page.
		        		received = true;
		    		    dismiss();
		        	} else {
		        		handled = false;
		        	}
		        	
		            return handled;
		        }
		        
				@Override
		        public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        	IntLog.i("SDL", "onPageStarted "+url);
		        	// Catching the callback URL here as well covers loads that start without
		        	// shouldOverrideUrlLoading being called.
		        	if(url.contains("auth.success") == true) {
		        		this.shouldOverrideUrlLoading(view, url);
		        	} else {
		        		super.onPageStarted(view, url, favicon);
		        	}
		        }
		        
				// Load errors are ignored, so the dialog stays open showing whatever the WebView
				// renders.
				@Override
		        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        }
		    });
		    
		    mWebView.getSettings().setJavaScriptEnabled(true);
		    mWebView.loadUrl(mUrl);
		    
		    mWebView.setLayoutParams(FILL);

		    mContent.addView(mWebView);
		    addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
		}
		
		/**
		 * Guards the token exchange so it runs at most once per dialog.
		 */
		private boolean received = false;
}
