/*
 * Acts as the game's single activity. onCreate publishes itself in mSingleton and creates the
 * surface, helpers and splash, and the lifecycle callbacks pass events on to FunHelper,
 * FBInterface, MCAccountManager and ServerValidator. Other code asks for UI through sendCommand,
 * which posts a message to a main-looper handler; the handler picks the Twitter login, text input,
 * payment or coupon page, more games window or Google sign-in by arg1. The more games window is
 * filled or closed by the MoreGamesController callbacks this class implements.
 */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elravo.mycountry2020.seventeenbullets.MoreGamesController;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The launcher activity. It creates the game's Java services and hands the lifecycle on to them;
 * the native engine (SDLMain) takes over once the splash screens end.
 */
public class SDLActivity extends Activity implements MoreGamesController.MoreGamesDelegate {
	/**
	 * Set in onCreate; static helpers such as ReferralHelper reach preferences and the GUID
	 * through it, so it is null before the first onCreate.
	 */
	public static SDLActivity mSingleton;
	/**
	 * True only between onResume and onPause.
	 */
	public static volatile boolean mActiveNow = false;
	public static SDLSurface mSurface;

	public static final int COMMAND_TWITTER_REQUEST = 1;
	/** data: the text the input starts with */
	public static final int COMMAND_TEXT_INPUT = 2;
	/** data: Object[] { String url, Integer width, Integer height } */
	public static final int COMMAND_PAYMENT = 3;
	/** data: Object[] { String url, Integer width, Integer height } */
	public static final int COMMAND_COUPON = 4;
	public static final int COMMAND_MORE_GAMES = 5;
	public static final int COMMAND_GOOGLE_SIGN_IN = 6;
	public static final String TWITTER_CALLBACK_URL = "mycountry2020://auth.success";

	public AssetManager manager;
	public SharedPreferences prefTwitter;
	public Twitter mTwitter;
	public RequestToken mReqToken;

	public FunHelper mFunHelper;
	public FBInterface mFBInterface;
	public ShowImageSplash mSplash;
	public MoreGamesController mMoreGames;
	public Dialog mMoreGamesWindow;

	/**
	 * Bound to the main looper, so commands sent from any thread run on the UI thread, where the
	 * dialogs are created.
	 */
	private final Handler commandHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// arg1 holds the command and msg.obj the data described at each COMMAND constant.
			if (msg.arg1 == COMMAND_TWITTER_REQUEST)
				TwitterRequest();
			else if (msg.arg1 == COMMAND_TEXT_INPUT) {
				TextInputDialog input = new TextInputDialog(SDLActivity.this);
				input.text = (String) msg.obj;
				input.show();
			} else if (msg.arg1 == COMMAND_PAYMENT || msg.arg1 == COMMAND_COUPON) {
				// obj must be the three-element array documented at COMMAND_PAYMENT, e.g. {url,
				// 800, 600} opens an 800 by 600 page; any other shape throws here on the UI
				// thread.
				Object[] page = (Object[]) msg.obj;
				String url = (String) page[0];
				int width = (Integer) page[1], height = (Integer) page[2];
				(msg.arg1 == COMMAND_PAYMENT ? new NewPaymentDialog(SDLActivity.this, url, width, height)
						: new CouponSetDialog(SDLActivity.this, url, width, height)).show();
			} else if (msg.arg1 == COMMAND_MORE_GAMES)
				MoreGames();
			else if (msg.arg1 == COMMAND_GOOGLE_SIGN_IN)
				MCAccountManager.getInst().GetGoogleAccountID(new MCAccountManager.MCAccountListener() {
					// The manager tells the engine itself; a listener keeps the retry after a consent screen
					public void GotGoogleID(String theID, String theToken) {
						IntLog.d("gauth", "Google sign-in: " + theID);
					}
				});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSingleton = this;
		manager = getAssets();
		prefTwitter = getSharedPreferences("twitter", MODE_PRIVATE);
		mSurface = new SDLSurface(this);

