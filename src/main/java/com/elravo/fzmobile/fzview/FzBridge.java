/*
 * Receives JSON messages from the overlay's page through the JavaScript interface, which WebView
 * calls off the main thread. The "message" field picks the action: counts are stored in properties
 * and passed to observers, other fields go straight to observers, and anything touching the
 * WebView or visibility is posted to the view's main-thread handler. Unparsable JSON, missing
 * fields and unknown messages all end in didReceiveUnknownJSMessage.
 */
package com.elravo.fzmobile.fzview;

import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.helpers.IoHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's way to the game, FzBridge.postMessage(JSON.stringify({message: ..., ...})) in the
 * page. A "player" message is answered by calling the page's fzPlayerInfo(player).
 */
public class FzBridge {

    private final FzView view;

    FzBridge(final FzView view) {
        this.view = view;
    }

    @JavascriptInterface
    public void postMessage(final String json) {
        // Starts empty so that unknown() gets "" when the JSON itself fails to parse.
        String message = "";
        try {
            final JSONObject data = new JSONObject(json);
            message = data.optString("message");
            if ("reward".equals(message)) {
                for (FzObserver observer : view.observers) {
                    // The fields are read per observer. A missing field throws before the first
                    // observer is called, which routes to unknown(), but with no observers it goes
                    // unnoticed.
                    observer.onUserReward(data.getString("currency"), data.getInt("amount"));
                }
            } else if ("events".equals(message)) {
                // The count is read before anything is stored, so a bad count leaves the stored
                // value unchanged.
                final int count = data.getInt("count");
                IoHelper.setProperty(view.getContext(), Constants.EVENTS_NUMBER, String.valueOf(count));
                for (FzObserver observer : view.observers) {
                    observer.onEventsCountChange(count);
                }
            } else if ("news".equals(message)) {
                final int count = data.getInt("count");
                IoHelper.setProperty(view.getContext(), Constants.NEWS_NUMBER, String.valueOf(count));
                for (FzObserver observer : view.observers) {
                    observer.onNewsUpdate(count);
                }
            } else if ("offerShow".equals(message)) {
                for (FzObserver observer : view.observers) {
                    observer.onOfferShow();
                }
            } else if ("offerHide".equals(message)) {
                for (FzObserver observer : view.observers) {
                    observer.onOfferHide();
                }
            } else if ("userData".equals(message)) {
                for (FzObserver observer : view.observers) {
                    observer.onUserData(data.getString("data"));
                }
            } else if ("player".equals(message)) {
                // Takes the first non-null PlayerInfo from the observers. Its string form becomes
                // the script's argument, and with none found the page gets fzPlayerInfo(null).
                PlayerInfo player = null;
                for (FzObserver observer : view.observers) {
                    if (player == null) {
                        player = observer.getPlayerInfo();
                    }
                }
                final String answer = "javascript:fzPlayerInfo(" + player + ")";
                // Posted because the WebView may only be used on the main thread.
                view.uiHandler.post(new Runnable() {
                    public void run() {
                        view.webView.loadUrl(answer);
                    }
                });
            } else if ("close".equals(message)) {
                view.uiHandler.post(new Runnable() {
                    public void run() {
                        view.hide();
                    }
                });
            } else {
                unknown(message, json);
            }
        } catch (JSONException e) {
            unknown(message, json);
        }
    }

    private void unknown(final String message, final String json) {
        for (FzObserver observer : view.observers) {
            observer.didReceiveUnknownJSMessage(message, json);
        }
    }
}
