/*
 * Tests how FunHelper works with FzService and StatusBarService. Starting the activity binds
 * exactly one service connection, and destroying it unbinds that same connection and stops
 * FzService. Engine notifications with no delay are shown at once, while delayed ones wait in the
 * StatusBarService queue with their send time.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;

import com.elravo.fzmobile.context.NotificationData;
import com.elravo.fzmobile.context.NotificationData.NotificationType;
import com.elravo.fzmobile.context.StatusBarService;
import com.elravo.fzmobile.service.FzService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FunHelperTest {

	@Test
	public void theStartedServiceIsBoundAndDestroyUnbindsAndStopsIt() {
		ActivityController<SDLActivity> controller = AppHost.start();
		Application app = RuntimeEnvironment.getApplication();
		// The connections are copied so the later comparison isn't affected by changes to the
		// shadow's own list.
		List<ServiceConnection> bound = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
		assertEquals(1, bound.size());
		// Runs the activity through pause, stop and destroy, the order the system uses.
		controller.pause().stop().destroy();
		assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
		assertEquals(FzService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void engineNotificationsAreQueuedWithTheContextServiceAndSentWhenDue() {
		SDLActivity activity = AppHost.start().get();
		long now = System.currentTimeMillis() / 1000;
		activity.mFunHelper.SendNotification("crops are ready", 0, 0);
		// A delay of 3600 seconds with type 1 must be queued as NT_LOCAL_24H rather than shown.
		activity.mFunHelper.SendNotification("daily gift", 3600, 1);
		// Creates the services started so far, so a StatusBarService instance exists for the
		// checks below.
		AppHost.runStartedServices();
		StatusBarService service = (StatusBarService) AppHost.services.get(StatusBarService.class).get();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).size() == 1 && service.mQueue.mNotificationQueue.size() == 1, 10000));
			Notification sent = shadowOf(notifications).getAllNotifications().get(0);
			assertEquals("crops are ready", sent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			NotificationData later = service.mQueue.mNotificationQueue.get(0);
			assertEquals("daily gift", later.mText);
			assertEquals(NotificationType.NT_LOCAL_24H, later.mType);
			// The send time may be up to 2 seconds past now + 3600 to allow for time passing
			// during the test.
			assertTrue(later.mSendTime - now >= 3600 && later.mSendTime - now <= 3602);
		} finally {
			// Destroyed in finally so the service doesn't outlive a failed test.
			AppHost.services.get(StatusBarService.class).destroy();
		}
	}
}
