/*
 * Tests VideoAds loading and showing ad units. It checks three things: the event reports sent to
 * the stub server for guid video-1, the mcVideoLoad results given to the engine, and log lines
 * under the tag videoad. setUp clears the static mAds map and enables the d log level before the
 * log assertions run.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
	private SDLActivity activity;

	@Before
	public void setUp() {
		activity = AppHost.start().get();
		VideoAds.mAds.clear();
		IntLog.SetLogLevel("d");
		activity.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE).edit().putString("MC_guid", "video-1").commit();
	}

	@Test
	public void loadedUnitIsReportedAndShownOnce() {
		VideoAds.VideoLoad(activity, "unit-a", 3);
		// A loaded unit is reported with event 1 and sanity 1 for session 3.
		assertTrue(AppHost.idleUntil(() -> !StubServers.requests("{ad=unit-a, event=1, guid=video-1, sanity=1, session=3}").isEmpty(), 10000));
		VideoAds.VideoLoad(activity, "unit-a", 4);
		AppHost.idle();
		// A second load of an already loaded unit gives the engine no further result.
		assertEquals(1, SDLMain.recorded("mcVideoLoad(unit-a,1)").size());

		VideoAds.VideoShow(activity, "unit-a", 3);
		AppHost.idle();
		// The second show finds the unit no longer loaded and logs the warning. The first show is
		// reported with event 3 and an AdsShow event.
		VideoAds.VideoShow(activity, "unit-a", 3);
		assertTrue(AppHost.idleUntil(() -> !StubServers.requests("{ad=unit-a, event=3, guid=video-1, session=3}").isEmpty()
				&& !StubServers.requests("{event=AdsShow, guid=video-1, ref=").isEmpty(), 10000));
		// Showing never adds a load result.
		assertEquals(1, SDLMain.recorded("mcVideoLoad(").size());
		assertTrue(ShadowLog.getLogsForTag("videoad").stream().anyMatch(l -> l.msg.equals("Trying to show not loaded ad unit: unit-a")));
	}

	@Test
	public void failedLoadIsReportedAndUnloadedUnitShowsNothing() {
		// With no active network, the load fails: event 2 and code 2 go to the server, and the
		// engine gets 0.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		VideoAds.VideoLoad(activity, "unit-b", 5);
		assertTrue(AppHost.idleUntil(() -> !StubServers.requests("{ad=unit-b, code=2, event=2, guid=video-1, sanity=1, session=5}").isEmpty(), 10000));
		assertEquals("[mcVideoLoad(unit-b,0)]", SDLMain.recorded("mcVideoLoad(").toString());

		VideoAds.VideoShow(activity, "unit-b", 5);
		AppHost.idle();
		assertTrue(ShadowLog.getLogsForTag("videoad").stream().anyMatch(l -> l.msg.equals("Trying to show not loaded ad unit: unit-b")));
	}
}
