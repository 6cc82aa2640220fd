/*
 * Handles the SDK's two entry points as a started service. A start carrying Settings stores the
 * game's GameValuesProvider in a static field, saves the push sender id, and registers for pushes
 * when both the game and the player allow it. It then starts StatusBarService and, on a background
 * thread, loads the device id and logs in. A LAUNCH intent reports the push's _PK to the click
 * callback URI on its own thread, then opens a URL, another app, that app's store page or this
 * app.
 */
package com.elravo.fzmobile.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.context.StatusBarService;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SDK's service. Started with KEY_SETTINGS it logs the device in to the SDK host, registers
 * for pushes and starts the context-aware notifications; started with the LAUNCH action (a tapped push) it reports the click and opens the
 * push's target.
 */
public class FzService extends Service {
    public static final String ACTION_LAUNCH = "com.elravo.fzmobile.c2dm.intent.LAUNCH";
    /** Set to "false" when the player turns pushes off. */
    public static final String PUSHES_ALLOWED = "pushes_allowed";

    /**
     * volatile so a read from any thread sees the provider most recently set by start.
     */
    private static volatile GameValuesProvider provider;

    private final Logger logger = Logger.getLogger("FzService");
    /**
     * The stub defines no methods, so binding only hands out a bare binder.
     */
    private final FzServiceInterface.Stub binder = new FzServiceInterface.Stub() {
    };

    /** The provider the service was started with, null before. */
    public static GameValuesProvider getProvider() {
        return provider;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings takes precedence: an intent that carries it is never treated as a launch, even
        // with the LAUNCH action.
        if (intent != null && intent.hasExtra(Constants.KEY_SETTINGS)) {
            start((Settings) intent.getSerializableExtra(Constants.KEY_SETTINGS));
        } else if (intent != null && ACTION_LAUNCH.equals(intent.getAction())) {
            launch(intent);
        }
        // START_STICKY lets the system recreate the service with a null intent, which both checks
        // above ignore.
        return START_STICKY;
    }

    private void start(Settings settings) {
        final GameValuesProvider values = settings.getGameValuesProvider();
        provider = values;
        String custom = values.getCustomGcmSenderID();
        // A null or empty custom id falls back to the SDK default; the id is stored before
        // registration because register reads it back from the property.
        IoHelper.setProperty(this, Constants.GCM_SENDER_ID,
                custom == null || custom.equals("") ? Constants.FUNZAY_SENDER_ID : custom);
        // A missing PUSHES_ALLOWED counts as "true"; any stored text other than "true" (in any
        // case) turns registration off.
        if (values.isGcmEnabled() && Boolean.parseBoolean(IoHelper.getProperty(this, PUSHES_ALLOWED, "true"))) {
            try {
                // The checks throw runtime exceptions, which are caught below so that a device
                // without push support still runs the rest of start.
                PushRegistrar.checkManifest(this);
                PushRegistrar.checkDevice(this);
                PushRegistrar.register(this, IoHelper.getProperty(this, Constants.GCM_SENDER_ID, ""));
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Push registration is not possible: " + e.getMessage());
            }
        }
        startService(new Intent(this, StatusBarService.class));
        // FzUDID_manager.load runs before the login on the same thread, so the login always
        // follows it.
        new Thread(new Runnable() {
            public void run() {
                FzUDID_manager.load(FzService.this, values.getHost());
                try {
                    new LoginManager(FzService.this, values).login(values.getHost());
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Login failed", e);
                }
            }
        }).start();
    }

    private void launch(Intent intent) {
        // The click report needs _PK; without it, the push still opens its target.
        final String pushId = intent.getStringExtra("_PK");
        if (pushId != null) {
            new Thread(new Runnable() {
                public void run() {
                    List<HttpRequestParam> params = new ArrayList<HttpRequestParam>();
                    params.add(new HttpRequestParam("_PK", pushId));
                    // executeHttpGet blocks, hence the thread; a failed report is only logged,
                    // never retried.
                    HttpResponseData data = HttpManager.getInstance().executeHttpGet(
                            Constants.GCM_CLICK_CALLBACK_URI.toString(), params, new HttpRequestConfig());
                    if (data.result != HttpResultType.OK) {
                        logger.log(Level.WARNING, "Push click not reported: " + data.result);
                    }
                }
            }).start();
        }
        String url = intent.getStringExtra("url");
        String packageName = intent.getStringExtra("package_name");
        Intent open;
        // Target order: a non-empty url, else the named package's launch intent, else that
        // package's store page, else this app.
        if (url != null && !url.equals("")) {
            open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (packageName != null && !packageName.equals("")) {
            open = getPackageManager().getLaunchIntentForPackage(packageName);
            if (open == null) {
                // A package with no launch intent, e.g. one that is not installed, gets its market
                // page instead.
                open = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            }
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // This app can lack a launcher activity, in which case nothing is opened.
        if (open != null) {
            // NEW_TASK is needed to start an activity from a service context.
            startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
