/*
 * Chooses once between ADM and GCM and routes every registration call to the chosen service
 * through the static pushState. checkManifest must run first. Until it does, pushState is
 * STATE_NONE, and each other method does nothing or returns false or an empty string. ADM is
 * chosen when the manifest passes every ADM permission and receiver check. Otherwise GCM is chosen
 * if GCMRegistrar.checkManifest does not throw, and no service is chosen if it does. On the ADM
 * path, the ADM constructor may throw an Error or an Exception, and the registration methods catch
 * both.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.elravo.fzmobile.helpers.IoHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushRegistrar {
    private static final String TAG = "PushRegistrar";

    private static final int STATE_NONE = 0;
    private static final int STATE_ADM = 1;
    private static final int STATE_GCM = 2;

    /**
     * This value is shared by all methods and set only by checkManifest.
     */
    private static int pushState = STATE_NONE;


    /**
     * For ADM, failing to construct the library object, whether by Error or Exception, is rethrown
     * as UnsupportedOperationException. With STATE_NONE, the method does nothing.
     */
    public static void checkDevice(Context context) {
        if (pushState == STATE_GCM) {
            GCMRegistrar.checkDevice(context);
        } else if (pushState == STATE_ADM) {
            try {
                // Throws if ADM is not available on the device
                new ADM(context);
            } catch (Error e) {
                throw new UnsupportedOperationException("Device does not have package com.amazon.device.messaging.ADM");
            } catch (Exception e) {
                throw new UnsupportedOperationException("Device does not have package com.amazon.device.messaging.ADM");
            }
        }
    }

    public static void checkManifest(Context context) {
        ArrayList<String> errorList = new ArrayList<String>();

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Derived from the app package; for package a.b it is a.b.permission.RECEIVE_ADM_MESSAGE.
        String permissionName = packageName + ".permission.RECEIVE_ADM_MESSAGE";

		/* Check that the app declares our required permission. */

        try {
            packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (NameNotFoundException e) {
            // Problems are collected as strings rather than thrown; they only decide the fallback
            // and may be logged.
            errorList.add("IllegalStateException(Application does not define permission " + permissionName);
        }

		/* Make sure the app receivers require the right permissions. */
        ActivityInfo[] receivers;
        try {
            PackageInfo receiverInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_RECEIVERS);
            receivers = receiverInfo.receivers;
        } catch (NameNotFoundException e) {
            errorList.add("IllegalStateException(Could not get receivers for package " + packageName + ")");
            receivers = null;
        }

        // This covers both a failed package lookup and a manifest with no receivers at all.
        if (receivers == null || receivers.length == 0) {
            errorList.add("IllegalStateException(No receiver for package " + packageName + ")");
        } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "number of receivers for " + packageName + ": " + receivers.length);
            }

            // Create a set with all receivers that require the SEND permission
            Set<String> allowedReceivers = new HashSet<String>();
            // Collects the class names of receivers whose required permission is the ADM SEND
            // permission; checkReceiver compares against these names.
            for (ActivityInfo receiver : receivers) {
                if ("com.amazon.device.messaging.permission.SEND".equals(receiver.permission)) {
                    allowedReceivers.add(receiver.name);
                }
            }

            if (allowedReceivers.isEmpty()) {
                errorList.add("IllegalStateException(No receiver allowed to receive com.amazon.device.messaging.permission.SEND)");
            }

            // Each receiver of the ADM actions must require the SEND permission
            checkReceiver(context, allowedReceivers, "com.amazon.device.messaging.intent.REGISTRATION",
                    errorList);
            // Both ADM actions are checked, and errors from each call accumulate in the same list.
            checkReceiver(context, allowedReceivers,
                    "com.amazon.device.messaging.intent.RECEIVE",
                    errorList);
        }

        // A single collected error is enough to rule out ADM and try GCM.
        if (errorList.isEmpty()) {
            pushState = STATE_ADM;
        } else {
            try {
                GCMRegistrar.checkManifest(context);
                pushState = STATE_GCM;
            } catch (Exception e) {
                e.printStackTrace();
                pushState = STATE_NONE;
            }
        }
        // The ADM errors are logged only when GCM was not chosen as well; if GCM succeeds, they
        // are dropped without output.
        if (!errorList.isEmpty() && pushState != STATE_GCM) {
            for (int i = 0; i < errorList.size(); i++)
                Log.e(TAG, errorList.get(i));
        }



    }
    /**
     * Finds this package's receivers for the given action and records an error if there are none,
     * or if any resolved receiver is missing from allowedReceivers.
     */
    private static void checkReceiver(Context context,
                                      Set<String> allowedReceivers, String action,
                                      ArrayList<String> errorList) {

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty()) {
            errorList.add("IllegalStateException(No receivers for action " + action);
        }
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Found " + receivers.size() + " receivers for action "
                    + action);
        }

        // make sure receivers match
        for (ResolveInfo receiver : receivers) {
            // The match uses the receiver class name, the same key that checkManifest puts into
            // allowedReceivers.
            String name = receiver.activityInfo.name;
            if (!allowedReceivers.contains(name)) {
                errorList.add("IllegalStateException(Receiver " + name + " is not set with permission com.amazon.device.messaging.permission.SEND");
            }
        }
    }

    public static boolean isRegistered(Context context) {
        boolean result = false;
        if (pushState == STATE_ADM) {
            try {

                    ADM admInstance = new ADM(context);
                    // Registered means the ADM id is neither null nor empty.
                    result = !(admInstance.getRegistrationId() == null || admInstance.getRegistrationId().equals(""));

            } catch (Exception e) {

            } catch (Error e) {

            }
        } else if (pushState == STATE_GCM) {
            result = GCMRegistrar.isRegistered(context);
        }
        return result;
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        if (pushState == STATE_ADM) {
            // The flag is stored as the string "true" or "false" under AmazonRegistrationState.
            IoHelper.setProperty(context, "AmazonRegistrationState", Boolean.toString(flag));
        } else if (pushState == STATE_GCM) {
            GCMRegistrar.setRegisteredOnServer(context, flag);
        }
    }

    public static boolean isRegisteredOnServer(Context context) {
        boolean result = false;
        if (pushState == STATE_ADM) {
            // The "false" default makes an unset property read as not registered.
            result = Boolean.parseBoolean(IoHelper.getProperty(context, "AmazonRegistrationState", "false"));
        } else if (pushState == STATE_GCM) {
            result = GCMRegistrar.isRegisteredOnServer(context);
        }
        return result;
    }

    /**
     * senderIds is used only for GCM; ADM registration takes no sender ids here.
     */
    public static void register(Context context, String... senderIds) {
        if (pushState == STATE_ADM) {
            try {

                ADM admInstance = new ADM(context);
                admInstance.startRegister();


            } catch (Exception e) {

            } catch (Error e) {

            }
        } else if (pushState == STATE_GCM) {
            GCMRegistrar.register(context, senderIds);
        }
    }

    public static void unregister(Context context) {
        if (pushState == STATE_ADM) {
            try {

                ADM admInstance = new ADM(context);
                admInstance.startUnregister();


            } catch (Exception e) {
            } catch (Error e) {

            }
        } else if (pushState == STATE_GCM) {
            GCMRegistrar.unregister(context);
        }
    }

    public static String getRegistrationId(Context context) {
        String result = "";
        if (pushState == STATE_ADM) {
            try {

                ADM admInstance = new ADM(context);
                // The library's value is returned as given; if construction or the call throws,
                // the empty-string default remains.
                result = admInstance.getRegistrationId();

            } catch (Error e) {

            } catch (Exception e) {

            }
        } else if (pushState == STATE_GCM) {
            result = GCMRegistrar.getRegistrationId(context);
        }
        return result;
    }

    private PushRegistrar() {
        throw new UnsupportedOperationException();
    }
}
