/*
 * Checks FzUDID_manager's static lifecycle: getFzUDID throws until the data is loaded, an empty
 * store loads as null, an id set for a host reloads for that host, and another host reads none.
 */
package com.elravo.fzmobile.fzudid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.elravo.fzmobile.exceptions.FzNotReadyException;

import java.lang.reflect.Field;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FzUDID_managerTest {

	@Test
	public void notReadyUntilLoadedThenEmptyThenStoredPerHost() throws Exception {
		// loaded is a private static flag; reflection clears it so the not-ready path runs
		// whatever ran before.
		Field loaded = FzUDID_manager.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.set(null, false);
		try {
			FzUDID_manager.getFzUDID();
			fail("ready before loading");
		} catch (FzNotReadyException expected) {
		}

		Context context = RuntimeEnvironment.getApplication();
		URI host = URI.create("https://mobile.example");
		FzUDID_manager.load(context, host);
		FzUDID_manager.waitForData();
		assertNull(FzUDID_manager.getFzUDID());

		FzUDID_manager.setNewFzUDID(context, "fz-7", host);
		// Cleared again so the next load reads the stored id instead of keeping the state from the
		// first load.
		loaded.set(null, false);
		FzUDID_manager.load(context, host);
		assertEquals("fz-7", FzUDID_manager.getFzUDID());
		// Scheme and host differ, so no id is found for this one.
		FzUDID_manager.load(context, URI.create("http://testmobile.example"));
		assertNull(FzUDID_manager.getFzUDID());
	}
}
