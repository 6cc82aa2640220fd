/*
 * Tests that CrashStats carries the last recorded load step over to the next AppHost.start. A load
 * that stops short of LAST_LOAD_STEP is reported once to loading_step.php with that step and the
 * guid, and its "loadstep" file is deleted. A load that reaches LAST_LOAD_STEP reports nothing.
 * Each test sets its own guid so request counts from other tests don't mix in.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CrashStatsTest {

	@Test
	public void unfinishedLoadIsReportedOnTheNextStart() {
		ServerValidatorTest.setGuid("9101");
		AppHost.start();
		CrashStats.LoadStepNow(3);
		CrashStats.LoadStepNow(7);

		// The second start plays the next launch. Only step 7, the last one recorded, is reported;
		// step 3 is not.
		AppHost.start();
		assertTrue(AppHost.idleUntil(() -> !SDLActivity.mSingleton.getFileStreamPath("loadstep").exists(), 10000));
		assertEquals(1, StubServers.requests("/loading_step.php?step=7&ver=").size());
		// The trailing space ends the guid in the logged line, so a longer guid such as 91010
		// would not match.
		assertEquals(1, StubServers.requests("&guid=9101 ").size());
		// Marks the load finished so no pending step is left behind for a later start.
		CrashStats.LoadStepNow(CrashStats.LAST_LOAD_STEP);
	}

	@Test
	public void finishedOrAbsentLoadReportsNothing() {
		ServerValidatorTest.setGuid("9201");
		AppHost.start();
		// GameBeforeInit runs both before and after a load that reached LAST_LOAD_STEP. Neither
		// call may send a request for guid 9201.
		CrashStats.GameBeforeInit();
		CrashStats.LoadStepNow(5);
		CrashStats.LoadStepNow(CrashStats.LAST_LOAD_STEP);
		CrashStats.GameBeforeInit();
		assertEquals(0, StubServers.requests("&guid=9201 ").size());
	}
}