		// Crash stats setup runs on its own thread, so onCreate does not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				CrashStats.GameBeforeInit();
			}
		}).start();
		ServerValidator.Load();
		ServerValidator.StartValidator();
		startService(new Intent(this, StatusBarNotifications.class));

		mFunHelper = new FunHelper(this);
		mFBInterface = new FBInterface();
		// The launch URI's request_ids parameter goes to FBInterface; it is null when the activity
		// was started without data.
		Uri data = getIntent().getData();
		mFBInterface.OnCreate(savedInstanceState, data != null ? data.getQueryParameter("request_ids") : null);
		mSplash = new ShowImageSplash(this);
	}

	/** The game's id, as the engine saved it. */
	public String getGUID() {
		// null until a GUID has been stored under MC_guid; ReferralHelper and PlayServiceHelper
		// put it into their reports as it is.
		return getSharedPreferences("MyCountry_guid", MODE_PRIVATE).getString("MC_guid", null);
	}

	/** Runs a command from the engine on the UI thread. */
	public void sendCommand(int command, Object data) {
		// obtainMessage takes a pooled Message already targeted at commandHandler.
		Message msg = commandHandler.obtainMessage();
		msg.arg1 = command;
		msg.obj = data;
		commandHandler.sendMessage(msg);
	}

	/**
	 * Without a saved token, asks Twitter for a request token with a new mTwitter (one that no earlier
	 * attempt's token is left on) and shows the login page; with one, hands it to mTwitter.
	 */
	private void TwitterRequest() {
		String token = prefTwitter.getString("accessToken", null);
		String secret = prefTwitter.getString("accessTokenSecret", null);
		// A new client is made when there is none or no saved token is present; a client that
		// already has a saved token is kept.
		if (mTwitter == null || token == null || secret == null) {
			mTwitter = new TwitterFactory().getInstance();
			mTwitter.setOAuthConsumer(ReferalIds.ID_TWITTER_CONSUMER_KEY, ReferalIds.ID_TWITTER_CONSUMER_SECRET);
		}
		// With a saved token no network call is needed, so the method returns on the UI thread.
		if (token != null && secret != null) {
			mTwitter.setOAuthAccessToken(new AccessToken(token, secret));
			return;
		}
		// Fetching the request token is network IO, which Android forbids on the main thread; the
		// login dialog is then shown back on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mReqToken = mTwitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
					final String url = mReqToken.getAuthenticationURL();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new TwitterLoginDialog(SDLActivity.this, url, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).show();
						}
					});
				} catch (TwitterException e) {
					IntLog.e("SDL", "Twitter request token failed", e);
					// A failed request token is reported to the engine through its sign-in
					// callback.
					SDLMain.TWDidSignIn(1);
				}
			}
		}).start();
	}

	/** Opens the more games window, which shows the list once the controller has loaded it. */
	private void MoreGames() {
		mMoreGames = new MoreGamesController(this);
		mMoreGames.setDelegate(this);
		// The list gets android.R.id.list so that onSuccess can find it again once the
		// controller's data arrives.
		mMoreGamesWindow = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		mMoreGamesWindow.setContentView(list);
		mMoreGamesWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The native side is told that the window closed only after the engine has been
				// initialised.
				if (SDLMain.mainInit)
					SDLMain.mcNativeCloseWindow();
			}
		});
		mMoreGamesWindow.show();
		// Loading starts after show, so the window stays empty until onSuccess sets the adapter or
		// onFailure closes it.
		mMoreGames.updateMoreGames();
	}

	@Override
	public void onSuccess() {
		((ListView) mMoreGamesWindow.findViewById(android.R.id.list)).setAdapter(mMoreGames.getAdapter());
	}

	@Override
	public void onFailure() {
		// Dismissing runs the dismiss listener set in MoreGames, which also closes the native
		// window.
		mMoreGamesWindow.dismiss();
	}

	@Override
	public void OnGameCalled() {
		// Same path as onFailure: the dismiss listener tells the engine.
		mMoreGamesWindow.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActiveNow = true;
		mFunHelper.OnResume();
		MCAccountManager.getInst().OnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActiveNow = false;
		mFunHelper.OnPause();
	}

	@Override
	protected void onDestroy() {
		mFunHelper.OnDestroy();
		ServerValidator.StopValidator();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFBInterface.onActivityResult(requestCode, resultCode, data);
		mFunHelper.OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFBInterface.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mFBInterface.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// FunHelper sees the key first; returning true stops the default handling, such as
		// finishing on back.
		if (mFunHelper.OnKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
