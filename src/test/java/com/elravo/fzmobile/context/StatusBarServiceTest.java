/*
 * Drives the notification service end to end under Robolectric: each test starts it through
 * AppHost with notification intents, runs the main looper with AppHost.idleUntil, then checks what
 * the shadow NotificationManager holds, what stays in the service's queue, and what the statistics
 * store and the stub servers received. setUp fixes the default time zone so local time is about
 * 12:30 in every run, which keeps the Day and Night constraints' outcome fixed. tearDown destroys
 * the service and restores the zone and the listener, because AppHost.services, the default
 * TimeZone and StatusBarService.mListener are static and outlive a test.
 */
package com.elravo.fzmobile.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.elravo.fzmobile.context.NotificationData.NotificationRule;
import com.elravo.fzmobile.context.NotificationData.NotificationType;
import com.elravo.fzmobile.context.constrains.Constrain;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.mycountry2020.AppHost;
import com.intel.context.item.ContextType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class StatusBarServiceTest {
	/**
	 * Context type the screen sensor is enabled under; the screen test waits for it among the
	 * service's enabled custom sensors before sending screen broadcasts.
	 */
	private static final String SCREEN = "urn:elravo:context:device:screen";
	/**
	 * Read when the test object is built, before setUp replaces the default, so tearDown can
	 * restore the machine's own zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StubServers.start();
		// The map is static, so a service left by an earlier test would otherwise be reused by
		// start instead of a new instance being created.
		AppHost.services.clear();
		IoHelper.setProperty(app, "notificationsAB", "0");
		// With no Google account on the device, authorisation ends at once
		Authorize.mActivity = Robolectric.buildActivity(Activity.class).get();
		// Local time 12:30
		int offset = (int) ((45000000L - System.currentTimeMillis() % 86400000L) / 60000 * 60000);
		// 45000000 ms is 12:30, so the offset is 12:30 minus the current UTC time of day, cut
		// toward zero to whole minutes, which puts local time within a minute of 12:30. At 03:00
		// UTC it is +9:30; at 20:00 UTC it is 45000000 - 72000000, which is -7:30. Above +12 hours
		// a day is taken off: at 00:00 UTC, +12:30 becomes -11:30, which is 12:30 of the day
		// before.
		offset = offset > 43200000 ? offset - 86400000 : offset;
		// The zone id is built from the same offset, for example GMT+09:30, so the name matches
		// the offset it holds.
		TimeZone.setDefault(new SimpleTimeZone(offset, "GMT" + ZoneOffset.ofTotalSeconds(offset / 1000).getId()));
	}

	@After
	public void tearDown() {
		// Present only if the test started the service; destroy runs through the controller so the
		// instance gets its onDestroy.
		if (AppHost.services.containsKey(StatusBarService.class))
			AppHost.services.get(StatusBarService.class).destroy();
		TimeZone.setDefault(zone);
		// The listener is static; left set, a later test's notifications would go into this test's
		// list.
		StatusBarService.mListener = null;
	}

	/**
	 * Builds a start intent with the fields each notification here needs, with type NT_SERVER by
	 * default. A later putExtra with the same key replaces the value, so callers can still change
	 * the type or add priority, constraints and times.
	 */
	private static Intent note(String text, NotificationRule rule, int stack) {
		return new Intent(RuntimeEnvironment.getApplication(), StatusBarService.class).putExtra("text", text)
				.putExtra("rule", rule.ordinal()).putExtra("stackID", stack).putExtra("type", NotificationType.NT_SERVER.ordinal());
	}

	/**
	 * Sends a bare start first, then each notification intent. runStartedServices creates the
	 * service once, because AppHost keys it by class, and delivers all of the intents in order, so
	 * the returned instance has seen every one.
	 */
	private StatusBarService start(Intent... intents) {
		app.startService(new Intent(app, StatusBarService.class));
		for (Intent intent : intents)
			app.startService(intent);
		AppHost.runStartedServices();
		return (StatusBarService) AppHost.services.get(StatusBarService.class).get();
	}

	/**
	 * Texts of all notifications on the shadow NotificationManager; String.valueOf gives "null"
	 * for one without text instead of failing.
	 */
	private List<String> posted() {
		List<String> texts = new ArrayList<String>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		return texts;
	}

	/**
	 * Reads the statistics back through a new PushStatistics that loads the stored queue, so only
	 * saved rows appear, each as pid:event plus a space. The trailing space stops contains("20:4
	 * ") from matching 20:40.
	 */
	private static String savedStats(StatusBarService service) {
		PushStatistics saved = new PushStatistics(service);
		saved.LoadStatsQueue(service);
		String rows = "";
		for (StatRow row : saved.mStatsQueue)
			rows += row.mPID + ":" + row.mEvent + " ";
		return rows;
	}

	/**
	 * Unix time in seconds, matching how sendTime and expireTime are set here.
	 */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Four notifications at about 12:30 with local notifications turned off. The NT_LOCAL one must
	 * not be posted, "night" fails its Night constraint and is held, "timed" is 10 seconds
	 * overdue, and "now" passes Day,!Night, so two are posted and one stays queued.
	 */
	@Test
	public void postsDueNotificationsAndHoldsThoseWhoseConstraintsFail() {
		final List<String> shown = new ArrayList<String>();
		// The listener sees each notification as it is shown, so both the system notifications and
		// this list are checked.
		StatusBarService.mListener = (context, data) -> shown.add(data.mText);
		StatusBarService.SetLocalAllowed(app, false);
		StatusBarService service = start(
				note("local", NotificationRule.NR_IMMEDIATE, 1).putExtra("type", NotificationType.NT_LOCAL.ordinal()).putExtra("priority", 0),
				note("night", NotificationRule.NR_IMMEDIATE, 2).putExtra("constrains", "Night").putExtra("priority", 0),
				note("timed", NotificationRule.NR_TIMED, 3).putExtra("sendTime", now() - 10).putExtra("priority", 0),
				note("now", NotificationRule.NR_IMMEDIATE, 4).putExtra("constrains", "Day,!Night"));

		// A queue of exactly one, holding "night", also shows the local notification was dropped
		// rather than kept.
		assertTrue(AppHost.idleUntil(() -> posted().size() == 2 && service.mQueue.mNotificationQueue.size() == 1, 5000));
		assertTrue(posted().containsAll(List.of("timed", "now")));
		assertTrue(shown.containsAll(List.of("timed", "now")));
		assertEquals("night", service.mQueue.mNotificationQueue.get(0).mText);
	}

	/**
	 * Three notifications come due together two seconds ahead, with priorities 20, 0 and 10. The
	 * test waits until pid 20, the priority-20 one, has event 4 in the saved statistics, then
	 * expects only p0 and p10 posted and nothing left queued.
	 */
	@Test
	public void choosesLowestPriorityAndSendsAllOfPriorityZero() {
		long at = now() + 2;
		StatusBarService service = start(
				note("p20", NotificationRule.NR_TIMED, 1).putExtra("sendTime", at).putExtra("priority", 20).putExtra("pid", 20),
				note("p0", NotificationRule.NR_TIMED, 2).putExtra("sendTime", at).putExtra("priority", 0),
				note("p10", NotificationRule.NR_TIMED, 3).putExtra("sendTime", at).putExtra("priority", 10));

		// The saved row is the sign that the choice has been made, so posts are counted only after
		// it appears.
		assertTrue(AppHost.idleUntil(() -> savedStats(service).contains("20:4 "), 8000));
		assertEquals(2, posted().size());
		assertTrue(posted().containsAll(List.of("p0", "p10")));
		assertTrue(service.mQueue.mNotificationQueue.isEmpty());
	}

	/**
	 * An NR_ON_ACTIVE notification is not posted while the screen is off, and is posted once the
	 * device is interactive and ACTION_SCREEN_ON arrives.
	 */
	@Test
	public void screenTurningOnDeliversOnActive() {
		StatusBarService service = start(note("active", NotificationRule.NR_ON_ACTIVE, 1));
		assertTrue(AppHost.idleUntil(() -> service.mSensing.mEnabledCustomSensors.contains(SCREEN), 5000));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// assertFalse on idleUntil means a full second passed with nothing posted.
		assertFalse(AppHost.idleUntil(() -> !posted().isEmpty(), 1000));

		// Marks the device interactive before the screen-on broadcast, so both sources agree the
		// screen is on.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(AppHost.idleUntil(() -> posted().contains("active"), 5000));
	}

	/**
	 * A raw rule on battery data, constrained to a charging battery. Sensed while unplugged, the
	 * rule gets an instance but is not triggered; once a plugged-in battery change arrives, it is
	 * posted.
	 */
	@Test
	public void rawRuleFiresOnSensedBatteryOnlyWhileChargingConstraintHolds() {
		// Level 40 of scale 200 is 20 percent, the value mBatteryPercents must reach. A sticky
		// broadcast is also returned to a receiver registered later, so the service sees it when
		// it starts.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		StatusBarService service = start(note("raw", NotificationRule.NR_RAW, 1)
				.putExtra("ruleVal", ContextType.BATTERY.name()).putExtra("constrains", "ChargingBattery"));
		// Waiting for the rule instance ensures the rule has been set up before mTriggered is
		// checked.
		assertTrue(AppHost.idleUntil(() -> service.mSensing.mBatteryPercents == 20
				&& service.mQueue.mNotificationQueue.get(0).mRuleInst != null, 5000));
		assertFalse(service.mQueue.mNotificationQueue.get(0).mTriggered);

		// Plugged into AC, so ChargingBattery now holds.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		assertTrue(AppHost.idleUntil(() -> posted().contains("raw"), 5000));
	}

	/**
	 * A notification that has already expired on arrival is dropped unposted and recorded as event
	 * 5 for pid 31. With no player id, the stub server answers the upload with an error and the
	 * row stays saved. Once a player id is set and the thread is woken, the queue empties and the
	 * upload carries that id.
	 */
	@Test
	public void expiredIsDroppedAndStatsReachServerOnlyWithPlayer() throws Exception {
		StatusBarService service = start(note("old", NotificationRule.NR_IMMEDIATE, 1)
				.putExtra("expireTime", now() - 1).putExtra("pid", 31));
		// The request key matches the upload's form fields, pushid 31 and event 5.
		assertTrue(AppHost.idleUntil(() -> StubServers.requests("0[pushid]=31&0[event]=5").size() > 0, 5000));
		assertTrue(StubServers.requests("0[pushid]=31&0[event]=5").get(0).endsWith("ERROR unknown player"));
		assertTrue(service.mQueue.mNotificationQueue.isEmpty() && posted().isEmpty());
		// The failed upload leaves the row in storage, where the later pass finds it.
		assertEquals("31:5 ", savedStats(service));

		IoHelper.setProperty(app, "inGamePlayerId", "player-7");
		// Prompts another pass, after which the stored row is sent with the player id.
		service.WakeNotificationThread();
		assertTrue(AppHost.idleUntil(() -> service.mStatistics.mStatsQueue.isEmpty(), 10000));
		List<String> sent = StubServers.requests("0[pushid]=31&0[event]=5");
		// The last matching request is the retry; its guid field is player-7.
		assertTrue(sent.get(sent.size() - 1).contains("0[guid]=player-7&"));
	}

	/**
	 * Queues 400 statistics rows while earlier ones are still being sent, and checks that all of
	 * them leave the queue with no failed send or save logged.
	 */
	@Test
	public void statsAddedWhileSendsRunAreAllSentWithoutFailures() throws Exception {
		IoHelper.setProperty(app, "inGamePlayerId", "player-8");
		StatusBarService service = start();
		// a failed send or save of the stats is only logged
		List<String> failures = new CopyOnWriteArrayList<String>();
		// Collects records on the service's java.util.logging logger whose message names a stat
		// exception. CopyOnWriteArrayList is used because records may be published from threads
		// other than the test thread.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				if (record.getMessage().contains("stat") && record.getMessage().contains("Exception"))
					failures.add(record.getMessage());
			}
			public void flush() {}
			public void close() {}
		};
		// Loggers are shared by name across the whole JVM, so the handler is removed in finally to
		// keep it out of later tests.
		Logger.getLogger(StatusBarService.TAG).addHandler(handler);
		try {
			for (int i = 0; i < 400; i++) {
				service.mStatistics.SendStats(i, 2, 1, "");
				// Sleeping 2 ms between rows spreads the 400 adds over sends already in progress
				// instead of queuing them all at once.
				Thread.sleep(2);
			}
			assertTrue(AppHost.idleUntil(() -> service.mStatistics.mStatsQueue.isEmpty(), 30000));
		} finally {
			Logger.getLogger(StatusBarService.TAG).removeHandler(handler);
		}
		// Compared as a list, so a failure shows the messages that were logged.
		assertEquals(List.of(), failures);
	}

	/**
	 * A timed notification an hour out, with every field set, must come back intact in a new
	 * service instance.
	 */
	@Test
	public void queueFileSurvivesRestart() {
		long at = now() + 3600;
		StatusBarService first = start(note("later", NotificationRule.NR_TIMED, 7).putExtra("sendTime", at)
				.putExtra("pid", 9).putExtra("promo", "pr").putExtra("constrains", "Home").putExtra("expireTime", at + 60)
				.putExtra("priority", 3).putExtra("icon", "icon").putExtra("number", 2).putExtra("extras", "x=1"));
		assertEquals(1, first.mQueue.mNotificationQueue.size());
		// Removing the controller from the map before destroying it makes the next start build a
		// new instance, which can only get the notification from what the first one stored.
		AppHost.services.remove(StatusBarService.class).destroy();

		NotificationData back = start().mQueue.mNotificationQueue.get(0);
		// The rule is printed without its three-character prefix, so NR_TIMED shows as TIMED; the
		// type is compared by enum name.
		assertEquals("later|TIMED|" + at + "|9|pr|Home|7|" + (at + 60) + "|3|icon|2|x=1|NT_SERVER",
				back.mText + "|" + back.mRule.name().substring(3) + "|" + back.mSendTime + "|" + back.mPID + "|" + back.mPromo + "|"
				+ back.mConstrains + "|" + back.mStackID + "|" + back.mExprireTime + "|" + back.mPriority + "|" + back.mIcon + "|"
				+ back.mNumber + "|" + back.mExtras + "|" + back.mType);
	}

	/**
	 * Parses a constraint string into kinds with negation flags, then checks ContrainsOK at about
	 * 12:30 local time.
	 */
	@Test
	public void constraintsParseWithNegationAndUnknownNames() {
		StatusBarService service = start();
		LinkedList<Constrain> list = service.PrepareConstrains("Morning,!ChargingBattery,Holiday,!Home,Walking,Bogus");
		String kinds = "";
		// substring(3) drops a three-character prefix from each kind name; a leading ! in the
		// string shows as mNot, printed after the kind.
		for (Constrain c : list)
			kinds += c.mContainType.name().substring(3) + (c.mNot ? "!" : "") + " ";
		// Bogus is kept as UNKNOWN rather than skipped, so six names give six entries.
		assertEquals("DAYTIME BATTERY! HOLIDAY PLACE! ACTIVITY UNKNOWN ", kinds);

		NotificationData data = new NotificationData(1);
		for (String rule : new String[] { "Day,Bogus", "!Night", "Night", "!Bogus", "ChargingBattery", "!ChargingBattery" }) {
			data.mConstrains = rule;
			// Reset with each new string, so the data holds no list parsed from the previous
			// string.
			data.mConstrainsList = null;
			// Results are appended after the kind list, hence endsWith below.
			kinds += service.ContrainsOK(data) + " ";
		}
		// Day with an unknown name passes and !Night passes at 12:30, while Night fails. !Bogus
		// fails, and both ChargingBattery and its negation fail here.
		assertTrue(kinds.endsWith("true true false false false false "));
	}

	/**
	 * With a Google account present, starting the service makes exactly one request to the stub
	 * token endpoint, answered 200 with an access token.
	 */
	@Test
	public void authorizeCompletesWithTheServersToken() throws Exception {
		// the log is the whole run's: an earlier test's service may have posted too
		int before = StubServers.requests("api.intel.com POST /context/v1/token").size();
		// Unlike setUp's case, this account lets authorisation go on to the token request.
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		start();
		assertTrue(AppHost.idleUntil(() -> StubServers.requests("api.intel.com POST /context/v1/token").size() > before, 5000));
		// Gives a second request time to appear, so the count below shows there was only one.
		Thread.sleep(1500);
		List<String> posts = StubServers.requests("api.intel.com POST /context/v1/token");
		assertEquals(before + 1, posts.size());
		assertTrue(posts.get(before).contains("-> 200 {\"access_token\""));
	}
}
