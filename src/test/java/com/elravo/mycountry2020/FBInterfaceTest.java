/*
 * Tests FBInterface, the activity's Facebook bridge, through the login screen, Graph calls and
 * dialogs. Outcomes are read from the engine callbacks SDLMain records, such as FBDidSignIn,
 * FBMakeRequestFinished, FBReauthWithPermissionFinished and FBIntentData. setUp clears the active
 * Session so none leaks between tests. start must run before fb is used, since fb is taken from
 * the started activity. answerLogin plays the login screen, call issues a request and waits for
 * it, and result pulls one response out of the log.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.LoginActivity;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FBInterfaceTest {
	private SDLActivity activity;
	private FBInterface fb;

	@Before
	public void setUp() {
		Session.setActiveSession(null);
	}

	private void start() {
		activity = AppHost.start().get();
		fb = activity.mFBInterface;
		AppHost.idle();
	}

	/** Plays the user on the login screen the session started, and hands its result back. */
	private boolean answerLogin(boolean ok) {
		// Null means the session opened no login screen. answerLogin then returns false, which
		// lets tests assert that no screen appeared.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started == null)
			return false;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		login.findViewById(ok ? android.R.id.button1 : android.R.id.button2).performClick();
		// Hands the login activity's result code and intent back to the game activity, as the
		// system would, then idles so the session callbacks run.
		shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		AppHost.idle();
		return true;
	}

	private void login() {
		start();
		fb.LoginToFB(true);
		assertTrue(answerLogin(true));
	}

	/** The response the engine got for the request id with the code, or null. */
	private static String result(int id, int code) {
		// Matches a recorded call ending in ",id,code)" and returns the text between the prefix
		// and the last ",id,". For example, FBMakeRequestFinished({"id":"5"},2,0) with id 2 and
		// code 0 gives {"id":"5"}. lastIndexOf keeps commas inside the response intact.
		for (String call : SDLMain.recorded("FBMakeRequestFinished("))
			if (call.endsWith("," + id + "," + code + ")"))
				return call.substring("FBMakeRequestFinished(".length(), call.lastIndexOf("," + id + ","));
		return null;
	}

	private String call(String path, Bundle params, String method, int id, int code) {
		fb.MakeAPICall(path, params, method, id);
		// Waits up to 3 seconds for any callback with this id. result then returns null if it came
		// with a different code.
		AppHost.idleUntil(() -> SDLMain.recorded("FBMakeRequestFinished(").toString().contains("," + id + ","), 3000);
		return result(id, code);
	}

	/**
	 * Arguments alternate key and value, so an even count is needed.
	 */
	private static Bundle params(String... pairs) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < pairs.length; i += 2)
			bundle.putString(pairs[i], pairs[i + 1]);
		return bundle;
	}

	/**
	 * Passing 0 cancels the latest alert dialog instead of clicking one of its buttons.
	 */
	private void dialog(int button) {
		AppHost.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (button == 0)
			dialog.cancel();
		else
			dialog.getButton(button).performClick();
		AppHost.idle();
	}

	@Test
	public void loginOpensWithTheScreenOrFromTheCachedTokenAndLogoutClosesOrClears() {
		start();
		// With no cached token, LoginToFB(false) opens no screen and leaves the token empty and
		// its expiry at 0.
		fb.LoginToFB(false);
		assertFalse(answerLogin(true));
		assertEquals("", fb.GetToken());
		assertEquals(0, fb.GetTokenExpires());
		fb.LoginToFB(true);
		answerLogin(false);
		fb.LoginToFB(true);
		answerLogin(true);
		// The refused screen produced FBDidSignIn(1) and the accepted one FBDidSignIn(0), so 0
		// marks a successful sign-in here.
		assertEquals(List.of("FBDidSignIn(1)", "FBDidSignIn(0)"), SDLMain.recorded("FBDidSignIn"));
		assertFalse(fb.GetToken().isEmpty());
		// The token's expiry is in seconds and must lie more than a day (86400 s) ahead.
		assertTrue(fb.GetTokenExpires() > System.currentTimeMillis() / 1000 + 86400);

		// After Logout(0), LoginToFB(false) signs in again without a screen. After Logout(1) it
		// does not.
		fb.Logout(0);
		AppHost.idle();
		assertEquals("", fb.GetToken());
		fb.LoginToFB(false);
		AppHost.idle();
		assertFalse(answerLogin(true));
		assertTrue(fb.IsLoggedToFB());
		fb.Logout(1);
		fb.LoginToFB(false);
		AppHost.idle();
		assertFalse(fb.IsLoggedToFB());
		assertEquals(List.of("FBDidSignIn(1)", "FBDidSignIn(0)", "FBDidSignIn(1)", "FBDidSignIn(0)", "FBDidSignIn(1)"),
				SDLMain.recorded("FBDidSignIn"));
	}

	@Test
	public void aTokenLeftInThePreferencesSeedsOneSessionThatTheGraphRejects() {
		// A token left in the activity's own preferences ("SDLActivity") signs the session in at
		// start, and the token is then removed from those preferences. Graph rejects it with code
		// 1, and the feed dialog fails with code 3.
		RuntimeEnvironment.getApplication().getSharedPreferences("SDLActivity", Context.MODE_PRIVATE).edit()
				.putString("access_token", "stale").commit();
		start();
		assertEquals(List.of("FBDidSignIn(0)"), SDLMain.recorded("FBDidSignIn"));
		assertEquals("stale", fb.GetToken());
		assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));
		assertTrue(call("me", null, "GET", 1, 1).contains("Invalid OAuth access token"));
		fb.ShowFeedDialog(params("message", "hi"), 2);
		dialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Generic error", result(2, 3));
	}

	@Test
	public void logEventsOnlyOnceCreated() {
		// An FBInterface made on its own, before any login, logs "h6.early"; that event must never
		// show up among the app activities.
		new FBInterface().Log("h6.early");
		login();
		fb.Log("h6.bundle", params("level", "3"));
		fb.Log("h6.double", 2.5, new Bundle());
		fb.Log("h6.int", 4, new Bundle());
		fb.Log("h6.plain");
		// The logged events are read back through the "app/activities" Graph path.
		String events = call("app/activities", null, "GET", 1, 0);
		assertTrue(events, events.contains("\"level\":\"3\"") && events.contains("2.5") && events.contains("h6.int") && events.contains("h6.plain"));
		assertFalse(events.contains("h6.early"));
	}

	@Test
	public void dialogsPostSendCancelAndClose() {
		start();
		// This feed dialog, shown before login, must leave no result for id 1, as checked at the
		// end.
		fb.ShowFeedDialog(params("message", "hello"), 1);
		fb.LoginToFB(true);
		answerLogin(true);

		fb.ShowFeedDialog(params("message", "hello"), 2);
		// Confirming posts and gives the post id with code 0, declining gives "Canceled" with code
		// 1, and cancelling a request dialog gives code 2.
		dialog(AlertDialog.BUTTON_POSITIVE);
		String postId = result(2, 0);
		assertTrue(call(postId, null, "GET", 3, 0).contains("\"message\":\"hello\""));
		fb.ShowFeedDialog(params("message", "hello"), 4);
		dialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Canceled", result(4, 1));
		fb.ShowRequestDialog(params("message", "join", "to", "7,8"), 5);
		dialog(0);
		assertTrue(result(5, 2) != null);
		fb.ShowRequestDialog(params("message", "join", "to", "7,8"), 6);
		dialog(AlertDialog.BUTTON_POSITIVE);
		// The confirmed request lists its recipients by index ("to[1]" is 8) and includes a
		// request id.
		assertTrue(result(6, 0).contains("\"to[1]\":\"8\""));
		assertTrue(result(6, 0).contains("\"request\":\""));
		assertTrue(SDLMain.recorded("FBMakeRequestFinished").toString(), result(1, 0) == null && result(1, 3) == null);
	}

	@Test
	public void graphCallsAnswerJsonErrorsOrNoObject() {
		start();
		// A call made before login must leave no result for id 1 with code 0 or 1, as checked at
		// the end.
		fb.MakeAPICall("me", null, "GET", 1);
		AppHost.idle();
		fb.LoginToFB(true);
		answerLogin(true);
		// The regex replaces the whole response with the digits of its "id" field.
		String postId = call("me/feed", params("message", "news"), "POST", 2, 0).replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
		assertTrue(call(postId, null, "GET", 3, 0).contains("news"));
		assertTrue(call("me/feed", null, "GET", 4, 0).contains("news"));
		assertTrue(call(postId, null, "DELETE", 5, 0).contains("true"));
		// After DELETE, reading the post fails with code 1 and error 803.
		assertTrue(call(postId, null, "GET", 6, 1).contains("803"));
		fb.PublishPhoto(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), null, 7);
		AppHost.idleUntil(() -> result(7, 0) != null, 3000);
		String photoId = result(7, 0).replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
		// The picture path answers with data that isn't JSON, which yields code 2 and this message
		// as the code spells it.
		assertEquals("Failed to get JSON from resonse", call(photoId + "/picture", null, "GET", 8, 2));
		fb.MakeFQLQuery("SELECT uid FROM user WHERE uid = me()");
		AppHost.idle();
		assertNull(result(1, 0));
		assertNull(result(1, 1));
	}

	@Test
	public void reauthReportsLoggedOutGrantedGivenAndRefused() {
		start();
		// Expected results in order: 3 before login, 2 for email once logged in, 1 for refused
		// publish_actions, and 0 once it is granted after signing in again.
		fb.ReauthWithPermission("email");
		fb.LoginToFB(true);
		answerLogin(true);
		fb.ReauthWithPermission("email");
		fb.ReauthWithPermission("publish_actions");
		answerLogin(false);
		fb.Logout(0);
		fb.LoginToFB(false);
		AppHost.idle();
		fb.ReauthWithPermission("publish_actions");
		answerLogin(true);
		assertEquals(List.of("FBReauthWithPermissionFinished(email,3)", "FBReauthWithPermissionFinished(email,2)",
				"FBReauthWithPermissionFinished(publish_actions,1)", "FBReauthWithPermissionFinished(publish_actions,0)"),
				SDLMain.recorded("FBReauthWithPermissionFinished"));
	}

	@Test
	public void requestDataComesForANewRequestAndForTheLaunchRequest() {
		login();
		fb.ShowRequestDialog(params("message", "gift", "data", "gift:42"), 1);
		dialog(AlertDialog.BUTTON_POSITIVE);
		// Takes the numeric request id from the dialog's answer so it can be passed to
		// SetNewRequest and to the launch URI.
		String requestId = result(1, 0).replaceAll(".*\"request\":\"(\\d+)\".*", "$1");
		fb.SetNewRequest(requestId);
		AppHost.idle();
		assertEquals(List.of("FBIntentData(gift:42)"), SDLMain.recorded("FBIntentData"));

		// Clears the session and the call log, then launches a new activity whose view URI carries
		// request_ids. The same request data must arrive from the launch intent alone.
		Session.setActiveSession(null);
		SDLMain.calls.clear();
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("mycountry2020://open?request_ids=" + requestId));
		Robolectric.buildActivity(SDLActivity.class, launch).setup();
		AppHost.idleUntil(() -> !SDLMain.recorded("FBIntentData").isEmpty(), 3000);
		assertEquals(List.of("FBIntentData(gift:42)"), SDLMain.recorded("FBIntentData"));
	}

	@Test
	public void userIdIsKeptOrFails() throws Exception {
		start();
		// Without login the CustomFPID setting becomes "FAIL". After login it is replaced and flag
		// 701 is set to 1.
		fb.RequestUserID();
		AppHost.idleUntil(() -> SDLMain.GetSetting_String("CustomFPID", "", null) != null, 3000);
		assertEquals("FAIL", SDLMain.GetSetting_String("CustomFPID", "", null));
		fb.LoginToFB(true);
		answerLogin(true);
		fb.RequestUserID();
		AppHost.idleUntil(() -> !SDLMain.recorded("mcSetFlag(701,1)").isEmpty(), 3000);
		assertFalse(SDLMain.GetSetting_String("CustomFPID", "", "FAIL").equals("FAIL"));
	}
}
