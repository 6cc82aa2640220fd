/*
 * Exercises push registration and message handling. It covers the registrar's manifest and device
 * checks, a registration driven through AppHost with the device's replies handed straight to
 * GCMBroadcastReceiver, and incoming pushes turned into notifications, stored campaign fields and
 * a tap that opens the URL and reports the open to the stub push server. The push service counts
 * as present only once a package named com.google.android.gsf is installed on the shadow package
 * manager, and requests to it surface in AppHost.deviceRequests.
 */
package com.elravo.fzmobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.service.FzService;
import com.elravo.mycountry2020.AppHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The manifest check passes, a registered flag set through PushRegistrar reads back through
	 * GCMRegistrar, and checkDevice rejects a device without the push service package.
	 */
	@Test
	public void gcmIsChosenWithoutTheAdmPermissionAndNeedsThePushService() {
		PushRegistrar.checkManifest(app);
		PushRegistrar.setRegisteredOnServer(app, true);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		try {
			PushRegistrar.checkDevice(app);
			fail("no push service on the device");
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void startRegistersRetriesARecoverableErrorAndKeepsTheId() {
		// Start sends one REGISTER request with the sender id. A SERVICE_NOT_AVAILABLE reply leads
		// to a second request, the registration id reply is stored, and the registered-on-server
		// flag set beforehand is cleared.
		installPushService();
		AppHost.start();
		assertEquals(AppHost.deviceRequests.toString(), 1, AppHost.deviceRequests.size());
		Intent request = AppHost.deviceRequests.get(0);
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(Constants.FUNZAY_SENDER_ID, request.getStringExtra("sender"));
		GCMRegistrar.setRegisteredOnServer(app, true);

		deliver(new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// The retry comes through a started service, so each loop runs started services before
		// counting requests.
		assertTrue(AppHost.idleUntil(() -> {
			AppHost.runStartedServices();
			return AppHost.deviceRequests.size() == 2;
		}, 5000));
		deliver(new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra("registration_id", "reg-1"));
		assertTrue(AppHost.idleUntil(() -> "reg-1".equals(GCMRegistrar.getRegistrationId(app)), 5000));
		assertTrue(AppHost.idleUntil(() -> !GCMRegistrar.isRegisteredOnServer(app), 5000));
	}

	/**
	 * A push from funzay becomes a notification with its title, text, image and sound and stores
	 * the numeric campaign fields. Its tap opens the URL and sends an open event with the push
	 * key.
	 */
	@Test
	public void aFunzayPushIsNotifiedAndItsTapReportsTheClickAndOpensTheUrl() throws Exception {
		installPushService();
		AppHost.start();
		deliver(push("funzay").putExtra("title", "News").putExtra("fzmessage", "Hello")
				.putExtra("img_uri", "assets:/Android_960X640.png").putExtra("sound_uri", "res:/drawable/icon")
				.putExtra("aid", "5").putExtra("atype", "2").putExtra("cid", "c1").putExtra("_PK", "pk-1")
				.putExtra("url", "http://example.org/event"));
		assertTrue(AppHost.idleUntil(() -> notifications().size() == 1, 5000));
		Notification notification = notifications().get(0);
		assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		android.graphics.Bitmap large = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap();
		// Checks a width to height of 3:2 without division; 960 by 640, for example, gives 1920 on
		// both sides.
		assertEquals(3 * large.getHeight(), 2 * large.getWidth());
		// res:/drawable/icon becomes an android.resource URI under the app's package.
		assertEquals("android.resource://com.elravo.mycountry2020/drawable/icon", notification.sound.toString());
		SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// aid arrives as the string "5" and is stored as an int.
		assertEquals(5, settings.getInt("PUSH_aid", 0));
		assertEquals("c1", settings.getString("PUSH_cid", null));

		notification.contentIntent.send();
		// Whatever the tap started is run here before the opened activity and the request are
		// checked.
		AppHost.runStartedServices();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals("http://example.org/event", view.getDataString());
		assertTrue(AppHost.idleUntil(() -> !StubServers.requests("apipush.example GET /event/open/?_PK=pk-1 ").isEmpty(), 5000));
		assertTrue(StubServers.requests("apipush.example GET /event/open/?_PK=pk-1 ").get(0).contains("-> 200"));
	}

	/**
	 * Calls the handler directly, so results are checked at once. A non-numeric aid is not stored,
	 * a push without a title shows the app's label, and pushes from another sender or from none
	 * post nothing.
	 */
	@Test
	public void campaignFieldsNeedNumbersAndOnlyFunzayPushesAreShown() {
		PushMessager.onMessageHandler(app, push("funzay").putExtra("alert", "Sale").putExtra("aid", "x1").putExtra("atype", "2"));
		assertEquals(1, notifications().size());
		assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
				notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).contains("PUSH_aid"));

		PushMessager.onMessageHandler(app, push("other").putExtra("fzmessage", "Other"));
		PushMessager.onMessageHandler(app, new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("fzmessage", "Nobody"));
		assertEquals(1, notifications().size());
	}

	private void installPushService() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
	}

	/**
	 * Calls the receiver directly, as a broadcast delivery would, then runs any service it
	 * started.
	 */
	private void deliver(Intent intent) {
		new GCMBroadcastReceiver().onReceive(app, intent);
		AppHost.runStartedServices();
	}

	private static Intent push(String sender) {
		return new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("sender", sender);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
