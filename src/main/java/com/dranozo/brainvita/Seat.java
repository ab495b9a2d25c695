/*
 * Represents one hole on the board. Every seat shares a single pre-rendered disc bitmap and its
 * size values in static fields, and keeps only its own position, ids and the ball sitting in it.
 * init must run before any draw, since draw paints the shared bitmap at x, y. A seat can be
 * written to a Parcel and rebuilt from it, with its ball carried along and linked back to it.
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

public class Seat implements Parcelable, Serializable {

	static Bitmap		bitmap = null;
	static float		width = 30.0f;
	static float		height = 30.0f;
	static float		radius = 15.0f;
	static float		focusX = 0.0f;
	static float		focusY = 0.0f;

	float				x = 0.0f;
	float				y = 0.0f;
	Ball				ball = null;
	int					id1 = 0;
	int					id2 = 0;

	public Seat(){}

	public static void init(int size){
		bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		width = height = size;
		// Integer division, so an odd size such as 31 gives radius 15. The gradient centre sits at
		// 60% of the size, e.g. 18,18 for size 30, which puts the lit spot toward the lower right.
		radius = size / 2;
		focusX = focusY = size * 0.6f;
		Canvas canvas = new Canvas(bitmap);
		int[] colors = {
				Color.parseColor("#d2691e"),
				Color.parseColor("#d2691e"),
				Color.BLACK};
		// The colour holds solid for the first tenth of the radius, then fades to black at the
		// edge; CLAMP keeps black beyond it.
		float[] positions = {0.0f, 0.1f, 1.0f};

		RadialGradient shader = new RadialGradient(focusX, focusY, radius, colors, positions, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		RectF oval = new RectF();
		oval.left = 0;
		oval.top = 0;
		oval.right = width - 1;
		oval.bottom = height - 1;
		canvas.drawArc(oval, 0, 359, false, paint);
	}

	public void draw(Canvas canvas){
		canvas.drawBitmap(bitmap, x, y, null);
	}

	// Parcelable members

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Seat> CREATOR = new Parcelable.Creator<Seat>() {
		@Override
		public Seat createFromParcel(Parcel source) {
			return new Seat(source);
		}

		@Override
		public Seat[] newArray(int size) {
			return new Seat[size];
		}
	};

	private Seat(Parcel source){
		id1 = source.readInt();
		id2 = source.readInt();
		x = source.readFloat();
		y = source.readFloat();
		// Reads must follow the exact order writeToParcel writes; these size values land in the
		// static fields, so they apply to every seat.
		radius = source.readFloat();
		width = source.readFloat();
		height = source.readFloat();
		focusX = source.readFloat();
		focusY = source.readFloat();
		// matches writeParcelable in writeToParcel, which also writes the class name and may write null
		ball = source.readParcelable(Ball.class.getClassLoader());
		// Points the restored ball back at this seat.
		if (ball != null) ball.seat = this;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id1);
		dest.writeInt(id2);
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeFloat(radius);
		dest.writeFloat(width);
		dest.writeFloat(height);
		dest.writeFloat(focusX);
		dest.writeFloat(focusY);
		dest.writeParcelable(ball, flags);
	}

}
