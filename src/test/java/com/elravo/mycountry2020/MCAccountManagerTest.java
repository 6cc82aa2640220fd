/*
 * Drives Google sign-in through the engine command path and checks what MCAccountManager does for
 * zero, one and several device accounts. Accounts and tokens come from Robolectric's shadow
 * AccountManager, and what reaches the engine is read from SDLMain's recorded native calls. setUp
 * clears mAccountInts, starts the app, stores guid acc-1 and registers the com.google
 * authenticator before taking the instance from getInst(). That instance is shared, so a test that
 * left a sign-in pending would affect the next one; the consent test backs out at its end for that
 * reason.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MCAccountManagerTest {
	private final Account ann = new Account("ann@example.com", "com.google");
	private final Account bob = new Account("bob@example.com", "com.google");
	private ActivityController<SDLActivity> controller;
	private SDLActivity activity;
	private AccountManager accounts;
	private MCAccountManager manager;

	@Before
	public void setUp() {
		// Cleared before start so no value from an earlier test is carried in.
		MCAccountManager.mAccountInts = null;
		controller = AppHost.start();
		activity = controller.get();
		activity.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE).edit().putString("MC_guid", "acc-1").commit();
		accounts = AccountManager.get(activity);
		// The accounts added in these tests are of type com.google, so that authenticator is
		// registered first.
		shadowOf(accounts).addAuthenticator("com.google");
		manager = MCAccountManager.getInst();
	}

	/**
	 * Sends the sign-in command as the engine would, then idles so posted dialogs and callbacks
	 * have run before anything is asserted.
	 */
	private static void signIn() {
		AppHost.fromEngine(SDLActivity.COMMAND_GOOGLE_SIGN_IN, null);
		AppHost.idle();
	}

	@Test
	public void noAccountShowsTheMessageAndOneAccountSignsIn() {
		signIn();
		// With no account, an alert is shown and flag 952 is reported to the engine with 0.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You don't have a Google Play account."));
		assertEquals("[mcSetFlags(952,0)]", SDLMain.recorded("mcSetFlags(952").toString());

		ShadowAccountManager shadow = shadowOf(accounts);
		shadow.addAccount(ann);
		// Token type "ah" is the one the manager reads. With a stored token, a single account
		// signs in directly and its token becomes mActiveToken.
		accounts.setAuthToken(ann, "ah", "token-ann");
		signIn();
		assertEquals("token-ann", manager.mActiveToken);
		assertEquals("[SetCurrentLoggedUser(ann@example.com,0)]", SDLMain.recorded("SetCurrentLoggedUser").toString());

		// Adding a second account after ann has signed in doesn't change the choice: the same user
		// is reported again.
		shadow.addAccount(bob);
		signIn();
		assertEquals("[SetCurrentLoggedUser(ann@example.com,0), SetCurrentLoggedUser(ann@example.com,0)]", SDLMain.recorded("SetCurrentLoggedUser").toString());

		// LogOut clears the logged user and invalidates the cached ah token.
		manager.LogOut();
		assertEquals("", manager.GetLoggedUser());
		assertNull(accounts.peekAuthToken(ann, "ah"));
	}

	@Test
	public void consentIsStartedOnceAndRefusedTheSecondTime() {
		shadowOf(accounts).addAccount(ann);
		// Without a stored token, the manager starts a consent activity and waits in
		// STATE_STARTED_INTENT.
		signIn();
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(MCAccountManager.STATE_STARTED_INTENT, manager.mStateNow);
		// Returning without a result (pause, then resume) drops back to STATE_NONE, starts nothing
		// more and signs no one in.
		controller.pause().resume();
		AppHost.idle();
		assertEquals(MCAccountManager.STATE_NONE, manager.mStateNow);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(SDLMain.recorded("SetCurrentLoggedUser").isEmpty());

		// the account saved by an earlier sign-in asks for consent again too
		manager.SaveLoggedUser(ann.name);
		signIn();
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		// back without consent, so the shared manager holds no pending sign-in for later tests
		controller.pause().resume();
		AppHost.idle();
	}

	@Test
	public void severalAccountsAskForOneProfile() {
		shadowOf(accounts).addAccount(ann);
		shadowOf(accounts).addAccount(bob);
		accounts.setAuthToken(bob, "ah", "token-bob");
		signIn();
		// Two accounts report flag 952 with 2 and show a picker dialog.
		assertEquals("[mcSetFlags(952,2)]", SDLMain.recorded("mcSetFlags(952").toString());
		Dialog picker = ShadowDialog.getLatestDialog();
		RadioGroup group = DialogsTest.find(picker.getWindow().getDecorView(), RadioGroup.class);
		Button ok = DialogsTest.find(picker.getWindow().getDecorView(), Button.class);
		// Pressing OK with nothing checked shows an error and leaves the picker open.
		ok.performClick();
		assertEquals("Select at least one profile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(picker.isShowing());
		// The second radio button is bob, whose token is stored, so he signs in without consent.
		group.check(group.getChildAt(1).getId());
		ok.performClick();
		AppHost.idle();
		assertEquals("[SetCurrentLoggedUser(bob@example.com,0)]", SDLMain.recorded("SetCurrentLoggedUser").toString());
		assertEquals("bob@example.com", manager.GetLoggedUser());
	}

	@Test
	public void preferredAccountIdIsFullOrShortAndReported() {
		// With no accounts the preferred id is empty. Passing true gives the full address, while
		// false gives the part before the @, e.g. "ann".
		assertEquals("", manager.GetPrefferedGoogleAccountID(true));
		shadowOf(accounts).addAccount(ann);
		assertEquals("ann@example.com", manager.GetPrefferedGoogleAccountID(true));
		assertEquals("ann", manager.GetPrefferedGoogleAccountID(false));
		// Polls for up to ten seconds for two reports for guid acc-1 on the stub server, one with
		// code -2 and one with code 1.
		assertTrue(AppHost.idleUntil(() -> !StubServers.requests("{code=-2, guid=acc-1, sanity=1, text=}").isEmpty()
				&& !StubServers.requests("{code=1, guid=acc-1, sanity=1, text=}").isEmpty(), 10000));
	}
}
