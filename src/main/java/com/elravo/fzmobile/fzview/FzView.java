/*
 * A full-screen FrameLayout holding one WebView. It starts GONE, and FzController's show makes it
 * visible and loads the page, while hide makes it GONE again. The page reaches the game through an
 * FzBridge registered under BRIDGE_NAME, and observers hear each show and hide. The host activity
 * has to forward onResume, onPause, onKeyDown and onActivityResult so that the page pauses,
 * handles the back key and receives picked files.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elravo.fzmobile.context.Authorize;
import com.elravo.fzmobile.fzview.observer.FzObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Full-screen overlay with the SDK host's pages, hidden until its controller shows it. The page
 * talks to the game through FzBridge.
 */
public class FzView extends FrameLayout {

    public static final String BRIDGE_NAME = "FzBridge";
    public static final int FILE_CHOOSER_REQUEST = 0x4657;

    /**
     * Copy-on-write because the bridge iterates it on WebView's script thread while observers may
     * be added on the main thread.
     */
    final List<FzObserver> observers = new CopyOnWriteArrayList<FzObserver>();
    /**
     * The main-thread handler that FzBridge and FzController post view work to.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    final WebView webView;
    private final FzController controller;
    private ValueCallback<Uri[]> fileCallback;

    public FzView(final Context context) {
        super(context);
        if (context instanceof Activity) {
            // When built with an Activity, that Activity is recorded in Authorize's static field.
            Authorize.mActivity = (Activity) context;
        }
        setVisibility(GONE);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(final WebView view, final ValueCallback<Uri[]> callback,
                                             final FileChooserParams params) {
                // Without an Activity there is nothing to start the chooser from, so false tells
                // WebView no chooser is shown.
                if (!(getContext() instanceof Activity)) {
                    return false;
                }
                // Kept until onActivityResult answers it; a second chooser before that replaces
                // the earlier callback.
                fileCallback = callback;
                ((Activity) getContext()).startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                return true;
            }
        });
        webView.addJavascriptInterface(new FzBridge(this), BRIDGE_NAME);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controller = new FzController(this);
    }

    public void addObserver(final FzObserver observer) {
        observers.add(observer);
    }

    public FzController getController() {
        return controller;
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    /**
     * Back while shown goes back in the page, or hides the view when the page can't.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returns false for other keys, or while hidden, so the activity handles them.
        if (keyCode != KeyEvent.KEYCODE_BACK || getVisibility() != VISIBLE) {
            return false;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            hide();
        }
        return true;
    }

    /**
     * Hands the picked file to the page that asked for one.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST || fileCallback == null) {
            return;
        }
        // A cancelled pick or missing data gives the page null instead of an array.
        final Uri picked = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        fileCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
        // Cleared so a later result with the same request code is not delivered twice.
        fileCallback = null;
    }

    /**
     * Calling this while already visible loads the new address and tells observers onShow again.
     */
    void show(final String url) {
        setVisibility(VISIBLE);
        webView.loadUrl(url);
        for (FzObserver observer : observers) {
            observer.onShow();
        }
    }

    void hide() {
        // Guards against repeats, so observers get onHide only when the view actually goes from
        // visible to hidden.
        if (getVisibility() != VISIBLE) {
            return;
        }
        setVisibility(GONE);
        for (FzObserver observer : observers) {
            observer.onHide();
        }
    }
}
