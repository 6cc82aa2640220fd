/*
 * Shows a URL in a title-less dialog whose content is a JavaScript-enabled WebView sized to the
 * width and height passed to the constructor. Page-load progress goes to the SDL activity's
 * progress bar, and load errors appear as a short toast. A link navigation or the back button
 * closes the dialog and, if SDLMain.mainInit is set, calls the native window-close hook. The views
 * are built in onCreate, so the page loads when the dialog is first shown.
 */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

public class CouponSetDialog extends Dialog {
    /**
     * Match-parent params that make the WebView fill the vertical LinearLayout.
     */
    public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);


    private String mUrl;
    private LinearLayout mContent;
    private WebView mWebView;
    static final String DISPLAY_STRING = "touch";
    private int mHeight, mWidth;

    public CouponSetDialog(Context context, String url, int w, int h) {
        super(context);
        mUrl = url;
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setPadding(0, 0, 0, 0);

        mWebView = new WebView(getContext());
        mWebView.setPadding(0, 0, 0, 0);
        // Must run before addContentView below, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Activity activity = SDLActivity.mSingleton;
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0–100, while the Activity progress bar expects 0–10000, so 50%
                // becomes 5000.
                SDLActivity.mSingleton.setProgress(progress * 100);

            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation closes the dialog instead of loading the page
                CouponSetDialog.this.dismiss();
                // The native close is only called once the native side has finished initialising.
                if (SDLMain.mainInit)
                    SDLMain.mcNativeCloseWindow();
                // Returning true marks the URL as handled, so the WebView never loads the target
                // page.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        mContent.addView(mWebView);
        // mWidth and mHeight go straight into the layout params, so they are pixel sizes or layout
        // constants such as MATCH_PARENT.
        addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
    }

    @Override
    public void onBackPressed() {
        if (SDLMain.mainInit)
            SDLMain.mcNativeCloseWindow();

        super.onBackPressed();
    }
}
