/*
 * Collects device, account and game values into request parameters, signs them with the game's
 * consumer secret, and sends them as a GET to the server's init path. The order matters:
 * createParams builds the list, getHash is retried until it yields a signature, and only then is
 * the signature appended and the request sent. If the server's JSON reply carries an fzudid that
 * differs from the one the FzUDID manager currently holds, the new value is stored through that
 * manager. Login can block for seconds, because collecting the advertising id needs a background
 * thread, the FzUDID lookup waits for data, and signing retries sleep.
 */
package com.elravo.fzmobile.service;

import android.content.Context;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginManager {

    private static final String INIT_PATH = "/v2/init";

    /**
     * Query parameter names sent to the server; SIGNATURE is appended only after hashing, so it is
     * never part of the signed data.
     */
    private static final String OS = "os";
    private static final String ANDROID = "android";
    private static final String SDK_VERSION = "sdkVersion";
    private static final String FZUDID = "fzudid";
    private static final String SIGNATURE = "sig";
    private static final String DENSITY = "density";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String LANGUAGE = "language";
    private static final String LOCALE = "locale";
    private static final String OS_VERSION = "osVersion";
    private static final String ADVERTISE_ID = "advertId";
    private static final String ANDROID_ID = "androidId";
    private static final String SUPPORT_ID = "supportId";
    private static final String ACCOUNT_EMAIL = "email";
    private static final String CONSUMER_KEY = "consumerKey";
    private static final String GAME_VERSION = "gameVersion";
    private static final String PLAYER_LEVEL = "playerLevel";

    private final Context context;
    private final GameValuesProvider gameValuesProvider;

    /**
     * Nulls are rejected here so that login and createParams can use both fields without checks.
     */
    public LoginManager(
            final Context context,
            final GameValuesProvider gameValuesProvider) {

        if (context == null) {
            throw new NullPointerException("context must not be null");
        }

        if (gameValuesProvider == null) {
            throw new NullPointerException("gameValuesProvider must not be null");
        }

        this.context = context;
        this.gameValuesProvider = gameValuesProvider;
    }

    /**
     * Throws LoginFailedException when signing keeps failing, when the thread is interrupted
     * during a retry wait, or when the HTTP result is not OK; a malformed JSON body does not fail
     * the login.
     */
    public void login(final URI host) throws LoginFailedException, IOException {

        if (host == null) {
            throw new NullPointerException("host must not be null");
        }

        final List<HttpRequestParam> paramsList = createParams();

        // Counts failed signing attempts and scales the wait before the next one.
        int i = 0;
        String hash;

        // Retry signing with a growing delay, giving up after 10 attempts
        while ((hash = getHash(paramsList)) == null) {
            // Waits grow as 200, 400, 600 ms and so on; the check follows the sleep, so getHash
            // runs 11 times and the 11th failure still sleeps 2200 ms before throwing, 13.2 s of
            // waiting in total.
            try {
                i++;
                Thread.sleep(i * 200);

                if (i > 10) {
                    throw new LoginFailedException("Signature con't be decrypted");
                }

            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new LoginFailedException("Login interrupted");
            }
        }

        paramsList.add(new HttpRequestParam(SIGNATURE, hash));

        final HttpManager httpManager = HttpManager.getInstance();
        final String url = host.resolve(INIT_PATH).toString();
        final HttpRequestConfig requestConfig = new HttpRequestConfig();

        final HttpResponseData responseData =
                httpManager.executeHttpGet(url, paramsList, requestConfig);

        // Any non-OK result becomes an exception carrying the HTTP return code.
        if (responseData.result != HttpResultType.OK) {
            String message =
                    MessageFormat.format("Http error ({0}) occured while trying to login ",
                            responseData.returnCode);
            throw new LoginFailedException(message);
        }
		
        // An empty body means nothing to update; parse errors are printed and swallowed.
        if (!responseData.response.equals("")) {
            try {
                JSONObject obj = new JSONObject(responseData.response);
				
                if (obj.has(FZUDID)) {
                    final String fzUdid = obj.getString(FZUDID);
                    String oldUdid = null;
					
                    // If the manager is not ready, getFzUDID throws and the update is skipped
                    // silently.
                    try {
                        oldUdid = FzUDID_manager.getFzUDID();
                        if ((fzUdid != null) && (!fzUdid.equals(oldUdid))) {
                            FzUDID_manager.setNewFzUDID(context, fzUdid, host);
                        }
                    } catch (FzNotReadyException ignored) { }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each parameter, in list order, into a KeyValuePair and signs them with the consumer
     * secret; the literal string "null" from the signer counts as failure and returns null, which
     * makes login retry.
     */
    private String getHash(final List<HttpRequestParam> params) {

        final Signer signer = new Signer();
        final List<KeyValuePair> paramsSigner = new ArrayList<KeyValuePair>();

        for (HttpRequestParam param : params) {
            paramsSigner.add(new KeyValuePair(param.getName(), param.getValue()));
        }

        String ret =
                signer.getHash(paramsSigner, gameValuesProvider.getConsumerSecret());
        return ("null".equals(ret)) ? null : ret;
    }

    /**
     * Builds the list in a fixed order; a LinkedList lets login append the signature cheaply
     * afterwards.
     */
    private List<HttpRequestParam> createParams(){
        final String dpi =
                String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        final List<HttpRequestParam> params =
                new LinkedList<HttpRequestParam>();

        params.add(new HttpRequestParam(DEVICE_MODEL, SystemHelper.getDeviceModel()));
        params.add(new HttpRequestParam(LANGUAGE, SystemHelper.getLanguage()));
        params.add(new HttpRequestParam(LOCALE, SystemHelper.getLocale()));
        params.add(new HttpRequestParam(OS_VERSION, SystemHelper.getOsVersion()));
        params.add(new HttpRequestParam(SDK_VERSION, String.valueOf(Constants.VERSION)));

        final String idfa = SystemHelper.getAdvertisingId(context);

        // The advertising id is preferred; the Android id is sent only when there is no
        // advertising id and the Android id is non-empty, so at most one of the two is sent.
        if (idfa != null) {
            params.add(new HttpRequestParam(ADVERTISE_ID, idfa));
        } else {
            final String androidId = SystemHelper.getAndroidId(context);

            if ((androidId != null) && (!androidId.equals(""))) {
                params.add(new HttpRequestParam(ANDROID_ID, androidId));
            }
        }

        final String fzUdid = SystemHelper.getFzUDID();
		
        if ((fzUdid != null) && (!fzUdid.equals(""))) {
            params.add(new HttpRequestParam(FZUDID, fzUdid));
        }

        // The empty default makes a missing property and an empty one both leave out supportId.
        final String supportId = IoHelper.getProperty(context, "inGamePlayerId", "");
		
        if (!supportId.equals("")) {
            params.add(new HttpRequestParam(SUPPORT_ID, supportId));
        }

        params.add(new HttpRequestParam(OS, ANDROID));
        params.add(new HttpRequestParam(DENSITY, dpi));

        final String email = SystemHelper.getEmail(context);
		
        if (email != null) {
            params.add(new HttpRequestParam(ACCOUNT_EMAIL, email));
        }

        params.add(new HttpRequestParam(CONSUMER_KEY, gameValuesProvider.getConsumerKey()));
        params.add(new HttpRequestParam(GAME_VERSION, gameValuesProvider.getGameVersion()));
        params.add(new HttpRequestParam(PLAYER_LEVEL, gameValuesProvider.getPlayerLevel()));

        return params;
    }
}
