/*
 * Connects a native layer, reached through static SDLMain methods, to the Facebook SDK's Session
 * model. It opens, restores and closes the active session, logs app events, shows feed and request
 * web dialogs, runs Graph API calls and asks for extra publish permissions. Each outcome goes back
 * to SDLMain as a callback with a numeric status, and every session transition passes through the
 * single statusCallback into OnSessionStateChange. Calls share instance state: OnCreate must run
 * first so the event logger exists and an incoming request id is parked until the session opens.
 * ReauthWithPermission sets the pending flag and permission name that the state-change handler
 * later reads and resets.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FBInterface
{

    /**
     * Log tag for most messages here; the request and permission paths log under "SOCNETS"
     * instead.
     */
    public static String TAG = "FB_interface";

    /**
     * Set only by ReauthWithPermission when a missing permission is requested;
     * OnSessionStateChange clears it on the next state change, whatever that change is.
     */
    private boolean pendingPublishReauthorization = false;
    /**
     * Permission named by the last ReauthWithPermission call; it is echoed in every
     * FBReauthWithPermissionFinished callback and reset to empty once the reauthorization
     * resolves.
     */
    private String mPendingReauthPermission = "";

    private Request mPendingRequest = null;

    /**
     * Request id handed in by OnCreate; if the session is not open yet, it waits here until the
     * first opened state fetches it with getRequestData and clears it.
     */
    private String mRequestID;


