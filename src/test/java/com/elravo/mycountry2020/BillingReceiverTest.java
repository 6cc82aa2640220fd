/*
 * Robolectric tests that feed push, billing and install-referrer intents to
 * BillingReceiver.onReceive and check what it starts, stores and sends. setUp starts the app host
 * and writes the guid "bill-1" both to the "MyCountry_guid" preferences and to the engine setting,
 * because the later server checks expect that guid in requests. Started activities and services
 * are read in order from Robolectric's shadow queues. Network side effects are awaited in the
 * StubServers request log.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BillingReceiverTest {
	private Application app;

	@Before
	public void setUp() {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		// Empties the started-activity queue so getNextStartedActivity returns only what the
		// receiver itself starts.
		shadowOf(app).clearNextStartedActivities();
		app.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE).edit().putString("MC_guid", "bill-1").commit();
		SDLMain.SetSetting_String("MC_GAME_GUID", "", "bill-1"); // as the engine keeps it
	}

	/**
	 * Only aid varies between calls, so a test can compare a numeric and a non-numeric aid while
	 * atype, afb and cid stay fixed.
	 */
	private Intent push(String aid) {
		return new Intent("com.urbanairship.push.NOTIFICATION_OPENED").putExtra("aid", aid).putExtra("atype", "2")
				.putExtra("afb", "fb-9").putExtra("cid", "c-3");
	}

	@Test
	public void pushOpenedLaunchesGameAndKeepsNumericPushOnly() {
		// The receiver is given the application, not an activity, and Android needs
		// FLAG_ACTIVITY_NEW_TASK to start an activity from such a context, so the flag is checked.
		new BillingReceiver().onReceive(app, push("41"));
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(SDLActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// A numeric aid is stored as an int ("41" becomes 41), while afb and cid are kept as
		// strings in the "settings" preferences.
		assertEquals(41, settings.getInt("PUSH_aid", 0));
		assertEquals("fb-9", settings.getString("PUSH_afb", null));
		assertEquals("c-3", settings.getString("PUSH_cid", null));

		// Clears the settings so the next check sees only what a non-numeric aid writes. With
		// "forty" the game still launches, but nothing at all is stored, not even afb or cid.
		settings.edit().clear().commit();
		new BillingReceiver().onReceive(app, push("forty"));
		assertEquals(SDLActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.getAll().isEmpty());
	}

	@Test
	public void billingIntentsGoToBillingServiceAndResponseIsReported() {
		// One receiver instance handles all four intents, and the three started services are
		// expected in the same order the intents were sent.
		BillingReceiver receiver = new BillingReceiver();
		receiver.onReceive(app, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", "{orders}").putExtra("inapp_signature", "sig"));
		receiver.onReceive(app, new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n-5"));
		receiver.onReceive(app, new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", 77L).putExtra("response_code", 1));
		IntLog.SetLogLevel("w");
		receiver.onReceive(app, new Intent("com.example.OTHER"));

		// PURCHASE_STATE_CHANGED is forwarded to BillingService with the signed data.
		// IN_APP_NOTIFY becomes a GET_PURCHASE_INFORMATION intent carrying the notification id.
		// RESPONSE_CODE keeps request_id 77 and response_code 1.
		Intent changed = shadowOf(app).getNextStartedService();
		assertEquals(BillingService.class.getName(), changed.getComponent().getClassName());
		assertEquals("{orders}", changed.getStringExtra("inapp_signed_data"));
		Intent info = shadowOf(app).getNextStartedService();
		assertEquals("com.elravo.mycountry2020.GET_PURCHASE_INFORMATION", info.getAction());
		assertEquals("n-5", info.getStringExtra("notification_id"));
		Intent code = shadowOf(app).getNextStartedService();
		assertEquals(77L, code.getLongExtra("request_id", 0));
		assertEquals(1, code.getIntExtra("response_code", 0));
		// The unknown action starts neither a service nor an activity; it only leaves the
		// "unexpected action" log line.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ShadowLog.getLogsForTag("BillingReceiver").stream().anyMatch(l -> l.msg.contains("unexpected action: com.example.OTHER")));

		// The response code is also reported to the payments host with guid bill-1 and code 1. The
		// report is asynchronous, so the test polls for up to 10 seconds.
		assertTrue(AppHost.idleUntil(() -> !StubServers.requests("payments.example GET /pay_response.php?guid=bill-1&code=1&extra=").isEmpty(), 10000));
		String answer = StubServers.requests("/pay_response.php?guid=bill-1&code=1").get(0);
		// The logged request must show a 200 answer, and its line must carry request_id=77& and
		// response_code=1&.
		assertTrue(answer, answer.contains("-> 200 ") && answer.contains("request_id=77&") && answer.contains("response_code=1&"));
	}

	@Test
	public void installReferrerIsKeptAcrossRestartsAndReachesOfferWall() {
		// The referrer can be read back at once through EventCall.GetRef, but it reaches the
		// "OfferWallPrefrences" store only asynchronously, hence the wait.
		new BillingReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads&utm_medium=cpc"));
		assertEquals("utm_source=ads&utm_medium=cpc", EventCall.GetRef());
		SharedPreferences offerWall = app.getSharedPreferences("OfferWallPrefrences", Context.MODE_PRIVATE);
		assertTrue(AppHost.idleUntil(() -> "utm_source=ads&utm_medium=cpc".equals(offerWall.getString("referrer", null)), 10000));

		// Emptying the in-memory REF_ID makes the later screen report take the referrer from what
		// was stored. The expected request carries the event, guid, ref and sanity=1.
		EventCall.REF_ID = "";
		ReferralHelper.ReportScreen("Shop");
		assertTrue(AppHost.idleUntil(() -> !StubServers.requests("{event=Shop, guid=bill-1, ref=utm_source=ads&utm_medium=cpc, sanity=1}").isEmpty(), 10000));
	}
}
