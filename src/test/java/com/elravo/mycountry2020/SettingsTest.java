/*
 * Checks LocalSettings' typed reads with defaults, and IntLog's parsing of level strings, reading
 * what reached android.util.Log through Robolectric's ShadowLog.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsKeepStringsAndIntsAndFallBackToTheDefault() {
		AppHost.start();
		LocalSettings.SetSetting("sound.volume", 3);
		LocalSettings.SetSetting("name", "Ann");
		assertEquals(3, LocalSettings.GetSetting("sound.volume", 0));
		assertEquals("Ann", LocalSettings.GetSetting("name", "none"));
		// A missing key returns the given default.
		assertEquals(7, LocalSettings.GetSetting("music.volume", 7));
		assertEquals(9, LocalSettings.GetSetting("name", 9)); // a string read as an int
	}

	@Test
	public void logLevelsTurnOnOnlyTheNamedLevels() {
		// Clears every level first so only what SetLogLevel turns on counts.
		Arrays.fill(IntLog.logEnabled, false);
		// Levels are dash-separated letters: d and w turn on and i stays off, while the unknown
		// letter x causes no failure.
		IntLog.SetLogLevel("d-w-x");
		IntLog.d("LevelTest", "debug");
		IntLog.i("LevelTest", "info");
		IntLog.w("LevelTest", "warning");
		// Setting "i" adds to the enabled levels instead of replacing them, since debug still logs
		// afterwards.
		IntLog.SetLogLevel("i");
		IntLog.d("LevelTest", "debug again");
		assertEquals(Arrays.asList("debug", "warning", "debug again"),
				ShadowLog.getLogsForTag("LevelTest").stream().map(l -> l.msg).toList());
	}
}