////
//	Login/logout
////

    // Request the custom audience third party id
    public void RequestUserID()
    {
        // Asks the Graph API for the custom-audience third-party id on a worker thread, because
        // executeAndWait blocks. If the response carries the property, the id is stored as the
        // "CustomFPID" setting and SDLMain flag 701 is set to 1. If there is no graph object or no
        // such property, the setting is stored as "FAIL" and the flag is left as it was.
        IntLog.d(TAG, "Requesting third party - thread creating");
        // executeAndWait blocks, so run it on its own thread
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Request request = Request.newCustomAudienceThirdPartyIdRequest(null, SDLActivity.mSingleton, new Request.Callback()
                {
                    @Override
                    public void onCompleted(Response response)
                    {
                        String app_user_id = null;
                        GraphObject graphObject = response.getGraphObject();
                        if (graphObject != null)
                        {
                            // A missing property reads as null and leads to the FAIL branch below.
                            app_user_id = (String) graphObject.getProperty("custom_audience_third_party_id");
                        }

                        if (app_user_id != null)
                        {
                            IntLog.d(TAG, "Got third party: " + app_user_id);
                            SDLMain.SetSetting_String("CustomFPID", "", app_user_id);
                            SDLMain.mcSetFlag(701, 1);
                        }
                        else
                        {
                            IntLog.d(TAG, "Got third party: null");
                            SDLMain.SetSetting_String("CustomFPID", "", "FAIL");
                        }
                    }
                });

                IntLog.d(TAG, "Requesting third party");

                request.executeAndWait();
            }
        }).start();
    }

    public void SetNewRequest(String theRequest)
    {
        // Fetches the payload of an incoming request id only when a session is already open;
        // otherwise the id is dropped here. OnCreate, by contrast, parks its id in mRequestID for
        // OnSessionStateChange.
        IntLog.d(TAG, "Set new request: " + theRequest);

        if (IsLoggedToFB() == true)
        {
            IntLog.d(TAG, "We are logged");
            if (theRequest != null)
            {
                IntLog.d(TAG, "Getting request data");
                getRequestData(theRequest);
            }
        }
    }

    // Callback from Facebook - when session state changes
    private void OnSessionStateChange(Session session, SessionState state, Exception exception)
    {
        // Every session transition arrives here through statusCallback. Opened states report
        // FBDidSignIn(0) and closed states report FBDidSignIn(1); states that are neither, such as
        // CREATED or OPENING, report nothing. The two reauthorization blocks below run after this
        // sign-in report, so a token update triggers FBDidSignIn(0) before the reauth result.
        IntLog.d(TAG, "OnSessionStateChange state = " + state);

        if (state.isOpened() == true)
        {
            //if we had new request - execute it now
            if (mRequestID != null)
            {
                // The parked id is fetched only once the token is usable, and it is cleared so
                // that later opened states, such as token updates, don't fetch it again.
                getRequestData(mRequestID);
                mRequestID = null;
            }

            IntLog.d(TAG, "Logged in to FB");

            SDLMain.FBDidSignIn(0);

            //user is logged to Facebook
            ReferralHelper.OnLoginFacebook();
        }
        else if (state.isClosed() == true)
        {
            SDLMain.FBDidSignIn(1);
        }

        // Reauthorization with new permission finished
        if ((pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) == true)
        {
            // Reached when a permission request from ReauthWithPermission has refreshed the token.
            // The granted list is checked for the single requested permission: if it is present
            // the result is 0, and if it is absent the result is 1. Both the flag and the name are
            // then reset.
            IntLog.d(TAG, "OnSessionStateChange: pendingPublishReauthorization");
            pendingPublishReauthorization = false;
            List<String> permissions = session.getPermissions();

            List<String> requestedPermissions = Arrays.asList(mPendingReauthPermission);
            if (isSubsetOf(requestedPermissions, permissions) == false)
            {
                IntLog.d(TAG, "OnSessionStateChange haven't found permission " + mPendingReauthPermission + " in session");
                SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 1);
            }
            else
            {
                SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 0);
            }

            mPendingReauthPermission = "";
        }

        // Any other state change that arrives while a reauthorization is pending, opened or
        // closed, reports failure 1 and resets the pending state. The block above clears the flag
        // first, so one reauthorization is reported only once.
        if (pendingPublishReauthorization == true)
        {
            IntLog.d(TAG, "pendingPublishReauthorization completed");
            SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 1);
            pendingPublishReauthorization = false;
            mPendingReauthPermission = "";
        }
    }

    // Open or restore the session
    public void OpenSession(Bundle savedInstanceState, boolean allowUI)
    {
        // Works through the active session in three cases: no session, a session that is neither
        // opened nor closed, or a closed session. An already open session matches none of the
        // branches and is left untouched.
        IntLog.d(TAG, "OpenSession bundle = " + savedInstanceState + ", allowUI = " + allowUI);

        Session session = Session.getActiveSession();

        if (session != null)
        {
            IntLog.d(TAG, "OpenSession session = " + session + " -- and session opened is " + session.isOpened() + " --- and session closed is " + session.isClosed());
        }

        if (session == null)
        {
            if (savedInstanceState != null)
            {
                // A session saved in the activity bundle is preferred; if restoring yields null, a
                // fresh session is built below.
                session = Session.restoreSession(SDLActivity.mSingleton.getApplicationContext(), null, statusCallback, savedInstanceState);
            }

            SharedPreferences mPrefs = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
            // A token kept in the activity's private preferences is erased before it is opened
            // into the new session, so a later OpenSession won't import it again.
            String access_token = mPrefs.getString("access_token", null);

            if (session == null)
            {
                session = new Session(SDLActivity.mSingleton.getApplicationContext());

                if (access_token != null)
                {
                    IntLog.d(TAG, "Found old access_token");

                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("access_token", null);
                    editor.commit();

                    // Only the token string is supplied; expiry, last refresh time, source and
                    // permissions are all passed as null.
                    AccessToken accessToken = AccessToken.createFromExistingAccessToken(access_token, null, null, null, null);
                    session.open(accessToken, statusCallback);

                    IntLog.d(TAG, "Session state changed to " + session.getState());
                }
            }

            // The session is activated before any open call, so statusCallback and later
            // getActiveSession calls all see this same instance.
            Session.setActiveSession(session);

            IntLog.d(TAG, "After activation session state changed to " + session.getState());

            // CREATED_TOKEN_LOADED means the SDK found a cached token; a read-only open asking for
            // "email" then starts at once, whatever allowUI says.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) == true)
            {
                session.openForRead(new Session.OpenRequest(SDLActivity.mSingleton)
                        .setDefaultAudience(SessionDefaultAudience.FRIENDS)
                        .setPermissions(Arrays.asList("email"))
                        .setCallback(statusCallback));
            }
        }
        else if (session.isOpened() == false && session.isClosed() == false)
        {
            // The condition reduces to allowUI being false while the state is not
            // CREATED_TOKEN_LOADED, and in that case nothing is opened. With a cached token, or
            // when UI is allowed, openForRead asks for "email" on the existing session.
            if (allowUI == false && (allowUI == true || !session.getState().equals(SessionState.CREATED_TOKEN_LOADED)))
            {
                IntLog.d(TAG, "Asking for openForRead permissions: not allowed show ui");
            }
            else
            {
                IntLog.d(TAG, "Asking for openForRead permissions");
                session.openForRead(new Session.OpenRequest(SDLActivity.mSingleton)
                        .setDefaultAudience(SessionDefaultAudience.FRIENDS)
                        .setPermissions(Arrays.asList("email"))
                        .setCallback(statusCallback));
            }
        }
        else if (session.isOpened() == false)
        {
            // Only a closed session reaches this branch; openActiveSession creates and activates a
            // new session, and it may show login UI only when allowUI is true.
            IntLog.d(TAG, "Opening existing session");
            Session.openActiveSession(SDLActivity.mSingleton, allowUI, statusCallback);
            IntLog.d(TAG, "Current session after opening = " + Session.getActiveSession());
        }
    }

    /**
     * The one callback passed to every open and restore call here, so all transitions reach
     * OnSessionStateChange.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            OnSessionStateChange(session, state, exception);
        }
    };

    /**
     * Created in OnCreate; until then every Log overload only writes its debug line and drops the
     * event.
     */
    private AppEventsLogger mLogger = null;

