package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's client, which only Amazon devices have: on any other
 * device the constructor throws. Registration requests go to the device's messaging service; its
 * answer comes back through ADMMessageReceiver.
 */
public class ADM {
    static final String FEATURE = "com.amazon.device.messaging";
    static final String PREFERENCES = "com.amazon.device.messaging";
    static final String REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        if (!context.getPackageManager().hasSystemFeature(FEATURE)) {
            throw new UnsupportedOperationException("Device does not have " + FEATURE);
        }
        this.context = context;
    }

    public String getRegistrationId() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, null);
    }

    public void startRegister() {
        context.startService(new Intent("com.amazon.device.messaging.intent.REGISTER").setPackage(FEATURE)
                .putExtra("app", context.getPackageName()));
    }

    public void startUnregister() {
        context.startService(new Intent("com.amazon.device.messaging.intent.UNREGISTER").setPackage(FEATURE)
                .putExtra("app", context.getPackageName()));
    }
}
