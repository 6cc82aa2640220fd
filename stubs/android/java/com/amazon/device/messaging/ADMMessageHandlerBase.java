/*
 * A REGISTRATION intent stores or clears the id in the preferences that ADM.getRegistrationId
 * reads, then calls the matching hook; a RECEIVE intent goes to onMessage; other intents are
 * ignored.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for ADM's handler service: keeps the registration id the device's messaging service
 * answers and hands registration results and messages to the subclass.
 */
public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onMessage(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if ("com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(ADM.REGISTRATION_ID);
            if (registrationId != null) {
                store(registrationId);
                onRegistered(registrationId);
            } else if (intent.hasExtra("unregistered")) {
                String old = getSharedPreferences(ADM.PREFERENCES, Context.MODE_PRIVATE).getString(ADM.REGISTRATION_ID, null);
                store(null);
                onUnregistered(old);
            } else if (intent.hasExtra("error")) {
                onRegistrationError(intent.getStringExtra("error"));
            }
        } else if ("com.amazon.device.messaging.intent.RECEIVE".equals(intent.getAction())) {
            onMessage(intent);
        }
    }

    private void store(String registrationId) {
        getSharedPreferences(ADM.PREFERENCES, Context.MODE_PRIVATE).edit().putString(ADM.REGISTRATION_ID, registrationId).commit();
    }
}
