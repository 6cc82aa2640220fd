/*
 * Checks that GCM can work on this device and talks to the device's push service package through
 * intents, keeping the outcome in a private preferences file. checkDevice and checkManifest throw
 * runtime exceptions when something GCM needs is missing, so callers run them before register.
 * register and unregister only start a request: the reply arrives later, asynchronously, at the
 * app's receiver for the REGISTRATION action. setRegistrationId, which only this package can call,
 * and setRegisteredOnServer write to the same preferences file that getRegistrationId,
 * isRegistered and isRegisteredOnServer read.
 */
package com.elravo.fzmobile.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The GCM client: checks the device and the manifest, sends registration requests to the device's
 * push service and keeps the registration id and the registered-on-server flag.
 */
public final class GCMRegistrar {
    /**
     * Action of the push service's reply to register or unregister; checkManifest requires a
     * receiver in this package for it.
     */
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    private static final String PREFERENCES = "com.elravo.fzmobile.gcm";
    private static final String REGISTRATION_ID = "regId";
    private static final String ON_SERVER = "onServer";

    /** Throws UnsupportedOperationException when the device has no GCM push service. */
    public static void checkDevice(Context context) {
        try {
            // Only whether the package exists matters; the returned package info is discarded.
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws IllegalStateException when the manifest lacks the permission or receivers GCM needs. */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // The app must declare its own permission named after its package, e.g. package
        // "com.example.game" needs "com.example.game.permission.C2D_MESSAGE".
        String permission = packageName + ".permission.C2D_MESSAGE";
        ActivityInfo[] receivers;
        try {
            // Both lookups share one catch, so a NameNotFoundException from either one is reported
            // as the missing permission.
            packageManager.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
            receivers = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers;
        } catch (NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        // Names of receivers guarded by the SEND permission, which only the push service holds.
        Set<String> allowed = new HashSet<String>();
        // receivers is null when the manifest declares none; allowed then stays empty and the
        // check below throws.
        if (receivers != null) {
            for (ActivityInfo receiver : receivers) {
                if (PERMISSION_SEND.equals(receiver.permission)) {
                    allowed.add(receiver.name);
                }
            }
        }
        if (allowed.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
        }
        // Each receiver in this package that resolves either action must be in allowed, and each
        // action needs at least one such receiver; a single unguarded receiver fails the check
        // even when a guarded one also exists.
        for (String action : new String[] {ACTION_REGISTRATION, ACTION_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(packageName);
            boolean found = false;
            for (ResolveInfo info : packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS)) {
                if (!allowed.contains(info.activityInfo.name)) {
                    throw new IllegalStateException("Receiver " + info.activityInfo.name + " is not set with permission " + PERMISSION_SEND);
                }
                found = true;
            }
            if (!found) {
                throw new IllegalStateException("No receiver for action " + action);
            }
        }
    }

    /** Asks the device's push service for a registration id; the answer comes to the GCM receiver. */
    public static void register(Context context, String... senderIds) {
        // Several sender ids are joined with commas, e.g. "a" and "b" are sent as "a,b".
        context.startService(request(context, "com.google.android.c2dm.intent.REGISTER")
                .putExtra("sender", TextUtils.join(",", senderIds)));
    }

    public static void unregister(Context context) {
        context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
    }

    private static Intent request(Context context, String action) {
        // setPackage keeps the request from reaching any other service, and the broadcast
        // PendingIntent identifies this app to the push service.
        return new Intent(action).setPackage(GSF_PACKAGE)
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
    }

    /** The registration id, "" when not registered. */
    public static String getRegistrationId(Context context) {
        // isRegistered treats this "" default as meaning no id.
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        // commit writes to disk before returning, so a read right after sees the new id.
        preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(ON_SERVER, flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        // Stays false until setRegisteredOnServer(true) has been called.
        return preferences(context).getBoolean(ON_SERVER, false);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Only static methods, so no instances are made.
     */
    private GCMRegistrar() {
    }
}