////
//	Event logging
////

    public void Log(String theEvent, Bundle theParams)
    {
        // theParams must be non-null, because its size is read for the debug line before the
        // logger check.
        IntLog.d(TAG, "Logging event: " + theEvent + " / params size: " + theParams.size());

        if (mLogger != null)
        {
            mLogger.logEvent(theEvent, theParams);
        }
    }

    public void Log(String theEvent, double theSum, Bundle theParams)
    {
        IntLog.d(TAG, "Logging event: " + theEvent + " / sum: " + theSum);

        if (mLogger != null)
        {
            mLogger.logEvent(theEvent, theSum, theParams);
        }
    }

    public void Log(String theEvent, int theSum, Bundle theParams)
    {
        IntLog.d(TAG, "Logging event: " + theEvent + " / sum: " + theSum);

        if (mLogger != null)
        {
            // The int sum is widened to double to fit logEvent's value-to-sum parameter, so this
            // overload behaves like the double one.
            mLogger.logEvent(theEvent, theSum, theParams);
        }
    }

    public void Log(String theEvent)
    {
        IntLog.d(TAG, "Logging event: " + theEvent);

        if (mLogger != null)
        {
            mLogger.logEvent(theEvent);
        }
    }

    public void OnCreate(Bundle savedInstanceState, String requestID)
    {
        // The logger must exist before any Log call delivers events. The stored request id is then
        // handed to OnSessionStateChange, and the session open is tried with allowUI false so that
        // no login screen appears at startup.
        mLogger = AppEventsLogger.newLogger(SDLActivity.mSingleton);

        IntLog.d(TAG, "OnCreate: " + savedInstanceState);
        mRequestID = requestID;
        OpenSession(savedInstanceState, false);
    }

    public String GetToken()
    {
        // Returns an empty string, never null, when there is no open session.
        Session session = Session.getActiveSession();

        String result_str = "";
        if (session != null && session.isOpened())
        {
            result_str = session.getAccessToken();
        }

        return result_str;
    }

    public int GetTokenExpires()
    {
        Session session = Session.getActiveSession();

        if (session != null && session.isOpened())
        {
            Date aDate = session.getExpirationDate();
            // Milliseconds are turned into whole seconds before the int cast; for example,
            // 1,500,000,000,123 ms becomes 1,500,000,000. A return of 0 means there is no open
            // session.
            return (int) (aDate.getTime() / 1000);
        }

        return 0;
    }

