/*
 * Tests ServerValidator's queue of validation requests against the stub server. setGuid writes
 * MC_guid into the MyCountry_guid preferences, so each test chooses the player it validates as.
 * The first test checks that a request queued before the activity is destroyed survives a restart.
 * It is then answered once the app is online, the engine has initialised and the window has focus.
 * The second test calls ValidateRequest directly to check the request's state fields.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServerValidatorTest {

	@Test
	public void requestKeptAcrossARestartIsReportedOnceOnlineAndFocused() {
		setGuid("7101");
		ActivityController<SDLActivity> first = AppHost.start();
		ServerValidator.Validate(4, 10, 20, 30);
		first.pause().stop().destroy();

		AppHost.start();
		// A fresh start must not leave the validator stopped.
		assertFalse(ServerValidator.mKillValidator);
		ServerValidator.SetOnline(true);
		assertTrue(AppHost.idleUntil(() -> SDLMain.mainInit, 30000));
		SDLActivity.mSurface.onWindowFocusChanged(true);
		// Waits up to 75 seconds for the result call: 1 followed by the request's four values.
		assertTrue(AppHost.idleUntil(() -> !SDLMain.recorded("mcServerValidateRes(1,4,10,20,30)").isEmpty(), 75000));
		// Answered requests leave the queue.
		assertTrue(ServerValidator.mRequests.isEmpty());
	}

	@Test
	public void validationStatesFollowTheServersAnswer() {
		setGuid("7102");
		AppHost.start();
		ServerValidateRequest request = new ServerValidateRequest(5, 1, 2, 3);
		// A successful answer moves the request to state 2 with result 1.
		assertTrue(ServerValidator.ValidateRequest(request));
		assertEquals(2, request.mState);
		assertEquals(1, request.mRequestResult);

		// Without a guid the request fails. Each call adds one check attempt and the state stays
		// 0.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyCountry_guid", 0).edit().remove("MC_guid").commit();
		ServerValidateRequest failing = new ServerValidateRequest(6, 1, 2, 3);
		assertFalse(ServerValidator.ValidateRequest(failing));
		assertFalse(ServerValidator.ValidateRequest(failing));
		assertEquals(0, failing.mState);
		assertEquals(2, failing.mCheckAttempt);
	}

	static void setGuid(String guid) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyCountry_guid", 0).edit().putString("MC_guid", guid).commit();
	}
}
