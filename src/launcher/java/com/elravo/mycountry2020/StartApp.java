package com.elravo.mycountry2020;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import com.elravo.fzmobile.gcm.ADMMessageHandler;
import com.elravo.fzmobile.gcm.GCMBroadcastReceiver;
import com.elravo.fzmobile.gcm.PushRegistrar;

import stubserver.StubServers;

/**
 * The start (mvn -Plaunch test): launches SDLActivity as the host would, runs the image and video
 * splash until the engine takes over, prints what the engine stand-in and the stand-in servers were
 * told, and writes screenshots of the splash and of the game screen under the build dir.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// the device has the push service of the app's store (the Amazon build defines ADM's permission);
		// its answer to the registration comes once the app asked
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		boolean amazon = true;
		try {
			packages.getPermissionInfo("com.elravo.mycountry2020.permission.RECEIVE_ADM_MESSAGE", 0);
			shadowOf(packages).setSystemFeature("com.amazon.device.messaging", true);
		} catch (PackageManager.NameNotFoundException e) {
			amazon = false;
			PackageInfo pushService = new PackageInfo();
			pushService.packageName = "com.google.android.gsf";
			shadowOf(packages).installPackage(pushService);
		}
		SDLActivity activity = AppHost.start().get();
		AppHost.idle();
		if (!AppHost.deviceRequests.isEmpty()) {
			System.out.println("== The app asked the device: " + AppHost.deviceRequests);
			if (amazon)
				new ADMMessageHandler.Receiver().onReceive(activity, new Intent("com.amazon.device.messaging.intent.REGISTRATION")
						.putExtra("registration_id", "device-registration-1"));
			else
				new GCMBroadcastReceiver().onReceive(activity, new Intent("com.google.android.c2dm.intent.REGISTRATION")
						.putExtra("registration_id", "device-registration-1"));
			AppHost.runStartedServices();
			AppHost.idleUntil(() -> PushRegistrar.isRegistered(activity), 5000);
			System.out.println("== Push registration id: " + PushRegistrar.getRegistrationId(activity));
		}
		screenshot(activity, "splash.png");
		if (!AppHost.idleUntil(() -> SDLMain.mainInit, 30000))
			throw new AssertionError("the engine was never started");
		AppHost.runStartedServices();
		AppHost.idle();
		screenshot(activity, "game.png");
		System.out.println("== The engine stand-in was told:");
		synchronized (SDLMain.calls) {
			for (String call : SDLMain.calls)
				System.out.println("  " + call);
		}
		System.out.println("== The stand-in servers answered:");
		for (String line : StubServers.log())
			System.out.println("  " + line);
	}

	private static void screenshot(SDLActivity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(new File(System.getProperty("stub.log")).getParentFile(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screenshot: " + file);
	}
}
