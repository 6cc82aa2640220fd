package com.elravo.mycountry2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

	/** Requests the app sent to the device's own services (other packages), for the run to answer. */
	public static final List<Intent> deviceRequests = new ArrayList<Intent>();

	private AppHost() {}

	/** Launches SDLActivity through onResume, then runs the services it started. */
	public static ActivityController<SDLActivity> start() {
		StubServers.start();
		synchronized (SDLMain.calls) {
			SDLMain.calls.clear();
		}
		services.clear();
		deviceRequests.clear();
		SDLMain.mainInit = false;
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
		Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists a bindService among the starts; the same intent again is such a bind
			if (!seen.add(intent))
				continue;
			if (intent.getComponent() == null) {
				deviceRequests.add(intent);
				continue;
			}
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> service = services.get(type);
				if (service == null) {
					service = Robolectric.buildService(type, intent).create();
					services.put(type, service);
					bind(app, intent.getComponent(), service.get().onBind(intent));
				}
				service.withIntent(intent).startCommand(0, startId++);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Connects the connections bound so far, and later binds of the component, to the service's
	 * binder (Robolectric only records bindService). Only FzService is bound in this app, so a
	 * connection goes to the first created service that has a binder.
	 */
	private static void bind(Application app, ComponentName name, IBinder binder) {
		if (binder == null)
			return;
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			if (!shadowOf(app).getUnboundServiceConnections().contains(connection))
				connection.onServiceConnected(name, binder);
	}

	/** Sends a command as the engine does, from a thread of its own, then runs what it posted. */
	public static void fromEngine(int command, Object data) {
		Thread engine = new Thread(() -> SDLActivity.mSingleton.sendCommand(command, data));
		engine.start();
		try {
			engine.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		idle();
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