////
//	Like/post/request dialogs
////

    public void ShowFeedDialog(Bundle postParams, final int requestID)
    {
        // The dialog is shown only for an open session; otherwise nothing is shown and
        // FBMakeRequestFinished is not called. Results are keyed by requestID: 0 with the post id,
        // 1 when the dialog completed without a post_id, 2 when it was closed with the x button,
        // and 3 with "Generic error" for any other failure.
        IntLog.d(TAG, "ShowFeedDialog");

        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            IntLog.d(TAG, "ShowFeedDialog: constructing");

            // Copied to a final local so the Runnable can capture it.
            final Bundle _postParams = postParams;

            // dialogs must be built on the UI thread
            SDLActivity.mSingleton.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The session is read again on the UI thread, so the builder uses whichever
                    // session is active when the Runnable runs.
                    WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(SDLActivity.mSingleton, Session.getActiveSession(), _postParams))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener()
                            {
                                @Override
                                public void onComplete(Bundle values, FacebookException error)
                                {
                                    if (error == null)
                                    {
                                        // When the story is posted, echo the success and the post ID.
                                        final String postId = values.getString("post_id");
                                        if (postId != null)
                                        {
                                            Toast.makeText(SDLActivity.mSingleton,
                                                    "Posted to Facebook",
                                                    Toast.LENGTH_SHORT).show();

                                            // Call SDL that feed is posted
                                            SDLMain.FBMakeRequestFinished(postId, requestID, 0);
                                        }
                                        else
                                        {
                                            // User clicked the Cancel button
                                            SDLMain.FBMakeRequestFinished("Canceled", requestID, 1);
                                        }
                                    }
                                    else if (error instanceof FacebookOperationCanceledException)
                                    {
                                        // User clicked the "x" button
                                        SDLMain.FBMakeRequestFinished(error.toString(), requestID, 2);
                                    }
                                    else
                                    {
                                        // Call SDL that feed is generic error
                                        Toast.makeText(SDLActivity.mSingleton.getApplicationContext(),
                                                "Error posting to Facebook",
                                                Toast.LENGTH_SHORT).show();
                                        SDLMain.FBMakeRequestFinished("Generic error", requestID, 3);
                                    }
                                }

                            }).build();

                    IntLog.d(TAG, "ShowFeedDialog: showing");

                    feedDialog.show();
                }
            });
        }

        // Logged as soon as the Runnable is posted, before the dialog is built or shown.
        IntLog.d(TAG, "ShowFeedDialog: done");
    }

    public void ShowRequestDialog(Bundle postParams, final int requestID)
    {
        // Uses the same status codes as ShowFeedDialog, but a success (0) carries every returned
        // dialog value as one JSON object rather than a single id. With no open session it returns
        // without any callback.
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened())
        {
            return;
        }

        final Bundle _postParams = postParams;

        IntLog.d(TAG, "ShowRequestDialog with params: " + postParams);

        // dialogs must be built on the UI thread
        SDLActivity.mSingleton.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(SDLActivity.mSingleton, Session.getActiveSession(),
                        _postParams))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener()
                        {
                            @Override
                            public void onComplete(Bundle values, FacebookException error)
                            {
                                if (error != null)
                                {
                                    if (error instanceof FacebookOperationCanceledException)
                                    {
                                        // Call SDL that request is canceled
                                        SDLMain.FBMakeRequestFinished(error.toString(), requestID, 2);
                                    }
                                    else
                                    {
                                        Toast.makeText(SDLActivity.mSingleton.getApplicationContext(),
                                                "Error sending request",
                                                Toast.LENGTH_SHORT).show();

                                        // Call SDL that request is generic error
                                        SDLMain.FBMakeRequestFinished("Generic error", requestID, 3);
                                    }
                                }
                                else
                                {
                                    final String requestId = values.getString("request");
                                    if (requestId != null)
                                    {
                                        Toast.makeText(SDLActivity.mSingleton.getApplicationContext(),
                                                "Request sent",
                                                Toast.LENGTH_SHORT).show();

                                        // Each Bundle entry is copied into a map so that Gson can
                                        // serialize it; a Bundle holding request=123 gives
                                        // {"request":"123"}. Key order follows the HashMap.
                                        Gson gson = new Gson();
                                        Map<String, Object> valuesMap = new HashMap<String, Object>();
                                        for (String key : values.keySet())
                                            valuesMap.put(key, values.get(key));
                                        String valuesString = gson.toJson(valuesMap);

                                        // Call SDL that request is success
                                        SDLMain.FBMakeRequestFinished(valuesString, requestID, 0);
                                    }
                                    else
                                    {
                                        // User clicked the Cancel button
                                        SDLMain.FBMakeRequestFinished("Canceled", requestID, 1);
                                    }
                                }
                            }

                        }).build();

                requestsDialog.show();
            }
        });
    }

