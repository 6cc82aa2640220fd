/*
 * Turns an incoming push intent into a status-bar notification and is called by both the ADM
 * handler and the GCM service. onMessageHandler filters on the sender extra and saves the aid,
 * atype, afb and cid extras into the "settings" preferences. It then builds a launch intent for
 * FzService and resolves an optional large image through loadImage and an optional sound through
 * handleSoundUri. Finally it posts through the legacy Notification API or Notification.Builder,
 * depending on the SDK level. The notification id is the hash of message plus title, so a push
 * with identical text replaces the earlier one.
 */
package com.elravo.fzmobile.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.elravo.fzmobile.service.FzService;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushMessager {

	/**
	 * Shares its logger name with GCMIntentService, so output from both the ADM and GCM paths
	 * appears under that one name.
	 */
	private static final Logger logger = Logger.getLogger("GCMIntentService");

	
	@SuppressLint("NewApi")
	public static void onMessageHandler(Context context, Intent intent) {
		// Printed before the sender check, so this also runs for intents that are ignored later.
		if (intent.hasExtra("fzmessage")){
			System.out.println(intent.getStringExtra("fzmessage"));
		}
		// Nothing is shown unless the intent carries a text extra (fzmessage or alert) and a
		// sender extra.
		if ((intent.hasExtra("fzmessage") || intent.hasExtra("alert")) && intent.hasExtra("sender")) {
            if ("funzay".equals(intent.getStringExtra("sender"))) {
                //Обрабатываем только push-уведомления от funzay
                
                try
                {
                	// If aid or atype is missing or not numeric, parseInt throws before the editor
                	// is created, and none of the four keys is written. The empty catch lets the
                	// notification still be shown.
                	Bundle extra = intent.getExtras();
                	String aAID = extra.getString("aid");
                	String aAType = extra.getString("atype");
                	String aAFB = extra.getString("afb");
                	String aCID = extra.getString("cid");
                	
                	int aAIDInt = Integer.parseInt(aAID);
                	int aATypeInt = Integer.parseInt(aAType);
                	
                	SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            		SharedPreferences.Editor editor = prefs.edit();
            		editor.putInt("PUSH_aid", aAIDInt);
            		editor.putInt("PUSH_atype", aATypeInt);
            		editor.putString("PUSH_afb", aAFB);
            		editor.putString("PUSH_cid", aCID);
            		// commit writes synchronously, so the values are stored before the
            		// notification can be tapped.
            		editor.commit();            		
                }
                catch (Exception e){}
                
            	String message = "";
            	
            	// The application label is the default title; a title extra replaces it further
            	// down.
            	String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

                // When both text extras are present, fzmessage wins over alert.
                if (intent.hasExtra("fzmessage")) {
                    message = intent.getStringExtra("fzmessage");
                }
                else if (intent.hasExtra("alert")){
                	message = intent.getStringExtra("alert");
                }
                
                logger.log(Level.INFO, "Got GCM message " + message);

                // Intent for our own service, started when the notification is tapped
                Intent launchIntent = new Intent("com.elravo.fzmobile.c2dm.intent.LAUNCH").setClass(context.getApplicationContext(), FzService.class);

                // Each optional extra is forwarded only when present, so FzService sees an absent
                // key rather than an empty string.
                String pushId = "";
                if (intent.hasExtra("_PK")) {
                	pushId = intent.getStringExtra("_PK");
                	launchIntent.putExtra("_PK", pushId);
                }
                
            	String pushUrl = "";
                if (intent.hasExtra("url")) {
                	pushUrl = intent.getStringExtra("url");
                	launchIntent.putExtra("url", pushUrl);
                }
                
            	String packageName = "";
                if (intent.hasExtra("package_name")) {
                	packageName = intent.getStringExtra("package_name");
                	launchIntent.putExtra("package_name", packageName);
                }
                
            	String pushTitle = "";
                if (intent.hasExtra("title")) {
                	pushTitle = intent.getStringExtra("title");
                	title = pushTitle;
                }
                
                // With flags 0, the system would reuse an existing PendingIntent that has the same
                // request code and equal intent, keeping its old extras. A time-based request code
                // gives each push its own PendingIntent, and taking it modulo Integer.MAX_VALUE
                // keeps it non-negative within int range.
                PendingIntent pendingIntent = PendingIntent.getService(context, (int)(System.currentTimeMillis() % Integer.MAX_VALUE), launchIntent, 0);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                // If the img_uri extra is absent, or loadImage returns null, the app icon is
                // decoded as the large icon.
                Bitmap bitmap = null;
                if (intent.hasExtra("img_uri")) {
                    String imgUrl = intent.getStringExtra("img_uri");
                    bitmap = loadImage(context, imgUrl);
                }

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(
                            context.getResources(),
                            context.getApplicationInfo().icon);
                }
                
                Uri soundUri = null;
                if (intent.hasExtra("sound_uri")) {
                    String soundUriRaw = intent.getStringExtra("sound_uri");
                    soundUri = handleSoundUri(context, soundUriRaw);
                }


                // getInt returns 0 when the meta-data key is absent, and the lookup failing also
                // leaves 0. Both cases fall back to the application icon.
                int iconId = 0;
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (ai.metaData != null) {
                        iconId = ai.metaData.getInt("com.elravo.fzmobile.NotificationIcon");
                    }
                } catch (Exception e) {
                }

                if (iconId == 0) {
                    iconId = context.getApplicationInfo().icon;
                }
                
                // Before Honeycomb, Notification.Builder is unavailable, so the deprecated
                // constructor is used. The large-icon bitmap is not used in this branch.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
	                Notification notification = new Notification(
	                        iconId,
	                        message,
	                        System.currentTimeMillis() + 1000);
	
	                try {
	                    // If this permission lookup throws, vibration is dropped and only lights
	                    // are used.
	                    context.getPackageManager().getPermissionInfo("android.permission.VIBRATE", PackageManager.GET_PERMISSIONS);
	                    notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
	                } catch (Exception e) {
	                    notification.defaults = Notification.DEFAULT_LIGHTS;
	                }
	                
	                notification.setLatestEventInfo(context, title, message, pendingIntent);
	                notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
	
	                if (soundUri == null) {
	                    soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
	                }
	
	                notification.sound = soundUri;
	                // Identical message and title give the same id, so a repeat push replaces the
	                // visible notification instead of adding one.
	                mNotificationManager.notify((message + title).hashCode(), notification);
                }
                else {
                	Notification.Builder mBuilder = new Notification.Builder(context)
                    .setSmallIcon(iconId)
                    .setContentText(message);
                	if(bitmap != null) 
                        { 
                        	mBuilder.setLargeIcon(bitmap);
                        } 
                	mBuilder.setContentTitle(title);

                	try {
                        context.getPackageManager().getPermissionInfo("android.permission.VIBRATE", PackageManager.GET_PERMISSIONS);
                        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                    } catch (Exception e) {
                        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                	
                	if (soundUri == null) {
                        soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                    }
                	
                	mBuilder.setSound(soundUri);
                	mBuilder.setContentIntent(pendingIntent);
                	mBuilder.setAutoCancel(true);
                	// build() exists only from Jelly Bean on; earlier API levels use
                	// getNotification.
                	if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
	                	Notification mNotification = mBuilder.getNotification();
	                	mNotificationManager.notify((message + title).hashCode(), mNotification);
                	}
                	else {
                		Notification mNotification = mBuilder.build();
                		mNotificationManager.notify((message + title).hashCode(), mNotification);
                	}
                }
            }
        }
	}

	private static Bitmap loadImage(Context context, String uriToSearch) {
        Bitmap result = null;
        Uri imgUri = Uri.parse(uriToSearch);
        if (imgUri.getScheme().equalsIgnoreCase("assets")) {
            AssetManager assetManager = context.getAssets();
            try {
                InputStream stream = assetManager.open(imgUri.getPath().replaceFirst("^/", ""));
                result = BitmapFactory.decodeStream(stream);
                stream.close();

            } catch (Exception e) {
                logger.log(Level.WARNING, "Can't load image from assets for push", e);
            }
        }
        if (imgUri.getScheme().equalsIgnoreCase("res")) {
            try {
                List<String> segments = imgUri.getPathSegments();

                // The first path segment is the resource type and the second is the name; a URI
                // with fewer than two segments throws and is logged.
                String name = segments.get(1);
                String defType = segments.get(0);
                result = BitmapFactory.decodeResource(
                        context.getResources(),
                        context.getResources().getIdentifier(name, defType, context.getApplicationContext().getPackageName()));
             } catch (Exception e) {
                logger.log(Level.WARNING, "Can't load image from resources for push", e);
            }
        }

        return result;
    }

    private static Uri handleSoundUri(Context context, String uriToHandle) {
        Uri result = null;
        Uri soundUri = Uri.parse(uriToHandle);
        if (soundUri.getScheme().equalsIgnoreCase("res")) {
            try {
                List<String> segments = soundUri.getPathSegments();

                String name = segments.get(1);
                String defType = segments.get(0);

                int soundId = context.getResources().getIdentifier(name, defType, context.getApplicationContext().getPackageName());

                // Throws if the resource does not exist
                context.getResources().getResourceName(soundId);

                // The URI is built from the type and name rather than the numeric id; the id only
                // serves to confirm that the resource exists.
                result = Uri.parse("android.resource://"+ context.getApplicationContext().getPackageName() + "/" + defType + "/" + name);

             } catch (Exception e) {
                logger.log(Level.WARNING, "Can't load sound from resources for push", e);
            }
        }

        return result;
    }

    /**
     * Throwing here blocks instantiation even through reflection; all members are static.
     */
    private PushMessager() {
        throw new UnsupportedOperationException();
    }
}
