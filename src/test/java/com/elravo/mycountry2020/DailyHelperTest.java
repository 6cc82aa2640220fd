/*
 * DailyHelper.ValidateBonus checks the daily bonus for the guid in "MyCountry_guid" and answers
 * the engine through flag 502. It reports 1 for a granted first claim, 2 for a refused second
 * claim, and 0 when the request fails. The answer arrives asynchronously, so each step polls the
 * recorded engine calls for up to 5 seconds.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyHelperTest {

	@Test
	public void firstClaimIsGrantedASecondRefusedAndAFailedRequestGivesZero() {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyCountry_guid", 0).edit().putString("MC_guid", "6102").commit();
		AppHost.start();
		DailyHelper.ValidateBonus();
		assertTrue(AppHost.idleUntil(() -> !SDLMain.recorded("mcSetFlags(502,1)").isEmpty(), 5000));
		DailyHelper.ValidateBonus();
		assertTrue(AppHost.idleUntil(() -> !SDLMain.recorded("mcSetFlags(502,2)").isEmpty(), 5000));

		// Without a stored guid the check cannot succeed, which drives the 0 answer.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyCountry_guid", 0).edit().remove("MC_guid").commit();
		DailyHelper.ValidateBonus();
		assertTrue(AppHost.idleUntil(() -> !SDLMain.recorded("mcSetFlags(502,0)").isEmpty(), 5000));
	}
}
