/*
 * Covers the service's device login and launch command. AppHost.start drives a signed init request
 * to the stub server, whose answered fzudid is kept and sent on the next init. A wrong consumer
 * secret makes LoginManager fail, and ACTION_LAUNCH picks what to open in a fixed order of
 * preference. Request counts are taken before each start because the stub servers' log spans the
 * whole run.
 */
package com.elravo.fzmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.mycountry2020.AppHost;
import com.elravo.mycountry2020.FunValuesProvider;
import com.elravo.mycountry2020.ReferalIds;
import com.elravo.mycountry2020.SDLActivity;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FzServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startLogsTheDeviceInSignedAndSendsTheAnsweredIdNextTime() throws Exception {
		StubServers.start();
		final int before = StubServers.requests("mobile.example GET /v2/init").size();
		AppHost.start();
		assertTrue(AppHost.idleUntil(() -> StubServers.requests("mobile.example GET /v2/init").size() > before, 10000));
		String first = StubServers.requests("mobile.example GET /v2/init").get(before);
		for (String param : new String[] {"sig=", "consumerKey=" + ReferalIds.ID_FUNZAY_ID, "deviceModel=", "osVersion=", "density=", "os=android"})
			assertTrue(first, first.contains(param));
		// The first init carries no fzudid, as none is stored yet.
		assertFalse(first.contains("fzudid="));
		// The stub's logged answer follows the request; its fzudid is extracted to compare with
		// what gets stored and sent next.
		Matcher answer = Pattern.compile("-> 200 \\{\"fzudid\":\"([^\"]+)\"}").matcher(first);
		assertTrue(first, answer.find());
		final String id = answer.group(1);
		// getFzUDID can throw before loading finishes, so an exception counts as not yet.
		assertTrue(AppHost.idleUntil(() -> {
			try {
				return id.equals(FzUDID_manager.getFzUDID());
			} catch (Exception e) {
				return false;
			}
		}, 10000));

		// A second start, with Settings built from FunValuesProvider, triggers another init.
		app.startService(new Intent(app, FzService.class).putExtra(Constants.KEY_SETTINGS, new Settings(new FunValuesProvider())));
		AppHost.runStartedServices();
		assertTrue(AppHost.idleUntil(() -> StubServers.requests("mobile.example GET /v2/init").size() > before + 1, 10000));
		// The trailing & makes the match cover the whole id, not just a prefix of a longer value.
		assertTrue(StubServers.requests("mobile.example GET /v2/init").get(before + 1).contains("fzudid=" + id + "&"));
	}

	/**
	 * Signing with a secret the stub host does not accept must end in LoginFailedException.
	 */
	@Test(expected = LoginFailedException.class)
	public void aLoginTheHostRejectsFails() throws Exception {
		StubServers.start();
		URI host = URI.create(ReferalIds.ID_FUNZAY_SERVER);
		FzUDID_manager.load(app, host);
		new LoginManager(app, new FunValuesProvider() {
			@Override
			public String getConsumerSecret() {
				return "not the secret";
			}
		}).login(host);
	}

	/**
	 * Launch prefers url over package_name; an installed package with a launcher activity is
	 * started; an absent one opens its store page; with neither extra the game's SDLActivity
	 * starts.
	 */
	@Test
	public void launchOpensTheUrlElseTheNamedAppElseItsStorePageElseTheGame() {
		ServiceController<FzService> service = Robolectric.buildService(FzService.class).create();
		Intent launch = new Intent(FzService.ACTION_LAUNCH);
		// new Intent(launch) copies the base intent, so extras from one command do not carry into
		// the next; each command gets its own start id.
		service.withIntent(new Intent(launch).putExtra("url", "http://example.org/a").putExtra("package_name", "com.other")).startCommand(0, 1);
		assertEquals("http://example.org/a", shadowOf(app).getNextStartedActivity().getDataString());

		PackageInfo other = new PackageInfo();
		other.packageName = "com.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		ComponentName main = new ComponentName("com.other", "com.other.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registered as MAIN/LAUNCHER so it counts as the package's launcher activity.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		service.withIntent(new Intent(launch).putExtra("package_name", "com.other")).startCommand(0, 2);
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

		service.withIntent(new Intent(launch).putExtra("package_name", "com.absent")).startCommand(0, 3);
		assertEquals("market://details?id=com.absent", shadowOf(app).getNextStartedActivity().getDataString());

		service.withIntent(launch).startCommand(0, 4);
		assertEquals(SDLActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
