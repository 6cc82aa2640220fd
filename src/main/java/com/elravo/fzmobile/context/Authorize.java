/*
 * Runs authorization on its own thread: it waits until the static activity is set, takes the first
 * Google account on the device, asks for a Google token for the service's audience scope, then
 * posts that token to a remote token endpoint. Progress is a small state machine held in mState,
 * advanced by run and by SetTokenOnServer. When the machine reaches AS_COMPLETED or AS_FAILED, or
 * when an exception escapes, run calls back StatusBarService.AuthCompleted. The constructor starts
 * the thread itself, so some other component must set mActivity before anything else happens.
 */
package com.elravo.fzmobile.context;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.intel.context.Auth;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Authorize implements Runnable {
    private static String TAG = StatusBarService.TAG;
    private static final Logger logger = Logger.getLogger(TAG);
    
    /**
     * Set by another component; run polls it once a second and makes no progress until it is
     * non-null, and volatile lets the worker thread see that write.
     */
    static public volatile Activity mActivity = null;
    
    private Auth mAuth = null;
    private AccountManager mManager = null;
    
    private String mGoogleUser = "";
    private String mGoogleToken = "";
    
    private StatusBarService mService;
    
    /**
     * run's loop advances AS_NONE to AS_GETTING_TOKEN to AS_SETTING_TOKEN_SERVER, and it stops
     * only on AS_COMPLETED or AS_FAILED.
     */
    enum AuthState {
        AS_NONE,
        AS_GETTING_TOKEN,
        AS_SETTING_TOKEN_SERVER,
        AS_FAILED,
        AS_COMPLETED
    }
    
    private AuthState mState;
    
    /**
     * The thread starts before the constructor returns, but mService is assigned first, so run
     * always sees the service.
     */
    public Authorize(StatusBarService theService) {
        mService = theService;
        
        Thread aThread = new Thread(this);
        aThread.start();
    }
    
    /**
     * Any exception thrown inside the loop, for example by GoogleAuthUtil.getToken, skips straight
     * to the catch, and AuthCompleted is then called just as it is after a normal finish.
     */
    public void run() {
        logger.log(Level.INFO, "Starting authorization process");
        
        try {
            // Wait until an activity has been provided
            while (mActivity == null) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    
                }
            }
            
            try {
                // If getInstance throws, the error is swallowed and mAuth stays null; the state
                // still starts at AS_NONE whichever branch below is taken.
                mAuth = Auth.getInstance(mActivity);
            } catch (Exception ex) {
                
            }
            
            if (mAuth != null && mAuth.isInit()) {
                logger.log(Level.INFO, "Already inited");
                mState = AuthState.AS_NONE;
            } else {
                mState = AuthState.AS_NONE;
            }
            
            mManager = AccountManager.get(mService);
            
            
            while (mState != AuthState.AS_COMPLETED && mState != AuthState.AS_FAILED) {
                logger.log(Level.INFO, "Processing state: " + mState);
                
                switch (mState) {
                    case AS_NONE: {
                        mState = AuthState.AS_GETTING_TOKEN;
                        break;
                    }
                    
                    case AS_GETTING_TOKEN: {
                        // Only the first Google account is used. With no accounts the machine
                        // fails at once, and getToken can block on the network and throws on
                        // failure.
                        Account[] aAccounts = mManager.getAccountsByType("com.google");
                        if (aAccounts.length > 0) {
                            mGoogleUser = aAccounts[0].name;
                            mGoogleToken = GoogleAuthUtil.getToken(mService, mGoogleUser, StatusBarService.AUTH_AUDIENCE_SCOPE);
                            mState = AuthState.AS_SETTING_TOKEN_SERVER;
                        } else {
                            mState = AuthState.AS_FAILED;
                            logger.log(Level.WARNING, "There are completely no accounts on device");
                        }
                        break;
                    }
                    
                    case AS_SETTING_TOKEN_SERVER: {
                        SetTokenOnServer();
                        break;
                    }
                    
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Got exception during authorization proces: " + ex.getMessage());
        }
        
        logger.log(Level.INFO, "Authorization succeeded");
        
        mService.AuthCompleted();
    }
    
    /**
     * Requires mGoogleToken from the AS_GETTING_TOKEN step. It sets AS_COMPLETED only when the
     * response parses and holds both tokens; any exception waits 10 s and sets AS_FAILED, and the
     * connection is disconnected on every path.
     */
    public void SetTokenOnServer() {
        HttpURLConnection conn = null;
        
        try {
            URL u = new URL("https://api.intel.com/context/v1/token");
            conn = (HttpsURLConnection) u.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Limits the connect phase and each read to 10 s.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            String aRequest = "grant_type=urn:intel:params:oauth:grant-type:oauthtoken-bearer&assertion=" + mGoogleToken + "&client_id=" + StatusBarService.CLIENT_ID + "&client_secret=" + StatusBarService.CLIENT_SECRET + "&redirect_uri=" + StatusBarService.REDIRECT_URL + "&scope=context:post:device:sensor context:post:location:detailed context:post:device:information context:geolocation:detailed context:time:detailed context:weather context:location:detailed context:post:device:applications:running context:post:device:status:battery context:time:detailed context:post:device:telephony context:post:device:personal context:post:media:consumption&idp=google";
            logger.log(Level.INFO, "!!!! Getting request");
            // getOutputStream opens the connection implicitly, so the body is sent before the
            // explicit connect call below, which then has no effect.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(aRequest);
            wr.flush();
            wr.close();
            
            
            conn.connect();
            // getContent and getInputStream throw IOException for an error status of 400 or above,
            // so such a response ends in the catch block with AS_FAILED.
            conn.getContent();
            int aStatus = conn.getResponseCode();
            
            logger.log(Level.INFO, "!!!! Response code: " + aStatus);
            
            BufferedReader buf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            
            // Read the whole response body
            String aLine = "";
            String aAnswer = "";
            
            // Lines are joined without separators, which is harmless for JSON because newlines in
            // it are only whitespace.
            do {
                aLine = buf.readLine();
                
                if (aLine != null) {
                    aAnswer += aLine;
                }
            } while (aLine != null);
            
            logger.log(Level.INFO, "Sent auth to server: " + aAnswer);
            
            // Parse the JSON response
            JSONObject aJSON = new JSONObject(aAnswer);

            // getString throws JSONException when a key is missing, so a reply without
            // access_token or refresh_token counts as a failure.
            String aToken = aJSON.getString("access_token");
            String aRefreshToken = aJSON.getString("refresh_token");

            logger.log(Level.WARNING, "Got tokens");
            mState = AuthState.AS_COMPLETED;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception during seting token on server: " + ex);
            ex.printStackTrace();
            try {
                // The 10 s pause delays the move to AS_FAILED, after which run leaves its loop and
                // reports completion to the service.
                Thread.sleep(10000);
            } catch (Exception inner) {
                
            }
            mState = AuthState.AS_FAILED;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
