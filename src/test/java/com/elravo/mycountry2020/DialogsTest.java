/*
 * Tests the dialogs the activity opens on engine commands: a text-input dialog and web-page
 * dialogs for payment and coupon. setUp sets the static SDLMain.mainInit so the engine counts as
 * running, and tearDown resets it because a static value would otherwise leak into other tests.
 * Results are read from the calls SDLMain records.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private SDLActivity activity;

	@Before
	public void setUp() {
		activity = AppHost.start().get();
		SDLMain.mainInit = true;
	}

	@After
	public void tearDown() {
		SDLMain.mainInit = false;
	}

	/**
	 * Depth-first search in child order for the first view whose class is exactly type; subclasses
	 * don't match. Returns null when no view matches.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (view.getClass() == type)
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Sends the text-input command with a preset text and returns the edit field of the newest
	 * dialog. That preset text is what mcOnTextInput later reports.
	 */
	private EditText input(String text) {
		AppHost.fromEngine(SDLActivity.COMMAND_TEXT_INPUT, text);
		return ShadowDialog.getLatestDialog().findViewById(R.id.MC2020SimpleInput);
	}

	@Test
	public void textInputSendsOnDoneOrEnterAndNothingOnBack() {
		input("town").onEditorAction(EditorInfo.IME_ACTION_DONE);
		EditText enter = input("river");
		// Down and up are both dispatched to form a full Enter press, yet "river" must be reported
		// only once.
		enter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		enter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		input("lake");
		Dialog back = ShadowDialog.getLatestDialog();
		// Back closes the "lake" dialog without reporting it, so only "town" and "river" are
		// recorded.
		back.onBackPressed();
		AppHost.idle();
		assertFalse(back.isShowing());
		assertEquals("[mcOnTextInput(town), mcOnTextInput(river)]", SDLMain.recorded("mcOnTextInput(").toString());
	}

	private static Dialog page(int command, String url) {
		// Passes the url with the two numeric arguments in the array form the engine uses, and
		// returns the dialog that opened.
		AppHost.fromEngine(command, new Object[] {url, 300, 200});
		return ShadowDialog.getLatestDialog();
	}

	private static WebViewClient client(Dialog dialog) {
		return shadowOf(find(dialog.getWindow().getDecorView(), WebView.class)).getWebViewClient();
	}

	@Test
	public void paymentLinksUpdateCloseOrOpenSms() {
		Dialog dialog = page(SDLActivity.COMMAND_PAYMENT, "http://payments.example/shop");
		assertTrue(dialog instanceof NewPaymentDialog);
		assertEquals("http://payments.example/shop", shadowOf(find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		WebViewClient client = client(dialog);
		// A plain link on the shop is not overridden (false), so the WebView loads it itself and
		// the dialog stays open.
		assertFalse(client.shouldOverrideUrlLoading(null, "http://payments.example/shop?page=2"));
		assertTrue(dialog.isShowing());
		// An sms: link is taken over (true) and opened as an ACTION_VIEW intent from the activity,
		// without closing the dialog or telling the engine.
		assertTrue(client.shouldOverrideUrlLoading(null, "sms:5551234?body=code"));
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:5551234?body=code", sms.getDataString());
		assertTrue(SDLMain.recorded("mcNativeCloseWindow").isEmpty());
		// A link carrying close= hides the dialog and tells the engine exactly once.
		client.shouldOverrideUrlLoading(null, "http://payments.example/done?close=123");
		assertFalse(dialog.isShowing());
		assertEquals(1, SDLMain.recorded("mcNativeCloseWindow()").size());
		assertEquals(3, SDLMain.recorded("updateFromServer(true,15)").size());
	}

	@Test
	public void anyCouponLinkClosesIt() {
		Dialog dialog = page(SDLActivity.COMMAND_COUPON, "http://payments.example/coupon");
		assertTrue(dialog instanceof CouponSetDialog);
		// In the coupon dialog even a link without close= shuts it.
		assertTrue(client(dialog).shouldOverrideUrlLoading(null, "http://payments.example/coupon?set=1"));
		assertFalse(dialog.isShowing());
		assertEquals(1, SDLMain.recorded("mcNativeCloseWindow()").size());
	}
}
