package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;

import com.elravo.fzmobile.service.FzService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FunHelperTest {

	@Test
	public void theStartedServiceIsBoundAndDestroyUnbindsAndStopsIt() {
		ActivityController<SDLActivity> controller = AppHost.start();
		Application app = RuntimeEnvironment.getApplication();
		List<ServiceConnection> bound = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
		assertEquals(1, bound.size());
		controller.pause().stop().destroy();
		assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
		assertEquals(FzService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
