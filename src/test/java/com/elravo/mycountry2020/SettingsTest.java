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
	public void engineSettingsAreKeptUnderTheirSection() {
		AppHost.start();
		SDLMain.SetSetting_Int("volume", "sound", 3);
		SDLMain.SetSetting_String("name", "", "Ann");
		assertEquals(3, LocalSettings.GetSetting("sound.volume", 0));
		assertEquals("Ann", SDLMain.GetSetting_String("name", null, "none"));
		assertEquals(7, SDLMain.GetSetting_Int("volume", "music", 7));
		assertEquals(9, SDLMain.GetSetting_Int("name", "", 9));
	}

	@Test
	public void logLevelsTurnOnOnlyTheNamedLevels() {
		Arrays.fill(IntLog.logEnabled, false);
		IntLog.SetLogLevel("d-w-x");
		IntLog.d("LevelTest", "debug");
		IntLog.i("LevelTest", "info");
		IntLog.w("LevelTest", "warning");
		IntLog.SetLogLevel("i");
		IntLog.d("LevelTest", "debug again");
		assertEquals(Arrays.asList("debug", "warning", "debug again"),
				ShadowLog.getLogsForTag("LevelTest").stream().map(l -> l.msg).toList());
	}
}
