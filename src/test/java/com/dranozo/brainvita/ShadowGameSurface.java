/*
 * Replaces SurfaceView.getHolder with a holder whose lockCanvas wraps one fixed ARGB Bitmap, so
 * whatever the game draws lands in pixels a test can read. The game is not told that the surface
 * exists until create runs the registered callbacks, which Game.redraw and Start do after setup.
 */
package com.dranozo.brainvita;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the window system's part of the game's SurfaceView: a 480x800 surface whose
 * canvas draws on a Bitmap, created when the window would create it.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {

	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Tells the surface's callbacks that it was created, as the window does once it is shown. */
	static Bitmap create(SurfaceView surface) {
		Holder holder = ((ShadowGameSurface)Shadow.extract(surface)).holder;
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return holder.bitmap;
	}

	static class Holder extends FakeSurfaceHolder {

		/**
		 * There is one Bitmap per view for its whole life, so each lockCanvas draws over the last
		 * frame, not a fresh buffer.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, WIDTH, HEIGHT);
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}
	}
}
