/*
 * Tests StatusBarNotifications by reading the first notification held by Robolectric's
 * NotificationManager. Before each test, engineDefaults turns notifications on and marks the
 * service active. The tests check four things: a delayed local notification posts once the app is
 * in the background, several gates hold a notification back, pending notifications come back after
 * the service restarts, and a server notification is fetched for the player's guid without a
 * second request on the next start.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class StatusBarNotificationsTest {

	@Before
	public void engineDefaults() {
		StatusBarNotifications.SetNotificationEnabled(true);
		StatusBarNotifications.setActive(true);
	}

	@Test
	public void localNotificationShowsOnceItsDelayPassesInTheBackground() {
		// Paused so the app counts as in the background.
		AppHost.start().pause();
		// Nothing is posted at once; the wait leaves time for the delay to pass.
		StatusBarNotifications.SendNotification("Harvest is ready", 1, 0);
		assertNull(shown());
		assertTrue(AppHost.idleUntil(() -> "Harvest is ready".equals(shown()), 10000));
	}

	@Test
	public void gatesHoldBackNotifications() {
		ActivityController<SDLActivity> app = AppHost.start();
		// While the app is in the foreground, the notification is held back.
		StatusBarNotifications.singleton.SendNotificationNow("while playing", true);
		assertNull(shown());
		app.pause();
		StatusBarNotifications.SetNotificationEnabled(false);
		StatusBarNotifications.singleton.SendNotificationNow("switched off", true);
		assertNull(shown());
		StatusBarNotifications.SetNotificationEnabled(true);
		// A local_notif setting of 0 also blocks notifications; it is set back to 1 below.
		SDLMain.SetSetting_Int("local_notif", "", 0);
		StatusBarNotifications.singleton.SendNotificationNow("setting off", true);
		assertNull(shown());
		SDLMain.SetSetting_Int("local_notif", "", 1);
		// With a local notification pending an hour ahead, a non-server notification (false) is
		// held back, while a server one (true) still shows.
		StatusBarNotifications.SendNotification("newer", 3600, 0);
		StatusBarNotifications.singleton.SendNotificationNow("older", false);
		assertNull(shown());
		StatusBarNotifications.singleton.SendNotificationNow("from the server", true);
		assertEquals("from the server", shown());
	}

	@Test
	public void bothNotificationsComeBackAfterTheServiceRestarts() {
		ActivityController<SDLActivity> app = AppHost.start();
		app.pause();
		StatusBarNotifications.SendNotification("Come back tomorrow", 1, 1);
		// The service goes inactive and active again; the scheduled notification must still
		// survive.
		StatusBarNotifications.setActive(false);
		StatusBarNotifications.setActive(true);
		// the local notification an earlier run left behind
		app.get().getSharedPreferences("StatusBar_Save", 0).edit().putString("notif_text", "Crops are ready")
				.putLong("notif_time", System.currentTimeMillis() + 4500).commit();

		// Starting the service anew must post both the notification sent above and the one saved
		// in StatusBar_Save.
		Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 2);
		Set<String> seen = new HashSet<String>();
		// Each poll reads only the first notification, so the set gathers every text seen over
		// time.
		assertTrue(AppHost.idleUntil(() -> {
			seen.add(shown());
			return seen.containsAll(Arrays.asList("Come back tomorrow", "Crops are ready"));
		}, 15000));
	}

	@Test
	public void serverNotificationIsAskedOnceItsCheckTimeHasPassedAndScheduled() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyCountry_guid", 0).edit().putString("MC_guid", "5101").commit();
		ActivityController<SDLActivity> app = AppHost.start();
		app.pause();
		// The test sends nothing here: the notification comes from the server for guid 5101 once
		// the app is paused.
		assertTrue(AppHost.idleUntil(() -> "Reminder 1 for 5101".equals(shown()), 15000));

		Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 2);
		// A second service start within 1.5 seconds must not lead to a second notif.php request.
		Thread.sleep(1500);
		assertEquals(1, StubServers.requests("/notif.php?guid=5101 ").size());
	}

	private static String shown() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Returns null when nothing is posted, so callers can assert that nothing was shown.
		return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
