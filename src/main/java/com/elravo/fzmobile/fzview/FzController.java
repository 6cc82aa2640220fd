/*
 * Serves the game's calls on the overlay. showFunzay builds the page address from the production
 * host, the stored support id and the current player level, then posts FzView.show to the main
 * thread. The setters persist their values through IoHelper, and the push switch also registers or
 * unregisters with the push service. savePayment signs its parameters with the running FzService
 * provider's consumer secret and sends them to that provider's host on a new thread.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.net.Uri;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.context.StatusBarService;
import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.GameValuesProvider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the game asks of the overlay: showing a page, the player's level and support id, the
 * notification and push switches, payments and the kept events count.
 */
public class FzController {

    private static final Logger logger = Logger.getLogger("FzController");

    private static final String SUPPORT_ID_PROPERTY = "inGamePlayerId";
    private static final String PAYMENT_PATH = "/v2/payment";

    private final FzView view;
    private final Context context;
    /**
     * Volatile because the game may set it on one thread while showFunzay reads it on another; it
     * is 0 until set.
     */
    private volatile int playerLevel = 0;

    FzController(final FzView view) {
        this.view = view;
        this.context = view.getContext();
    }

    /**
     * Shows the view with the SDK host's page at the location; the page learns who the player is.
     */
    public void showFunzay(final Constants.Location location) {
        // The location is resolved against the production host, and the support id and level are
        // added as query parameters. An unset support id is sent as an empty "supportId=".
        final String url = Uri.parse(Constants.HOST_URI_PRODUCTION.resolve(location.toString()).toString())
                .buildUpon()
                .appendQueryParameter("supportId", IoHelper.getProperty(context, SUPPORT_ID_PROPERTY, ""))
                .appendQueryParameter("playerLevel", String.valueOf(playerLevel))
                .build().toString();
        // show changes view visibility and loads a page, so it must run on the main looper.
        view.uiHandler.post(new Runnable() {
            public void run() {
                view.show(url);
            }
        });
    }

    public void setPlayerLevel(final int level) {
        playerLevel = level;
    }

    public void setSupportId(final String supportId) {
        IoHelper.setProperty(context, SUPPORT_ID_PROPERTY, supportId);
    }

    public void setNotificationsAllowed(final boolean allowed) {
        StatusBarService.SetLocalAllowed(context, allowed);
    }

    public void setPushesAllowed(final boolean allowed) {
        // Stored as "true" or "false". Registration uses the stored sender id, falling back to
        // FUNZAY_SENDER_ID.
        IoHelper.setProperty(context, FzService.PUSHES_ALLOWED, String.valueOf(allowed));
        if (allowed) {
            PushRegistrar.register(context, IoHelper.getProperty(context, Constants.GCM_SENDER_ID, Constants.FUNZAY_SENDER_ID));
        } else {
            PushRegistrar.unregister(context);
        }
    }

    public int getNumberOfEvents() {
        // Reads the count FzBridge stores on an "events" message; it is 0 when none is stored.
        return Integer.parseInt(IoHelper.getProperty(context, Constants.EVENTS_NUMBER, "0"));
    }

    /**
     * Reports the payment to the SDK host off the calling thread, signed with the consumer secret
     * as the login is.
     */
    public void savePayment(final String productId, final String isoCurrency, final Double summ,
                            final String subjectCurrency, final Double amount) {
        final GameValuesProvider provider = FzService.getProvider();
        // The provider comes from the running service; until it has started, the payment is only
        // logged and dropped.
        if (provider == null) {
            logger.log(Level.WARNING, "Payment not reported: the service has not started");
            return;
        }
        final List<HttpRequestParam> params = new LinkedList<HttpRequestParam>();
        params.add(new HttpRequestParam("productId", productId));
        params.add(new HttpRequestParam("currency", isoCurrency));
        // String.valueOf on a Double gives "9.99" for 9.99 and "null" for a null argument.
        params.add(new HttpRequestParam("sum", String.valueOf(summ)));
        params.add(new HttpRequestParam("subjectCurrency", subjectCurrency));
        params.add(new HttpRequestParam("amount", String.valueOf(amount)));
        params.add(new HttpRequestParam("supportId", IoHelper.getProperty(context, SUPPORT_ID_PROPERTY, "")));
        params.add(new HttpRequestParam("consumerKey", provider.getConsumerKey()));

        // Built before "sig" is added, so the signature covers every parameter except itself.
        // Signer sorts by key, so the order here does not matter.
        final List<KeyValuePair> pairs = new ArrayList<KeyValuePair>();
        for (HttpRequestParam param : params) {
            pairs.add(new KeyValuePair(param.getName(), param.getValue()));
        }
        // Signer gives the string "null" when the consumer secret is null or hashing fails.
        params.add(new HttpRequestParam("sig", new Signer().getHash(pairs, provider.getConsumerSecret())));

        // The request runs off the calling thread; its result is only logged and never retried.
        new Thread(new Runnable() {
            public void run() {
                final HttpResponseData data = HttpManager.getInstance().executeHttpGet(
                        provider.getHost().resolve(PAYMENT_PATH).toString(), params, new HttpRequestConfig());
                logger.log(Level.INFO, "Payment " + productId + " reported: " + data.result + " " + data.returnCode);
            }
        }).start();
    }
}
