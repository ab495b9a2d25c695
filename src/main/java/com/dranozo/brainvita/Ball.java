/*
 * Draws a game ball as a prerendered bitmap placed at the ball's own x and y. init must run before
 * any draw: it sets the shared static size, radius and gradient focus from a cell size and renders
 * two shaded circles, one green and one red. Parceling writes the position followed by the shared
 * static dimensions, and reading restores them in the same order, so reading a ball also
 * overwrites the statics used by every ball.
 */
package com.dranozo.brainvita;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Ball implements Parcelable, Serializable {

	/**
	 * draw uses the green image; bitmap1 holds the red one. Both stay null until init runs.
	 */
	static Bitmap bitmap = null;

	static Bitmap bitmap1 = null;

	float x = 0;
	float y = 0;
	
	boolean selected = false;
	
	Seat seat = null;
	
	// dimensions of the ball
	static float width = 24;
	static float height = 24;

	/**
	 * Starts at 12 from the default width of 24; init replaces it.
	 */
	static float radius = width / 2; // radius of the circle

	static float focusX = 0;

	static float focusY = 0;

	/**
	 * Constructor
	 */
	public Ball() {
	}
	
	public static final Parcelable.Creator<Ball> CREATOR = new Parcelable.Creator<Ball>() {

		@Override
		public Ball createFromParcel(Parcel source) {
			return new Ball(source);
		}

		@Override
		public Ball[] newArray(int size) {
			return new Ball[size];
		}

	};
	
	/**
	 * The read order must match writeToParcel exactly: x, y, radius, width, height, focusX,
	 * focusY.
	 */
	private Ball(Parcel source) {
		x = source.readFloat();
		y = source.readFloat();
		
		radius = source.readFloat();
		width = source.readFloat();
		height = source.readFloat();
		
		focusX = source.readFloat();
		focusY = source.readFloat();
	}

	public static void init(final int size) {
		// Example: size 26 gives a 24x24 bitmap, radius 12 and a gradient focus at 7.2, which
		// places the highlight up and to the left of centre.
		bitmap = Bitmap.createBitmap(size - 2, size - 2, Bitmap.Config.ARGB_8888);
		bitmap1 = Bitmap.createBitmap(size - 2, size - 2, Bitmap.Config.ARGB_8888);
		width = height = size - 2;
		radius = width / 2;
		focusX = focusY = width * 0.3f;
		int[] colors = new int[] { Color.parseColor("#98fb98"),
				Color.parseColor("#008000"), Color.parseColor("#006400") };
		int[] colors1 = new int[] { Color.parseColor("#fb9898"),
				Color.parseColor("#800000"), Color.parseColor("#640000") };
		drawBall(bitmap, colors);
		drawBall(bitmap1, colors1);
	}

	private static void drawBall(Bitmap bitmap, int[] colors) {
		Canvas canvas = new Canvas(bitmap);
		// Color stops sit at 0, 0.4 and 0.8 of the radius; CLAMP extends the last color out to the
		// edge.
		float[] positions = new float[] { 0.0f, 0.4f, 0.8f };
		RadialGradient shader = new RadialGradient(focusX, // X co-ordinate of
															// focus
				focusY, // Y co-ordinate of focus
				radius, // radius of the radial gradient
				colors, positions, Shader.TileMode.CLAMP);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		RectF oval = new RectF();
		oval.left = 0;
		oval.top = 0;
		// Subtracting 1 keeps the oval inside the bitmap; drawArc from 0 over 359 degrees with
		// useCenter false fills the circle with the gradient.
		oval.right = width - 1;
		oval.bottom = height - 1;
		canvas.drawArc(oval, 0, 359, false, paint);
	}

	public void draw(Canvas canvas) {
		// A null paint draws the bitmap unscaled, with its top-left corner at x, y.
		canvas.drawBitmap(bitmap, x, y, null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(x);
		dest.writeFloat(y);
		
		dest.writeFloat(radius);
		dest.writeFloat(width);
		dest.writeFloat(height);
		
		dest.writeFloat(focusX);
		dest.writeFloat(focusY);
	}

}
