/*
 * Exercises saving a city map to the neighbours server and loading it back through the StubServers
 * endpoints. upload sets guid and secret, writes save_online.bin (gzipped or plain to match
 * Neighbours.ENABLED_ZIP) and calls SaveMapToServer. The file disappearing is taken as the sign
 * the upload was accepted; a refused upload leaves it in place. load calls LoadMapFromServer and
 * waits for one more MapLoaded call, so each assertion sees the outcome of that single load.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NeighboursTest {

	@Test
	public void savedMapLoadsBackUnzippedWithItsCity() throws Exception {
		AppHost.start();
		// Waiting for the save file to go keeps the later load from racing the upload.
		File save = upload("8101", "secret", "MAP 8101", true);
		assertTrue(AppHost.idleUntil(() -> !save.exists(), 5000));

		load(8101);
		assertEquals("[MapLoaded(MAP 8101,City of 8101,0,0,0,0)]", SDLMain.recorded("MapLoaded").toString());
	}

	@Test
	public void blessingsAndHolidayBlessingsReachTheCity() throws Exception {
		AppHost.start();
		File save = upload("8201", "s", "MAP 8201", true);
		assertTrue(AppHost.idleUntil(() -> !save.exists(), 5000));
		Neighbours.SetBlessing(0, 0, 700);
		Neighbours.SendBlessing(7, 8, 8202);
		Neighbours.SendBlessing(9, 1, 8203);
		// The two queued blessings go out on flush as exactly one setblessleft.php request.
		Neighbours.FlushBlessing();
		assertTrue(AppHost.idleUntil(() -> StubServers.requests("/setblessleft.php").size() == 1, 5000));
		// Once the guid is 8202, the blessing aimed at 8201 needs both a dracula_bless.php and a
		// setbless.php request, and is recorded with 8202 as its third value.
		ServerValidatorTest.setGuid("8202");
		Neighbours.SetBlessing(3, 4, 8201);
		assertTrue(AppHost.idleUntil(() -> StubServers.requests("/dracula_bless.php").size() == 1
				&& StubServers.requests("/setbless.php").size() == 1, 5000));

		load(8201);
		// Loading 8201 reports a bless count of 3 and the three blessings in the order they were
		// sent.
		assertEquals("[SetCurrentCityBlessCount(3)]", SDLMain.recorded("SetCurrentCityBlessCount").toString());
		assertEquals("[SetCurrentCityBlesses(7,8,8202), SetCurrentCityBlesses(9,1,8203), SetCurrentCityBlesses(3,4,8202)]",
				SDLMain.recorded("SetCurrentCityBlesses").toString());
		assertEquals("[MapLoaded(MAP 8201,City of 8201,1,0,3,1)]", SDLMain.recorded("MapLoaded").toString());
	}

	@Test
	public void plainRejectedMissingAndEmptyMaps() throws Exception {
		AppHost.start();
		// A plain, unzipped first upload for 8301 is accepted and its file removed.
		File rejected = upload("8301", "first", "MAP 8301", false);
		assertTrue(AppHost.idleUntil(() -> !rejected.exists(), 5000));
		// A second upload for the same guid with a different secret is refused: the server logs
		// FAIL and the file stays.
		File kept = upload("8301", "other", "MAP B", false);
		assertTrue(AppHost.idleUntil(() -> StubServers.requests("FAIL").size() == 1, 5000));
		assertTrue(kept.exists());
		kept.delete();
		// With no save file at all, SaveMapToServer asks the engine to save online
		// (mcAskToSaveOnline) instead of uploading.
		Neighbours.SaveMapToServer();
		assertTrue(AppHost.idleUntil(() -> !SDLMain.recorded("mcAskToSaveOnline()").isEmpty(), 5000));

		load(8301);
		// 8399 was never saved, so its load reports a null map and an empty city name.
		load(8399);
		assertEquals("[MapLoaded(MAP 8301,City of 8301,0,0,0,0), MapLoaded(null,,0,0,0,0)]", SDLMain.recorded("MapLoaded").toString());
	}

	private static File upload(String guid, String secret, String map, boolean zip) throws Exception {
		SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", 0).edit().putString("MC_guid", guid).putString("MC_secret", secret).commit();
		File save = SDLActivity.mSingleton.getFileStreamPath("save_online.bin");
		// Written compressed or not to match the ENABLED_ZIP value set just below.
		try (OutputStream out = zip ? new GZIPOutputStream(new FileOutputStream(save)) : new FileOutputStream(save)) {
			out.write(map.getBytes(StandardCharsets.UTF_8));
		}
		Neighbours.ENABLED_ZIP = zip;
		Neighbours.SaveMapToServer();
		return save;
	}

	private static void load(long guid) {
		// Counted before the call so the wait ends on this load's report, not an earlier one.
		int before = SDLMain.recorded("MapLoaded").size();
		Neighbours.LoadMapFromServer(guid);
		assertTrue(AppHost.idleUntil(() -> SDLMain.recorded("MapLoaded").size() > before, 5000));
	}
}
