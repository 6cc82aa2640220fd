package com.elravo.mycountry2020;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The game's drawing surface. The engine renders into it; it tracks whether the window has focus.
 */
public class SDLSurface extends SurfaceView {
	public static volatile boolean mHasFocusNow = false;

	public SDLSurface(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		mHasFocusNow = hasWindowFocus;
	}
}
