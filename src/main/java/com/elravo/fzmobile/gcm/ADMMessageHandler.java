/*
 * Receives Amazon Device Messaging callbacks and passes them into the shared push code. The nested
 * Receiver binds broadcast delivery to this handler class. A new registration id clears the
 * registered-on-server flag through PushRegistrar, and each incoming message goes to
 * PushMessager.onMessageHandler, the same path GCMIntentService uses.
 */
package com.elravo.fzmobile.gcm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADMMessageHandler extends ADMMessageHandlerBase {

    private final Logger logger = Logger.getLogger("ADMMessageHandler");

    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            // Passing this handler class lets the ADM receiver route its intents here.
            super(ADMMessageHandler.class);
        }
    }
    
    public ADMMessageHandler() {
        this("");
    }

    public ADMMessageHandler(String senderId) {
            super(senderId);
    }
    
    @Override
    protected void onRegistered(final String newRegistrationId) {
        // A fresh id has not been sent to the server yet, so the flag is reset to false.
        PushRegistrar.setRegisteredOnServer(getBaseContext(), false);
        logger.log(Level.FINE, "Device registered in ADM with id " + newRegistrationId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        logger.log(Level.FINE, "Device unregistered in ADM");
    }

    @Override
    protected void onRegistrationError(String errorId) {

    }

    @Override
    protected void onMessage(Intent intent) {
        PushMessager.onMessageHandler(getBaseContext(), intent);
    }

}