////
//	API calls
////

    public void MakeAPICall(final String graphPath, final Bundle postParams, final String method, final int requestID)
    {
        // Runs one Graph API request against graphPath, and returns without any callback when no
        // session is open. method must match "POST" or "DELETE" exactly, including case, and any
        // other value means GET. Results go to FBMakeRequestFinished with requestID: 0 with the
        // response JSON, 1 with the error text, or 2 when no JSON could be read.
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened())
        {
            return;
        }

        // requests are started from the UI thread
        SDLActivity.mSingleton.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpMethod aMethod = HttpMethod.GET;

                if (method.equals("POST"))
                {
                    aMethod = HttpMethod.POST;
                }

                if (method.equals("DELETE"))
                {
                    aMethod = HttpMethod.DELETE;
                }

                Request request = new Request(Session.getActiveSession(), graphPath, postParams, aMethod,
                        new Request.Callback()
                        {
                            @Override
                            public void onCompleted(Response response)
                            {
                                //we have here a FacebookRequestError
                                FacebookRequestError error = response.getError();
                                if (error != null)
                                {
                                    IntLog.d("SOCNETS", "Request failed with: " + error);

                                    // Call SDL that request is error
                                    SDLMain.FBMakeRequestFinished(error.toString(), requestID, 1);
                                }
                                else
                                {
                                    try
                                    {//success, send JSON string to SDL
                                        IntLog.d("SOCNETS", "Request fired with no error");

                                        // If the response has no graph object, this line throws,
                                        // and the catch below reports status 2.
                                        JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();

                                        IntLog.d(FBInterface.TAG, "MakeAPICall [" + graphPath + "] with id " + requestID + " and params [" + postParams + "] -> JSON: " + graphResponse);
                                        SDLMain.FBMakeRequestFinished(graphResponse.toString(), requestID, 0);


                                        // A success toast appears only for photo uploads, which is
                                        // the path PublishPhoto uses.
                                        if (graphPath.equals("me/photos") == true)
                                        {
                                            Toast.makeText(SDLActivity.mSingleton.getApplicationContext(),
                                                    "Posted to Facebook",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    catch (Exception ex)
                                    { // something is wrong, send a message out
                                        SDLMain.FBMakeRequestFinished("Failed to get JSON from resonse", requestID, 2);
                                        IntLog.d(TAG, "MakeAPICall failed to get JSON");

                                    }
                                }

                            }
                        });
                // executeBatchAsync returns at once; the callback above runs when the response
                // arrives.
                Request.executeBatchAsync(request);
            }
        });
    }

    public void MakeFQLQuery(String theQuery)
    {
        final String query = theQuery;
        // The session is captured before posting, so the request uses this instance even if the
        // active session changes before the Runnable runs.
        final Session sess = Session.getActiveSession();

        if (sess == null || sess.isOpened() == false)
        {
            return;
        }

        // requests are started from the UI thread
        SDLActivity.mSingleton.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                IntLog.d(TAG, "MakeFQLQuery: query = " + query);

                Bundle params = new Bundle();
                // The query travels as the "q" parameter of a GET to "/fql".
                params.putString("q", query);

                Request request = new Request(sess, "/fql", params, HttpMethod.GET,
                        new Request.Callback()
                        {
                            @Override
                            public void onCompleted(Response response)
                            {
                            }
                        });

                Request.executeBatchAsync(request);

                IntLog.d(TAG, "MakeFQLQuery: requesting");
            }
        });
    }

    public void PublishPhoto(Bitmap bitmap, Bundle params, int requestID)
    {
        // Build the byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is compressed as JPEG at quality 100 on the calling thread, before
        // MakeAPICall checks for an open session.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        Bundle photoParams = new Bundle();
        photoParams.putString("message", "");
        // The photo is uploaded as "picture" with an empty message, so the outcome arrives as a
        // MakeAPICall status for requestID.
        photoParams.putByteArray("picture", data);

        MakeAPICall("me/photos", photoParams, "POST", requestID);
    }

