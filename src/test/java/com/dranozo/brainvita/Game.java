/*
 * Drives BrainvitaActivity under Robolectric the way a player would, then reads the result back
 * from pixels and views. Each Game builds the activity and has ShadowGameSurface fire the
 * surface's creation so the game draws into a Bitmap, then settles the loopers. Touches are
 * dispatched at seat centres worked out from row and column, and ball and overlay sample that same
 * Bitmap. position saves a game, rewrites the saved file through the app's own Seat and Ball
 * objects, and starts the app again on it, so tests can begin from any arrangement of balls.
 */
package com.dranozo.brainvita;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Plays the game as a person does: launches the activity, touches the board and reads what the
 * surface and the views show. Cells are (row, column) of the 9x9 grid that holds the cross.
 */
class Game {

	final ActivityController<BrainvitaActivity> controller;
	final BrainvitaActivity activity;
	/**
	 * The Bitmap the game's canvas draws on, set by redraw and read by ball, balls and overlay.
	 */
	Bitmap surface;

	/**
	 * A null state starts the activity fresh, which also loads any saved game file; a Bundle
	 * restores it as the system would. The surface is created before settling so that the drawing
	 * queued on creation has run by the time the constructor returns.
	 */
	Game(Bundle state) {
		controller = Robolectric.buildActivity(BrainvitaActivity.class);
		if (state == null) controller.setup();
		else controller.setup(state);
		activity = controller.get();
		redraw();
		settle();
	}

	/** The window (re)creates the surface, and the game draws itself into it. */
	void redraw() {
		surface = ShadowGameSurface.create((SurfaceView)view(R.id.GameCanvas));
	}

	/** Runs what the app's threads have queued: the async thread first, then the main thread. */
	static void settle() {
		// The main looper goes first so that work queued there can reach the other loopers; each
		// other looper then runs, and the main looper runs once more for whatever they posted
		// back.
		ShadowLooper.idleMainLooper();
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
		}
		ShadowLooper.idleMainLooper();
	}

	// seat centres on the 480x800 surface: 51 px seats, 2 px apart, the cross centred
	static float x(int col) {
		// Column 4 gives 27.5 + 212 = 239.5.
		return 27.5f + 53*col;
	}

	static float y(int row) {
		return 187.5f + 53*row;
	}

	/**
	 * The centre cell(4, 4) is 40; balls() lists cells in this numbering, ascending.
	 */
	static int cell(int row, int col) {
		return row*9 + col;
	}

	/**
	 * The down time, event time and meta state are all 0; only the action and the position reach
	 * the view.
	 */
	void touch(int action, int row, int col) {
		view(R.id.GameCanvas).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x(col), y(row), 0));
	}

	void tap() {
		touch(MotionEvent.ACTION_DOWN, 4, 4);
		touch(MotionEvent.ACTION_UP, 4, 4);
	}

	void move(int row, int col, int toRow, int toCol) {
		touch(MotionEvent.ACTION_DOWN, row, col);
		touch(MotionEvent.ACTION_MOVE, toRow, toCol);
		touch(MotionEvent.ACTION_UP, toRow, toCol);
	}

	/** Balls are green, seats brown; text drawn over them is grey. */
	boolean ball(int row, int col) {
		int green = 0;
		for (int dx = -4; dx <= 4; dx++) {
			for (int dy = -4; dy <= 4; dy++) {
				// This sums green minus red over the 81 pixels around the seat centre. A green
				// ball makes the sum positive and a brown seat makes it negative, while grey text
				// adds about zero, so text over a seat does not read as a ball.
				int pixel = surface.getPixel((int)x(col) + dx, (int)y(row) + dy);
				green += Color.green(pixel) - Color.red(pixel);
			}
		}
		return green > 0;
	}

	/** The cells that show a ball, as row*9+column. */
	ArrayList<Integer> balls() {
		ArrayList<Integer> cells = new ArrayList<Integer>();
		for (int cell = 0; cell < 81; cell++) if (ball(cell/9, cell%9)) cells.add(cell);
		return cells;
	}

	/** The light overlay that covers the board while the game waits for a tap. */
	boolean overlay() {
		// The corner (2, 2) lies outside the cross, so it turns light only when the overlay covers
		// the board.
		return Color.green(surface.getPixel(2, 2)) > 200;
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
		settle();
	}

	String text(int id) {
		return ((TextView)view(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.dranozo.brainvita.pref", Context.MODE_PRIVATE);
	}

	/** Takes the last capture from a saved near-end position, with the given time on the clock. */
	static Game win(long time) throws Exception {
		// Two balls at (4, 2) and (4, 3) with the centre empty: jumping the first over the second
		// into (4, 4) leaves one ball. A loaded game starts paused under the overlay, hence the
		// check and the tap before the move.
		Game game = position(time, cell(4, 2), cell(4, 3));
		assertTrue(game.overlay());
		game.tap();
		game.move(4, 2, 4, 4);
		return game;
	}

	/** Makes a move after which a lone ball stands on the band's last seat (id2 27): no jump is left. */
	static Game lose() throws Exception {
		// (0, 3) jumps (1, 3) into (2, 3), and the ball at (5, 8) cannot reach it.
		Game game = position(0, cell(0, 3), cell(1, 3), cell(5, 8));
		game.tap();
		game.move(0, 3, 2, 3);
		return game;
	}

	/**
	 * Saves a game through the app's own path (onPause writes it, the next start loads it) with
	 * balls on just the given cells and the given time, then starts the app again on it.
	 */
	@SuppressWarnings("unchecked")
	static Game position(long time, int... cells) throws Exception {
		Game game = new Game(null);
		// The tap starts play, so onPause writes a real game file whose status and Seat and Ball
		// objects can be edited below.
		game.tap();
		game.controller.pause();
		Context context = game.activity;
		ObjectInputStream in = new ObjectInputStream(context.openFileInput("brainvita.data"));
		// The first long is the clock time; it is dropped here and written back as the given time.
		in.readLong();
		int status = in.readInt();
		ArrayList<Seat> seats = (ArrayList<Seat>)in.readObject();
		ArrayList<Ball> bucket = (ArrayList<Ball>)in.readObject();
		in.close();
		// Every ball goes back to the bucket first, so the board starts empty and only the wanted
		// cells get one.
		for (Seat seat : seats) {
			if (seat.ball != null) {
				seat.ball.seat = null;
				bucket.add(seat.ball);
				seat.ball = null;
			}
			// A nonzero id1 maps onto columns 3 to 5 of each row, and otherwise id2 maps onto the
			// band from cell 27, that is row 3, column 0. For example id1 14 gives 13/3*9 + 3 +
			// 13%3 = 40, the centre, and id2 27 gives 53, which is (5, 8).
			int cell = (seat.id1 != 0) ? (seat.id1-1)/3*9 + 3 + (seat.id1-1)%3 : 27 + seat.id2 - 1;
			for (int wanted : cells) {
				if (wanted == cell) {
					// The seat and the ball are linked both ways, as they were when the file was
					// read.
					seat.ball = bucket.remove(0);
					seat.ball.seat = seat;
				}
			}
		}
		// The file is written in the same order it was read: time, status, seats, bucket.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("brainvita.data", Context.MODE_PRIVATE));
		out.writeLong(time);
		out.writeInt(status);
		out.writeObject(seats);
		out.writeObject(bucket);
		out.close();
		// The first activity ends before the second starts, and the new Game(null) then loads the
		// edited file.
		game.controller.stop().destroy();
		return new Game(null);
	}
}
