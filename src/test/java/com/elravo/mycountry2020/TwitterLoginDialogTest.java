/*
 * Runs the Twitter sign-in flow end to end against the server behind the URL the login dialog
 * loads. request sends the engine's Twitter command and waits for the dialog. signIn plays the
 * browser, fetching that page without following redirects to get the callback URL. The test hands
 * the callback to the dialog's WebViewClient as if the web view had navigated there. The tests
 * check the TWDidSignIn and TwitterClosed calls to the engine, the tokens saved in prefTwitter,
 * and that a later activity uses them.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterLoginDialogTest {
	private SDLActivity activity;

	/** Asks for Twitter as the engine does; gives the login dialog's web view once it shows. */
	private WebView request() {
		activity.sendCommand(SDLActivity.COMMAND_TWITTER_REQUEST, "");
		assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TwitterLoginDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 5000));
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/**
	 * Depth-first search of the view tree, returning the first WebView found or null.
	 */
	private static WebView find(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (find(((ViewGroup) view).getChildAt(i)) != null)
					return find(((ViewGroup) view).getChildAt(i));
		return null;
	}

	/** The browser's part: the page the dialog loaded signs the user in and redirects to the callback. */
	private static String signIn(WebView page, String verifier) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302's Location header, which holds the callback, can
		// be read.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String callback = connection.getHeaderField("Location");
		assertTrue(callback, callback.startsWith(SDLActivity.TWITTER_CALLBACK_URL + "?"));
		// A non-null verifier replaces the oauth_verifier value to force a wrong one.
		return verifier == null ? callback : callback.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=" + verifier);
	}

	@Test
	public void signInSavesTheTokenThatLaterRequestsUse() throws Exception {
		activity = AppHost.start().get();
		WebView page = request();
		// Passing the callback to shouldOverrideUrlLoading acts as the web view navigating to it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn(page, null));
		AppHost.idle();
		// 0 means success, and the dialog's close is reported once.
		assertEquals(List.of("TWDidSignIn(0)"), SDLMain.recorded("TWDidSignIn"));
		assertEquals(List.of("TwitterClosed()"), SDLMain.recorded("TwitterClosed"));
		String token = activity.prefTwitter.getString("accessToken", null);
		assertTrue(token != null && activity.prefTwitter.getString("accessTokenSecret", null) != null);

		activity = AppHost.start().get();
		activity.sendCommand(SDLActivity.COMMAND_TWITTER_REQUEST, "");
		AppHost.idle();
		// The new activity's Twitter client must verify as the saved user: the token's part before
		// the dash equals that user's id.
		assertEquals(token.split("-")[0], String.valueOf(activity.mTwitter.verifyCredentials().getId()));
	}

	@Test
	public void aWrongVerifierFailsAndEachCloseReportsOnce() throws Exception {
		activity = AppHost.start().get();
		WebView page = request();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn(page, "wrong"));
		AppHost.idle();
		// The wrong verifier gives 1, and no access token is saved.
		assertEquals(List.of("TWDidSignIn(1)"), SDLMain.recorded("TWDidSignIn"));
		assertNull(activity.prefTwitter.getString("accessToken", null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		request();
		// A new request opens a new dialog rather than reusing the failed one.
		assertTrue(dialog != ShadowDialog.getLatestDialog());
		ShadowDialog.getLatestDialog().cancel();
		AppHost.idle();
		// The failed dialog and the cancelled one each report TwitterClosed exactly once.
		assertEquals(List.of("TwitterClosed()", "TwitterClosed()"), SDLMain.recorded("TwitterClosed"));
	}
}
