/*
 * Renders a screenshot: it starts BrainvitaActivity at 480x1000 dp mdpi and has ShadowGameSurface
 * create the game's surface. It then draws the window's views into a Bitmap and pastes the board
 * Bitmap at the surface's position, because drawing the view tree does not include a SurfaceView's
 * content. The combined image is written as a PNG under target.
 */
package com.dranozo.brainvita;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the game as the launcher does and writes the window, as drawn, to
 * target/screen.png. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w480dp-h1000dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		BrainvitaActivity activity = Robolectric.buildActivity(BrainvitaActivity.class).setup().get();
		SurfaceView surface = (SurfaceView)activity.findViewById(R.id.GameCanvas);
		Bitmap board = ShadowGameSurface.create(surface);

		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		// These are the window coordinates of the surface's top-left corner, so the board lands
		// where the SurfaceView sits.
		int[] at = new int[2];
		surface.getLocationInWindow(at);
		canvas.drawBitmap(board, at[0], at[1], null);

		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// The quality of 100 is ignored for PNG, which is lossless.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
