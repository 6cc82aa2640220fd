package com.elravo.mycountry2020;

import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native game engine (libmain), which is not part of this code. Each call the
 * Java side makes into the engine is logged and recorded in calls, so that a run can read back
 * what the engine was told. Settings go to LocalSettings, the one settings store.
 */
public class SDLMain {
	public static volatile boolean mainInit = false;
	public static boolean mRewriteUser = false;

	/** What the engine was told, oldest first, e.g. "mcSetFlags(502,1)". */
	public static final List<String> calls = new ArrayList<String>();

	static void record(String call) {
		Log.i("SDLMain", call);
		synchronized (calls) {
			calls.add(call);
		}
	}

	/** The recorded calls whose text starts with the given prefix. */
	public static List<String> recorded(String prefix) {
		List<String> result = new ArrayList<String>();
		synchronized (calls) {
			for (String call : calls)
				if (call.startsWith(prefix))
					result.add(call);
		}
		return result;
	}

	/** The splash has ended: the game's surface takes the screen and the engine starts. */
	public static void VideoEnded() {
		record("VideoEnded()");
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (SDLActivity.mSurface.getParent() != null)
					((ViewGroup) SDLActivity.mSurface.getParent()).removeView(SDLActivity.mSurface);
				SDLActivity.mSingleton.setContentView(SDLActivity.mSurface);
				mainInit = true;
			}
		});
	}

	public static void mcSetFlags(int flag, int value) { record("mcSetFlags(" + flag + "," + value + ")"); }
	public static void mcSetFlag(int flag, int value) { record("mcSetFlag(" + flag + "," + value + ")"); }
	public static void mcSetBonus(int premium, int money) { record("mcSetBonus(" + premium + "," + money + ")"); }
	public static void mcPauseEvent(int paused) { record("mcPauseEvent(" + paused + ")"); }
	public static void mcNativeCloseWindow() { record("mcNativeCloseWindow()"); }
	public static void mcOnTextInput(String text) { record("mcOnTextInput(" + text + ")"); }
	public static void mcVideoLoad(String unit, int loaded) { record("mcVideoLoad(" + unit + "," + loaded + ")"); }
	public static void mcAskToSaveOnline() { record("mcAskToSaveOnline()"); }
	public static void mcServerValidateRes(int result, int reason, int d1, int d2, int d3) {
		record("mcServerValidateRes(" + result + "," + reason + "," + d1 + "," + d2 + "," + d3 + ")");
	}
	public static void updateFromServer(boolean force, int what) { record("updateFromServer(" + force + "," + what + ")"); }
	public static void FBDidSignIn(int result) { record("FBDidSignIn(" + result + ")"); }
	public static void FBReauthWithPermissionFinished(String permission, int result) {
		record("FBReauthWithPermissionFinished(" + permission + "," + result + ")");
	}
	public static void FBMakeRequestFinished(String response, int requestID, int result) {
		record("FBMakeRequestFinished(" + response + "," + requestID + "," + result + ")");
	}
	public static void FBIntentData(String data) { record("FBIntentData(" + data + ")"); }
	public static void TwitterClosed() { record("TwitterClosed()"); }
	public static void TWDidSignIn(int result) { record("TWDidSignIn(" + result + ")"); }
	public static void SetCurrentLoggedUser(String user, int rewrite) { record("SetCurrentLoggedUser(" + user + "," + rewrite + ")"); }
	public static void MapLoaded(byte[] map, String city, int likeStatus, int inviteStatus, int likeCount, int starCount) {
		record("MapLoaded(" + (map == null ? "null" : new String(map, StandardCharsets.UTF_8)) + "," + city + ","
				+ likeStatus + "," + inviteStatus + "," + likeCount + "," + starCount + ")");
	}
	public static void SetCurrentCityBlessCount(int count) { record("SetCurrentCityBlessCount(" + count + ")"); }
	public static void SetCurrentCityBlesses(int x, int y, long guid) { record("SetCurrentCityBlesses(" + x + "," + y + "," + guid + ")"); }

	private static String key(String name, String section) {
		return section == null || section.equals("") ? name : section + "." + name;
	}

	public static String GetSetting_String(String name, String section, String def) {
		return LocalSettings.GetSetting(key(name, section), def);
	}

	public static void SetSetting_String(String name, String section, String value) {
		LocalSettings.SetSetting(key(name, section), value);
	}

	public static int GetSetting_Int(String name, String section, int def) {
		return LocalSettings.GetSetting(key(name, section), def);
	}

	public static void SetSetting_Int(String name, String section, int value) {
		LocalSettings.SetSetting(key(name, section), value);
	}

	public static String encode64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** The engine's reversible cipher: the text's UTF-8 bytes XORed with the key's, repeated. */
	public static byte[] encrypt(String text, String key) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++)
			data[i] ^= k[i % k.length];
		return data;
	}
}
