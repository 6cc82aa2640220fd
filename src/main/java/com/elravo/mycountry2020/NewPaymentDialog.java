/*
 * Shows a dialog holding a WebView that loads the given URL at a fixed pixel size, with JavaScript
 * enabled. Navigation is intercepted: a URL containing close=123 dismisses the dialog and tells
 * native code to close its window, and an sms: URL is handed to the system. The back key also
 * notifies native code before closing.
 */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class NewPaymentDialog extends Dialog {
	public final FrameLayout.LayoutParams FILL =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	private String mUrl;
	private WebView mWebView;
	private LinearLayout mContent;
	static final String DISPLAY_STRING = "touch";
	    private int mWidth, mHeight;
	    public NewPaymentDialog(Context context, String url, int width, int height) {
        super(context);
        mUrl = url;
        mWidth = width; mHeight = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setPadding(0, 0, 0, 0);
        mWebView = new WebView(getContext());
        mWebView.setPadding(0, 0, 0, 0);
	// Android requires window features to be requested before content is added, so this must stay
	// ahead of addContentView.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	final Activity activity = SDLActivity.mSingleton;
	mWebView.setWebChromeClient(new WebChromeClient()
        	{
  		@Override
  		public void onProgressChanged(WebView view, int progress)
  		{
  			// WebView reports progress from 0 to 100, while the Activity progress bar spans 0 to
  			// 10000, hence the factor of 100.
  			SDLActivity.mSingleton.setProgress(progress * 100);
        	}
	});
        mWebView.setWebViewClient(new WebViewClient()
        	{
  		@Override
  		public boolean shouldOverrideUrlLoading(WebView view, String url)
  		{
  			boolean result = true;
  			// Runs for every intercepted navigation, before the URL is examined.
  			SDLMain.updateFromServer(true,15);
       if (url.contains("close=123"))
       {
       	NewPaymentDialog.this.dismiss();
    	  if (SDLMain.mainInit)
    	  {
    		  SDLMain.mcNativeCloseWindow();
    	  }
            
       }
       else if (url.startsWith("sms:"))
       {
    	   Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
    	   sendIntent.setData(Uri.parse(url));
    	   activity.startActivity(sendIntent);
    	   return result;
       }
       // Returning false lets the WebView load the URL itself; this also applies after a close=123
       // dismissal.
       return false;
        } 
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
	}
	});
        
        mWebView.setInitialScale(100);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        mContent.addView(mWebView);
        // The dialog content is sized to the mWidth by mHeight pixels given to the constructor.
        addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));

    }
    @Override
    public void onBackPressed() {
    	
    	  if (SDLMain.mainInit)
    	  {
    		  SDLMain.mcNativeCloseWindow();
    	  }
      super.onBackPressed();

    }

}