////
//	Misc
////

    public void Logout(int theClearToken)
    {
        Session session = Session.getActiveSession();
        if (session != null)
        {
            // Passing 1 also wipes the cached token, so a later open cannot silently reuse it; any
            // other value only closes the session. A session opened through this class then
            // reports its closed state to OnSessionStateChange.
            if (theClearToken == 1)
            {
                session.closeAndClearTokenInformation();
            }
            else
            {
                session.close();
            }
        }
    }

    public void LoginToFB(boolean allowUI)
    {
        IntLog.d(TAG, "LoginToFB with sess = " + Session.getActiveSession());

        // The same as OpenSession without a saved bundle.
        OpenSession(null, allowUI);
    }

    public boolean IsLoggedToFB()
    {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened() == true)
        {
            return true;
        }

        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        IntLog.d(TAG, "onActivityResult with session = " + Session.getActiveSession() + " and requestCode = " + requestCode + " and resultCode = " + resultCode);
        // Forwards the result of a login or permission screen to the active session, which
        // finishes the open or reauthorization and reports through statusCallback.
        Session.getActiveSession().onActivityResult(SDLActivity.mSingleton, requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        IntLog.d(TAG, "onSaveInstanceState");

        Session session = Session.getActiveSession();
        // Stores the active session in the outgoing bundle; OpenSession and onRestoreInstanceState
        // read it back with restoreSession.
        Session.saveSession(session, outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        IntLog.d(TAG, "onRestoreInstanceState");
        if (savedInstanceState != null)
        {
            IntLog.d(TAG, "Restoring session from savedstate: " + savedInstanceState);
            // Unlike OpenSession, this replaces the active session with whatever restoreSession
            // returns.
            Session session = Session.restoreSession(SDLActivity.mSingleton.getApplicationContext(), null, statusCallback, savedInstanceState);
            IntLog.d(TAG, "Setting active session to: " + session);
            Session.setActiveSession(session);
        }
    }

    private void getRequestData(String inRequestId)
    {
        // Fetches the request object with this id and passes its "data" property, read as a
        // String, to SDLMain.FBIntentData. A response with no graph object or no "data" property
        // produces no callback.
        IntLog.d("SOCNETS", "Loading request data for " + inRequestId);
        Request request = new Request(
                Session.getActiveSession(),
                inRequestId,
                null,
                HttpMethod.GET,
                new Request.Callback()
                {
                    public void onCompleted(Response response)
                    {
                        GraphObject graphObject = response.getGraphObject();

                        IntLog.d("SOCNETS", "Completed request data: " + response.toString());

                        if (graphObject != null)
                        {
                            if (graphObject.getProperty("data") != null)
                            {
                                String aData = (String) graphObject.getProperty("data");

                                IntLog.d("SOCNETS", "Loaded data: " + aData);
                                SDLMain.FBIntentData(aData);
                            }
                        }
                    }
                });
        Request.executeBatchAsync(request);

    }

    private void deleteRequest(String inRequestId)
    {
        // Sends a DELETE for the request id, and the toast below is shown whenever the callback
        // runs.
        Request request = new Request(
                Session.getActiveSession(),
                inRequestId,
                null,
                HttpMethod.DELETE,
                new Request.Callback()
                {
                    public void onCompleted(Response response)
                    {
                        Toast.makeText(SDLActivity.mSingleton.getApplicationContext(),
                                "Request deleted",
                                Toast.LENGTH_SHORT).show();
                    }
                });
        Request.executeBatchAsync(request);

    }

    public void ReauthWithPermission(String thePermission)
    {
        // Asks for one extra publish permission and reports through
        // FBReauthWithPermissionFinished: 3 when no session is open, and 2 when the permission is
        // already granted. Otherwise it reports 0 or 1 later, from OnSessionStateChange, after the
        // permission screen.
        IntLog.d(TAG, "ReauthWithPermission with " + thePermission);

        // Stored before the checks so that every report, including the early failure, names the
        // permission.
        mPendingReauthPermission = thePermission;

        // check if permission already exists
        Session session = Session.getActiveSession();

        if (session == null || session.isOpened() == false)
        {
            IntLog.d("SOCNETS", "session not opened");
            SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 3);
            return;
        }

        List<String> permissions = session.getPermissions();

        // Lists the currently granted permissions in the debug log.
        for (int i = 0; i < permissions.size(); i++)
        {
            IntLog.d("SOCNETS", "- " + permissions.get(i));
        }


        List<String> requestedPermissions = Arrays.asList(thePermission);


        if (isSubsetOf(requestedPermissions, permissions) == false)
        {
            IntLog.d("SOCNETS", "not subset");
            // Reauth for publish permissions
            // put the is reauth on pause
            pendingPublishReauthorization = true;

            // The answer comes back through onActivityResult and statusCallback; until then
            // pendingPublishReauthorization stays true.
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(SDLActivity.mSingleton, Arrays.asList(thePermission));
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
        else
        {
            IntLog.d("SOCNETS", "is really a subset");
            SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 2);
        }
    }

    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
    {
        // Returns true when every element of subset is found in superset, and an empty subset also
        // gives true. For example, ["publish_actions"] checked against ["email"] gives false.
        for (String string : subset)
        {
            if (!superset.contains(string))
            {
                return false;
            }
        }
        return true;
    }

}
