/*
 * Checks start-up: an image splash shows first, then a video splash, and then the engine surface
 * once SDLMain reports main init. The second test checks that a tap ends the video splash, and
 * that the splash's later timeout does not end it again.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDLActivityTest {

	@Test
	public void startShowsTheSplashImageThenStartsTheEngine() throws Exception {
		SDLActivity activity = AppHost.start().get();
		// the splash's own view: by now the video splash may have taken the screen
		Field image = ShowImageSplash.class.getDeclaredField("mImgView");
		image.setAccessible(true);
		ImageView splash = (ImageView) image.get(activity.mSplash);
		assertEquals(300, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());

		assertTrue(AppHost.idleUntil(() -> SDLMain.mainInit, 30000));
		// The video splash must report its end exactly once before the engine is running.
		assertEquals(1, SDLMain.recorded("VideoEnded()").size());
		// The engine surface ends up as the first child of the content view.
		assertEquals(SDLActivity.mSurface, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void aTapEndsTheVideoSplashAndItsTimeoutDoesNotEndItAgain() {
		SDLActivity activity = AppHost.start().get();
		assertTrue(AppHost.idleUntil(() -> activity.findViewById(R.id.SurfaceView) != null, 10000));
		View surface = activity.findViewById(R.id.SurfaceView);
		// The surface's click listener is the video splash itself.
		ShowVideoSplash splash = (ShowVideoSplash) shadowOf(surface).getOnClickListener();
		surface.performClick();
		assertTrue(AppHost.idleUntil(() -> splash.mCalledEnd, 5000));
		// Reset so the following wait detects any second end call.
		splash.mCalledEnd = false;
		// the splash's five-second timeout passes
		assertFalse(AppHost.idleUntil(() -> splash.mCalledEnd, 6000));
	}
}
