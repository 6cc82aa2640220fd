package com.elravo.mycountry2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServers;

/**
 * Plays the host's part around the app under Robolectric: starts the stand-in servers, launches
 * SDLActivity and runs the services the app starts, as Android would (Robolectric only records
 * startService).
 */
public final class AppHost {
	/** The running services, by class, so that a second start reaches the same instance. */
	public static final Map<Class<?>, ServiceController<? extends Service>> services =
			new HashMap<Class<?>, ServiceController<? extends Service>>();

	private AppHost() {}

	/** Launches SDLActivity through onResume, then runs the services it started. */
	public static ActivityController<SDLActivity> start() {
		StubServers.start();
		synchronized (SDLMain.calls) {
			SDLMain.calls.clear();
		}
		services.clear();
		ActivityController<SDLActivity> controller = Robolectric.buildActivity(SDLActivity.class).setup();
		runStartedServices();
		return controller;
	}

	/** Creates (once) and starts each service the app asked for since the last call. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> service = services.get(type);
				if (service == null) {
					service = Robolectric.buildService(type, intent).create();
					services.put(type, service);
				}
				service.withIntent(intent).startCommand(0, startId++);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper's due tasks. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time runs out; says which. */
	public static boolean idleUntil(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}
}
