/*
 * Tests the more-games list. The offers server's ourgames.php is asked by POST, the answer is
 * parsed into rows, and MoreGamesController's adapter shows each game with an action button chosen
 * from the build installed on the device. install registers a package with a launcher activity, so
 * the controller can both read its build and launch it. row builds a new row view from the adapter
 * on each call. The other tests cover a game the server doesn't know, an icon download that fails
 * after more than one request, and RequestManager's JSON parsing rules.
 */
package com.elravo.mycountry2020.seventeenbullets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.mycountry2020.AppHost;
import com.elravo.mycountry2020.R;
import com.elravo.mycountry2020.SDLActivity;
import com.elravo.mycountry2020.SDLMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesControllerTest {
	/**
	 * Records delegate callbacks in order for the assertions.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final MoreGamesController.MoreGamesDelegate delegate = new MoreGamesController.MoreGamesDelegate() {
		public void onSuccess() { heard.add("success"); }
		public void onFailure() { heard.add("failure"); }
		public void OnGameCalled() { heard.add("called"); }
	};

	/**
	 * The launcher intent filter on pkg.Main lets the package manager resolve a launch intent for
	 * the package, and versionCode gives its installed build.
	 */
	private static void install(Activity activity, String pkg, int build) {
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = build;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/**
	 * No convertView is passed, so each call builds a fresh row that reflects the controller's
	 * current state.
	 */
	private static View row(MoreGamesController games, int pos) {
		return games.getAdapter().getView(pos, null, new FrameLayout(SDLActivity.mSingleton));
	}

	@Test
	public void theEngineOpensTheListWhichFillsRowsByInstalledBuildAndATapLaunchesOrOpensTheStoreAndCloses() throws Exception {
		SDLActivity activity = AppHost.start().get();
		// Set by hand so the command is handled as if the engine were running. It is a static
		// flag, so it is reset at the end of the test.
		SDLMain.mainInit = true;
		install(activity, "com.example.rally", 30);
		install(activity, "com.example.farm", 5);
		AppHost.fromEngine(SDLActivity.COMMAND_MORE_GAMES, null);
		MoreGamesController games = activity.mMoreGames;
		ListView list = activity.mMoreGamesWindow.findViewById(android.R.id.list);
		assertTrue(activity.mMoreGamesWindow.isShowing());
		// Waits for the list to use the controller's adapter and for three images to be cached.
		assertTrue(AppHost.idleUntil(() -> list.getAdapter() == games.getAdapter() && games.imageSoftCache.size() == 3, 10000));
		// The POST body names the platform, the project package and its version code.
		assertTrue(StubServers.requests("offers.example POST /ourgames.php").get(0)
				.contains("body=mg&platform=android&proj=com.elravo.mycountry2020&vercode=6039 -> 200"));

		assertEquals(3, list.getAdapter().getCount());
		// Each row gives caption, description (null means hidden) and button background. Harbor is
		// not installed, so install; rally has build 30, so play; farm has build 5, so update.
		String[][] expected = {{"Harbor", "Run a sea port", "" + R.drawable.install}, {"Rally", null, "" + R.drawable.play},
				{"Farm", null, "" + R.drawable.update}};
		for (int i = 0; i < 3; i++) {
			View view = row(games, i);
			assertEquals(expected[i][0], ((TextView) view.findViewById(R.id.package_caption)).getText().toString());
			TextView desc = view.findViewById(R.id.package_desc);
			assertEquals(expected[i][1] == null ? View.GONE : View.VISIBLE, desc.getVisibility());
			if (expected[i][1] != null) assertEquals(expected[i][1], desc.getText().toString());
			assertEquals(Integer.parseInt(expected[i][2]), shadowOf(view.findViewById(R.id.button_action).getBackground()).getCreatedFromResId());
			ImageView image = view.findViewById(R.id.image);
			assertEquals(View.VISIBLE, image.getVisibility());
			// Only the first two rows carry an image 6 pixels wide.
			assertEquals(i < 2, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 6);
		}

		// Install opens the store page for the package, then closes the window and tells the
		// engine once.
		row(games, 0).findViewById(R.id.button_action).performClick();
		assertEquals("market://details?id=com.example.harbor", shadowOf(activity).getNextStartedActivity().getDataString());
		AppHost.idle();
		assertFalse(activity.mMoreGamesWindow.isShowing());
		assertEquals(1, SDLMain.recorded("mcNativeCloseWindow()").size());
		row(games, 1).findViewById(R.id.button_action).performClick();
		assertEquals("com.example.rally", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		// Update opens the game's web link.
		row(games, 2).findViewById(R.id.button_action).performClick();
		assertEquals("http://offers.example/farm", shadowOf(activity).getNextStartedActivity().getDataString());

		// Once harbor is installed, onPackageChanged turns its button to play.
		install(activity, "com.example.harbor", 12);
		games.onPackageChanged("com.example.harbor");
		assertEquals(R.drawable.play, shadowOf(((Button) row(games, 0).findViewById(R.id.button_action)).getBackground()).getCreatedFromResId());
		SDLMain.mainInit = false;
	}

	/**
	 * Reports a package name the offers server doesn't know.
	 */
	public static class OtherGame extends Activity {
		@Override
		public String getPackageName() {
			return "com.example.unknown";
		}
	}

	@Test
	public void unknownGameAndFailedRequestsFail() {
		AppHost.start();
		MoreGamesController games = new MoreGamesController(Robolectric.buildActivity(OtherGame.class).create().get());
		games.setDelegate(delegate);
		games.updateMoreGames();
		// The unknown game ends in the delegate's onFailure.
		assertTrue(AppHost.idleUntil(() -> heard.contains("failure"), 10000));

		// A missing icon ends in onFailure, and the stub server sees at least two requests for it.
		RequestManager.instance().sendGetRequest("http://offers.example/icons/none.png", "size=1", 5000, 1, new RequestManager.RequestListener() {
			public void onSuccess(int status, byte[] data) { heard.add("icon"); }
			public void onFailure() { heard.add("no icon"); }
			public void onDataReceived(ByteArrayOutputStream bos) {}
			public boolean getCancelFlag() { return false; }
		});
		assertTrue(AppHost.idleUntil(() -> heard.contains("no icon"), 10000));
		assertTrue(StubServers.requests("offers.example GET /icons/none.png?size=1 ").size() >= 2);
	}

	@Test
	public void jsonAnswersParseIntoMapsListsAndValues() {
		RequestManager manager = RequestManager.instance();
		// JSON objects become HashMaps, arrays become ArrayLists and numbers become Integers,
		// while null keeps its key with a null value.
		HashMap<String, Object> parsed = manager.parseJSONResponse(200, "{\"data\":[{\"latestBuild\":7,\"name\":\"A\",\"x\":null}]}");
		HashMap<?, ?> row = (HashMap<?, ?>) ((ArrayList<?>) parsed.get("data")).get(0);
		assertEquals(Integer.valueOf(7), row.get("latestBuild"));
		assertEquals("A", row.get("name"));
		assertTrue(row.containsKey("x") && row.get("x") == null);
		// Null for a non-200 status, a top-level array, or text that isn't JSON.
		assertNull(manager.parseJSONResponse(500, "{}"));
		assertNull(manager.parseJSONResponse(200, "[1]"));
		assertNull(manager.parseJSONResponse(200, "<html>"));
	}
}
