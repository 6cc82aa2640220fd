/*
 * Tests FunHelper's overlay jobs once the engine is running. setUp stores 3 events, guid "guid-7"
 * and level 12, waits up to 30 seconds for SDLMain.mainInit, then calls PushView and finds the
 * FzView in the content view and the WebView that is its first child. page posts JSON to the
 * WebView's "FzBridge" interface the way the page's script would. The tests check visibility,
 * engine calls, stored properties, device requests and stub-server requests.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.context.Authorize;
import com.elravo.fzmobile.fzview.FzBridge;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServers;

/** FunHelper's jobs through the web overlay (FzView), as the engine calls them once it runs. */
@RunWith(RobolectricTestRunner.class)
public class FunOverlayTest {
	private ActivityController<SDLActivity> controller;
	private SDLActivity activity;
	private FzView view;
	private WebView web;

	@Before
	public void setUp() {
		controller = AppHost.start();
		activity = controller.get();
		// This stored count of 3 resurfaces as mcSetFlag(1004,3) after PushView.
		IoHelper.setProperty(activity, Constants.EVENTS_NUMBER, "3");
		activity.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE).edit().putString("MC_guid", "guid-7").commit();
		activity.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE).edit().putInt("MC_level", 12).commit();
		assertTrue(AppHost.idleUntil(() -> SDLMain.mainInit, 30000));
		activity.mFunHelper.PushView();
		AppHost.idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// If several FzViews were present the last one would be kept. view must be non-null,
		// because the next step reads its first child.
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof FzView)
				view = (FzView) content.getChildAt(i);
		web = (WebView) view.getChildAt(0);
	}

	private void page(String json) {
		((FzBridge) shadowOf(web).getJavascriptInterface("FzBridge")).postMessage(json);
		AppHost.idle();
	}

	@Test
	public void pushViewAddsTheHiddenOverlayAndThePlayerReachesPagesAndPayments() {
		assertEquals(View.GONE, view.getVisibility());
		assertSame(activity, Authorize.mActivity);
		assertEquals(1, SDLMain.recorded("mcSetFlag(1004,3)").size());

		activity.mFunHelper.ShowFunzay();
		AppHost.idle();
		// The support URL is built from the guid and level set in setUp, and the guid is also
		// stored as inGamePlayerId.
		assertEquals("https://mobile.example?supportId=guid-7&playerLevel=12", shadowOf(web).getLastLoadedUrl());
		assertEquals("guid-7", IoHelper.getProperty(activity, "inGamePlayerId", ""));

		// SavePayment must send exactly one GET /v2/payment carrying the product id and the guid
		// as supportId, answered with 200.
		activity.mFunHelper.SavePayment("gems_10", null, 0.99, "premium", 10.0);
		assertTrue(AppHost.idleUntil(() -> StubServers.requests("productId=gems_10").size() == 1, 10000));
		String line = StubServers.requests("productId=gems_10").get(0);
		assertTrue(line, line.startsWith("mobile.example GET /v2/payment?"));
		assertTrue(line, line.contains("supportId=guid-7") && line.contains(" -> 200 "));
	}

	@Test
	public void showSupportPausesTheGameThePageTalksToItAndBackOrCloseHides() {
		activity.mFunHelper.ShowSupport();
		AppHost.idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://mobile.example/support/new?"));
		assertEquals(1, SDLMain.recorded("mcPauseEvent(1)").size());

		// A "money" reward becomes mcSetBonus(0,50), while the "gold" reward records no bonus.
		page("{\"message\":\"reward\",\"currency\":\"money\",\"amount\":50}");
		page("{\"message\":\"reward\",\"currency\":\"gold\",\"amount\":7}");
		assertEquals(1, SDLMain.recorded("mcSetBonus").size());
		assertEquals("mcSetBonus(0,50)", SDLMain.recorded("mcSetBonus").get(0));

		// The events count goes both to flag 1004 and to the controller, whereas the news count is
		// only stored as the string "2".
		page("{\"message\":\"events\",\"count\":5}");
		assertEquals(1, SDLMain.recorded("mcSetFlags(1004,5)").size());
		assertEquals(5, view.getController().getNumberOfEvents());
		page("{\"message\":\"news\",\"count\":2}");
		assertEquals("2", IoHelper.getProperty(activity, Constants.NEWS_NUMBER, ""));

		// The player message is answered by loading a javascript: URL, here with null as the
		// player info.
		page("{\"message\":\"player\"}");
		assertEquals("javascript:fzPlayerInfo(null)", shadowOf(web).getLastLoadedUrl());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With page history, Back steps back inside the WebView and keeps the overlay shown.
		// Without history it hides the overlay and unpauses the game, and after that
		// FunHelper.OnKeyDown returns false so Back is left to the activity.
		shadowOf(web).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(View.VISIBLE, view.getVisibility());

		shadowOf(web).setCanGoBack(false);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(1, SDLMain.recorded("mcPauseEvent(0)").size());
		assertFalse(activity.mFunHelper.OnKeyDown(KeyEvent.KEYCODE_BACK, back));

		activity.mFunHelper.ShowFunzay();
		// A "close" message from the page hides the overlay as well and unpauses the game a second
		// time.
		page("{\"message\":\"close\"}");
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(2, SDLMain.recorded("mcPauseEvent(0)").size());
	}

	@Test
	public void setPushNotifTurnsLocalNotificationsOffAndPushesOnOrOff() {
		// Turning push off also sets localNotificationsAllowed to "0" and sends a c2dm UNREGISTER.
		// Turning it on sends REGISTER with the Funzay sender id.
		activity.mFunHelper.SetPushNotif(false);
		AppHost.runStartedServices();
		assertEquals("0", IoHelper.getProperty(activity, "localNotificationsAllowed", ""));
		assertEquals("false", IoHelper.getProperty(activity, FzService.PUSHES_ALLOWED, ""));
		Intent request = AppHost.deviceRequests.get(AppHost.deviceRequests.size() - 1);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", request.getAction());

		activity.mFunHelper.SetPushNotif(true);
		AppHost.runStartedServices();
		assertEquals("true", IoHelper.getProperty(activity, FzService.PUSHES_ALLOWED, ""));
		request = AppHost.deviceRequests.get(AppHost.deviceRequests.size() - 1);
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(Constants.FUNZAY_SENDER_ID, request.getStringExtra("sender"));
	}

	@Test
	public void pauseResumeAndActivityResultReachThePage() {
		// Pausing and resuming the activity must reach the WebView.
		controller.pause().resume();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		assertTrue(shadowOf(web).wasOnResumeCalled());

		// A one-element holder lets the lambda store the picked files.
		Uri[][] picked = new Uri[1][];
		ValueCallback<Uri[]> callback = value -> picked[0] = value;
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] {"image/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
		});
		// The chooser's intent is started for a result. The URI returned in the result data must
		// come back to the page's callback as a one-element array.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		Uri file = Uri.parse("content://media/1");
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[] {file}, picked[0]);
	}
}
