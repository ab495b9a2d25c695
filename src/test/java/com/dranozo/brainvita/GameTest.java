/*
 * Exercises the game end to end through Game: the starting board and its info, the clock, legal
 * and refused jumps, the win and lost cards, restart, saving on leave and restoring from a Bundle,
 * banner fallback and an interstitial. Each test builds its own activity, and positions are
 * checked by comparing the ball cells read from pixels with lists built from newBoard. answer and
 * message are also used by SocialTest: answer presses a button on the latest alert dialog and
 * settles, and message reads that dialog's text.
 */
package com.dranozo.brainvita;

import static com.dranozo.brainvita.Game.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

/**
 * ShadowGameSurface gives the SurfaceView a Bitmap-backed canvas, and native graphics mode makes
 * that Bitmap hold real pixels for ball() and overlay() to read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	/**
	 * The first and last column of the cross in each row: the arms span columns 3 to 5, and the
	 * band rows 3 to 5 span 0 to 8. That makes 9 + 27 + 9 = 45 cells.
	 */
	static final int[][] CROSS_ROWS = {{3, 5}, {3, 5}, {3, 5}, {0, 8}, {0, 8}, {0, 8}, {3, 5}, {3, 5}, {3, 5}};

	/**
	 * All 45 cross cells except the centre, 44 in all, in ascending order as balls() returns them.
	 */
	static ArrayList<Integer> newBoard() {
		ArrayList<Integer> cells = new ArrayList<Integer>();
		for (int row = 0; row < 9; row++) {
			for (int col = CROSS_ROWS[row][0]; col <= CROSS_ROWS[row][1]; col++) {
				if (row != 4 || col != 4) cells.add(cell(row, col));
			}
		}
		return cells;
	}

	static void assertNewBoard(Game game) {
		// redraw is called first so the board is drawn afresh after a reset, before its pixels are
		// read.
		game.redraw();
		assertEquals(newBoard(), game.balls());
		assertTrue(game.overlay());
		assertEquals("00:00", game.text(R.id.TimerView));
		assertEquals(View.GONE, game.view(R.id.ScoreCard).getVisibility());
		assertEquals(View.GONE, game.view(R.id.Lost).getVisibility());
	}

	/**
	 * The settle lets whatever the click queued run before the test looks at the result.
	 */
	static AlertDialog answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Game.settle();
		return dialog;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startShowsTheCrossBoardWaitingForATap() {
		Game game = new Game(null);

		assertNewBoard(game);
		boolean infoDrawn = false;
		for (int x = 0; x < game.surface.getWidth(); x++) {
			// Any pixel in the middle row with red below 100 counts as the info being drawn over
			// the board.
			infoDrawn |= Color.red(game.surface.getPixel(x, (int)Game.y(4))) < 100;
		}
		assertTrue(infoDrawn);
		assertEquals(View.VISIBLE, game.view(R.id.StartButton).getVisibility());
		assertEquals(View.VISIBLE, game.view(R.id.SocialButton).getVisibility());

		game.tap();
		Bundle state = new Bundle();
		game.controller.saveInstanceState(state);
		// The saved state holds all 45 seats, whether or not they hold a ball.
		assertEquals(45, state.getParcelableArrayList("seats").size());
	}

	@Test
	public void firstTapStartsTheClockWhichStopsWhilePaused() throws Exception {
		Game game = new Game(null);
		game.tap();
		assertFalse(game.overlay());
		assertEquals(newBoard(), game.balls());

		// The clock runs on real time, so after 2.2 s it should show 1 to 3 seconds.
		Thread.sleep(2200);
		Game.settle();
		assertTrue(game.text(R.id.TimerView), game.text(R.id.TimerView).matches("00:0[1-3]"));

		// Losing focus pauses the game: the overlay returns, and the clock text stays the same
		// across a further 1.2 s.
		game.controller.windowFocusChanged(false);
		assertTrue(game.overlay());
		Game.settle();
		String time = game.text(R.id.TimerView);
		Thread.sleep(1200);
		Game.settle();
		assertEquals(time, game.text(R.id.TimerView));
	}

	@Test
	public void aJumpTakesTheBallOffAndOtherDropsPutItBack() {
		Game game = new Game(null);
		game.tap();
		// (4, 6) jumps (4, 5) into the empty centre, which leaves 44 - 1 = 43 balls.
		game.move(4, 6, 4, 4);
		ArrayList<Integer> board = newBoard();
		board.remove(Integer.valueOf(cell(4, 5)));
		board.remove(Integer.valueOf(cell(4, 6)));
		board.add(Integer.valueOf(cell(4, 4)));
		Collections.sort(board);
		assertEquals(43, game.balls().size());
		assertEquals(board, game.balls());

		game.move(3, 4, 4, 5);		// an empty seat, but no jump
		assertEquals(board, game.balls());
		game.move(3, 4, 3, 5);		// a full seat
		assertEquals(board, game.balls());
		game.move(3, 4, 0, 0);		// off the board
		assertEquals(board, game.balls());
		game.move(5, 4, 4, 5);		// id1 two apart, but across a row's end
		assertEquals(board, game.balls());
		game.move(0, 4, 4, 6);		// id1 two apart, but to an arm seat
		assertEquals(board, game.balls());
	}

	@Test
	public void theLastCaptureShowsTheScoreCard() throws Exception {
		// 125000 ms is 2 minutes and 5 seconds; the clock can tick once during the last move,
		// hence 5 or 6.
		Game game = Game.win(125000);

		assertEquals(View.VISIBLE, game.view(R.id.ScoreCard).getVisibility());
		assertTrue(game.text(R.id.ScoreView), game.text(R.id.ScoreView).matches("2 minute and [56] second"));

		// With the score card up, the start button deals a new board without asking.
		game.click(R.id.StartButton);
		assertNewBoard(game);
	}

	@Test
	public void aMoveThatLeavesNoJumpShowsTheLostCard() {
		// Thirteen moves from the full board, after which no jump is left; the Lost card must stay
		// hidden before each one.
		int[][] moves = {{6, 4, 4, 4}, {5, 2, 5, 4}, {3, 3, 5, 3}, {4, 4, 6, 4}, {7, 4, 5, 4}, {4, 1, 4, 3},
			{5, 4, 5, 2}, {3, 5, 3, 3}, {5, 5, 3, 5}, {5, 1, 5, 3}, {4, 7, 4, 5}, {1, 4, 3, 4}, {5, 7, 5, 5}};
		Game game = new Game(null);
		game.tap();
		for (int[] move : moves) {
			assertEquals(View.GONE, game.view(R.id.Lost).getVisibility());
			game.move(move[0], move[1], move[2], move[3]);
		}
		assertEquals(View.VISIBLE, game.view(R.id.Lost).getVisibility());

		game.click(R.id.LostNext);
		assertNewBoard(game);
	}

	@Test
	public void theBandsNinthColumnCountsInTheLostRule() throws Exception {
		// after the move, the only jump left starts on the band's ninth column
		Game game = Game.position(0, cell(0, 3), cell(1, 3), cell(4, 8), cell(4, 7));
		game.tap();
		game.move(0, 3, 2, 3);
		assertEquals(View.GONE, game.view(R.id.Lost).getVisibility());
		// (4, 8) jumps (4, 7) into (4, 6), which leaves only (2, 3) and (4, 6), and neither can
		// jump.
		game.move(4, 8, 4, 6);
		assertEquals(View.VISIBLE, game.view(R.id.Lost).getVisibility());

		game = Game.lose();
		assertEquals(View.VISIBLE, game.view(R.id.Lost).getVisibility());

		game.click(R.id.StartButton);
		assertNewBoard(game);
	}

	@Test
	public void restartAsksWhilePlayingAndDoesNothingBeforeTheFirstTap() {
		Game game = new Game(null);
		// Before the first tap, restart neither asks nor changes anything.
		game.click(R.id.StartButton);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		game.tap();
		game.move(4, 6, 4, 4);
		game.click(R.id.StartButton);
		// Cancelling keeps the position, and the game is left paused under the overlay.
		assertEquals("Do you want to restart the puzzle?", message(answer(DialogInterface.BUTTON_NEGATIVE)));
		game.redraw();
		assertEquals(43, game.balls().size());
		assertTrue(game.overlay());

		game.click(R.id.StartButton);
		// Confirming deals a new board.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNewBoard(game);
	}

	@Test
	public void leavingSavesTheGameAndTheNextStartLoadsItPaused() throws Exception {
		Game game = new Game(null);
		game.tap();
		game.move(4, 6, 4, 4);
		// The 1.2 s wait makes the saved clock show one or two seconds.
		Thread.sleep(1200);
		ArrayList<Integer> board = game.balls();
		// Pausing writes the game file and stops the clock, so the time shown now is what the next
		// start must show.
		game.controller.pause();
		Game.settle();
		String time = game.text(R.id.TimerView);
		assertTrue(time, time.matches("00:0[12]"));
		game.controller.stop().destroy();

		Game again = new Game(null);
		assertEquals(board, again.balls());
		assertEquals(time, again.text(R.id.TimerView));
		assertTrue(again.overlay());
		// The file is removed once loaded, so a later start begins a fresh game.
		assertFalse(again.activity.getFileStreamPath("brainvita.data").exists());
	}

	@Test
	public void aGameRestoredFromAParcelledStateTakesMovesAndRestarts() {
		Game game = new Game(null);
		game.tap();
		game.move(4, 6, 4, 4);
		ArrayList<Integer> board = game.balls();
		Bundle state = new Bundle();
		game.controller.saveInstanceState(state);
		// Passing the Bundle through a Parcel and reading it back with the app's class loader
		// makes the seat list really unparcel, instead of handing over the same objects.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(Seat.class.getClassLoader());

		Game again = new Game(restored);
		assertEquals(board, again.balls());
		assertTrue(again.overlay());
		again.tap();
		// (4, 3) jumps (4, 4) into (4, 5), which the first jump emptied, leaving 42 balls.
		again.move(4, 3, 4, 5);
		assertEquals(42, again.balls().size());
		// A drop off the board after restoring still changes nothing.
		again.move(3, 4, 0, 0);
		assertEquals(42, again.balls().size());

		again.click(R.id.StartButton);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNewBoard(again);
	}

	@Test
	public void bannersSwitchNetworksOnAFailedAdAndTargetTheStoredProfile() throws Exception {
		// The profile is stored before the start, which passes it to AdManager; AdManager keeps
		// it, so the gender and birthday can be read back.
		Game.prefs().edit().putString("sex", "female").putString("birthday", "03/15/1990").commit();
		Game game = new Game(null);
		AdView admob = (AdView)game.view(R.id.ad);
		BannerView greystripe = (BannerView)game.view(R.id.gsAd);
		assertEquals(View.VISIBLE, admob.getVisibility());
		assertEquals(View.GONE, greystripe.getVisibility());
		assertEquals(AdManager.Gender.FEMALE, AdManager.getGender());
		Calendar birthday = AdManager.getBirthday();
		assertEquals(1990, birthday.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, birthday.get(Calendar.MONTH));
		assertEquals(15, birthday.get(Calendar.DAY_OF_MONTH));

		// A failure on one network hides its banner and shows the other network's banner; a
		// failure on that one switches back.
		admob.getAdListener().onFailedToReceiveAd(admob);
		assertEquals(View.GONE, admob.getVisibility());
		assertEquals(View.VISIBLE, greystripe.getVisibility());

		greystripe.getListeners().get(0).onFailedToReceiveAd(greystripe);
		assertEquals(View.VISIBLE, admob.getVisibility());
		assertEquals(View.GONE, greystripe.getVisibility());

		// the Greystripe refresh timer ends with the activity
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		// This switches to Greystripe again so its refresh timer runs. Any Timer- thread started
		// since the snapshot must end within 2 s of destroy.
		admob.getAdListener().onFailedToReceiveAd(admob);
		game.controller.pause().stop().destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-") && !threads.contains(thread)) {
				thread.join(2000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void anInterstitialMakesTheNewBoardWaitForTheReturn() throws Exception {
		Game game = Game.lose();
		// The next displayAd reports an interstitial, so LostNext leaves the board empty until the
		// activity resumes.
		GSSDK.getSharedInstance().setAdReady(true);
		game.click(R.id.LostNext);
		assertTrue(game.balls().isEmpty());

		game.controller.pause().resume();
		assertNewBoard(game);
	}
}
