/*
 * Handles GCM callbacks for the same push flow as ADMMessageHandler. A new registration clears the
 * registered-on-server flag in PushRegistrar, messages go to PushMessager.onMessageHandler, and
 * errors are only logged. Registration uses the sender id read from the app property
 * gcm_sender_id.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;

import com.elravo.fzmobile.helpers.IoHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GCMIntentService extends GCMBaseIntentService {
    private final Logger logger = Logger.getLogger("GCMIntentService");

    public GCMIntentService() {
        super("");

    }

    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        // The new id is not yet known to the server, so the flag is cleared until something sets
        // it back to true.
        PushRegistrar.setRegisteredOnServer(context, false);
        logger.log(Level.FINE, "Device registered in GCM with id " + registrationId);

    }

    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
        logger.log(Level.FINE, "Device unregistered in GCM");
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        PushMessager.onMessageHandler(context, intent);
    }

    @Override
    protected void onDeletedMessages(final Context context, final int total) {

    }

    @Override
    public void onError(final Context context, final String errorId) {
        logger.log(Level.INFO, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(final Context context, final String errorId) {
        logger.log(Level.INFO, "Received recoverable error: " + errorId);
        // The base class still decides whether to retry; this override only adds logging.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected String[] getSenderIds(final Context context) {
        // If the property is missing, the result is a one-element array holding an empty string,
        // not an empty array.
        String senderID = IoHelper.getProperty(context, "gcm_sender_id", "");
        return new String[] {senderID};
    }

}
