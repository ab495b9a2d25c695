/*
 * Runs a peg-solitaire game on a cross of 45 seats drawn onto a SurfaceView, and shares finished
 * scores through a social login. Seats and balls live in three lists: seats, board (balls on
 * seats) and bucket (spare or removed balls). onCreate restores these lists from the saved Bundle
 * or from the brainvita.data file written in onPause, or else builds them fresh with initOnce and
 * initGame. Touches drag a ball, and dropAt hands it to moveBall, which applies the jump, checks
 * for a win or a dead end and redraws. A java.util.Timer adds elapsed milliseconds only while the
 * status is PLAYING. Network work runs on AsyncHandler's background thread and reports back
 * through UiHandler on the main thread, which owns the dialogs and the clock text.
 */
package com.dranozo.brainvita;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;
import com.dranozo.ad.BannerManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own surface callback and click listener, so layout follows surface changes and all
 * four buttons share one onClick.
 */
public class BrainvitaActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

	static final private String TAG = "BrainvitaActivity";
	public static final int FB_LOGIN = 5;
	static private String API_KEY = "YOUR_FACEBOOK_API_KEY";

	/**
	 * Balls not on the board. All 44 start here after initOnce, and initGame takes them out.
	 * moveBall puts each jumped ball back, so during play the size counts removed balls.
	 */
	private ArrayList<Ball> bucket = new ArrayList<Ball>();
	/**
	 * All 45 seats in a fixed order: the 27 block seats by id1, then the left arm, then the right
	 * arm. doLayout places them by this index.
	 */
	private ArrayList<Seat> seats = new ArrayList<Seat>();
	/**
	 * Balls currently on a seat. It is rebuilt from seats whenever state is restored, and it is
	 * the list that drawCanvas draws and canPlay scans.
	 */
	private ArrayList<Ball> board = new ArrayList<Ball>();
	
	private SurfaceHolder holder;
	
	/**
	 * Gap in pixels between neighbouring seats, used by doLayout both in the seat size and in the
	 * offsets.
	 */
	static final private int SPACING = 2;
	
	/**
	 * READY and PAUSED show the overlay and wait for a touch; PLAYING runs the clock and takes
	 * drags; DONE and LOST show a result card; INIT means a fresh board is due at the next
	 * onResume.
	 */
	static final private int INIT = 0;
	static final private int READY = 1;
	static final private int PLAYING = 2;
	static final private int DONE = 3;
	static final private int PAUSED = 4;
	static final private int LOST = 5;

	/**
	 * Play time in milliseconds, advanced by the timer task and read for the clock text and the
	 * score.
	 */
	private long timeElapsed = 0;
	private int status = INIT;

	/**
	 * Ball being dragged, or null. It is drawn at its own x,y while its seat keeps the home
	 * position it snaps back to.
	 */
	private Ball selectedBall;
	private UiHandler uiHandler = null;
	private AsyncHandler asyncHandler = null;
	private Timer timer = null;
	
	private SurfaceView surface;
	private View infoView = null;
	private TextView timerView = null;
	private View scoreCard = null;
	private View lostCard = null;
	private ProgressDialog progressDialog = null;

	private String fb_userid = null;
	private String fb_session = null;
	private String fb_secret = null;
	
	private boolean restarted = false;

	private AdView admobAd = null;
	private BannerView gsAd = null;
	private BannerManager bannerManager = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);
        
        surface = (SurfaceView)findViewById(R.id.GameCanvas);
        // The return value of onSurfaceTouch tells Android whether the touch was consumed.
        surface.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onSurfaceTouch(event);
			}
		});
        
        holder = surface.getHolder();
        // Layout and the first draw wait for the surface callbacks, because the surface has no
        // size before then.
        holder.addCallback(this);
        
        ImageButton startButton = (ImageButton)findViewById(R.id.StartButton);
        startButton.setOnClickListener(this);
        
        ImageButton socialButton = (ImageButton)findViewById(R.id.SocialButton);
        socialButton.setOnClickListener(this);

        timerView = (TextView)findViewById(R.id.TimerView);
        
        // The info panel is inflated without a parent and never added to the layout; doLayout
        // measures and places it by hand and drawCanvas paints it onto the surface.
        infoView = this.getLayoutInflater().inflate(R.layout.infoview, null);
        
        scoreCard = findViewById(R.id.ScoreCard);
        lostCard = findViewById(R.id.Lost);
        
        Button nextButton = (Button)findViewById(R.id.LostNext);
        nextButton.setOnClickListener(this);
        
        nextButton = (Button)findViewById(R.id.ScoreNext);
        nextButton.setOnClickListener(this);
        
		// A stored login is restored, so a score can be shared without logging in again.
		SharedPreferences pref = getSharedPreferences("com.dranozo.brainvita.pref", MODE_PRIVATE);
		fb_userid = pref.getString("fb_userid", null);
		fb_session = pref.getString("fb_session", null);
		fb_secret = pref.getString("fb_secret", null);
        
		bannerManager = new BannerManager(this);
		
        // uiHandler, built here on the main thread, must exist before load or initGame below,
        // because both post UPDATE_TIME.
        HandlerThread thread = new HandlerThread("async-process");
        thread.start();
    	asyncHandler = new AsyncHandler(thread.getLooper());
    	uiHandler = new UiHandler();
    	// Queued before anything else, so it runs first on the background thread.
    	asyncHandler.sendEmptyMessage(AsyncHandler.PING);
        
        // the game state is only saved while playing, paused or done
        if (savedInstanceState != null && savedInstanceState.containsKey("seats")) {
            timeElapsed = savedInstanceState.getLong("timeElapsed");
            status = savedInstanceState.getInt("status");
            // The bundle copies replace the lists, so initOnce is skipped; board is then rebuilt
            // from the seats that hold a ball.
            seats = savedInstanceState.getParcelableArrayList("seats");
            bucket = savedInstanceState.getParcelableArrayList("bucket");
            
            for (Seat seat : seats) if (seat.ball != null) board.add(seat.ball);
            
            // A running game comes back paused, so the clock stays stopped until the next touch.
            if (status == PLAYING)
            	status = PAUSED;
        } else {
        	// Without a bundle, the file left by onPause is tried; only when that fails is a new
        	// set of 45 seats and 44 balls built.
        	if (! load()) {
		        initOnce();
		        initGame();
        	}
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// The busy dialog is dropped rather than saved. A later DISMISS_BUSY_SCREEN from the
    	// background thread then finds progressDialog null and does nothing.
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    	super.onSaveInstanceState(outState);

        // Only states with a board worth keeping are stored. For READY, LOST or INIT the missing
        // seats key makes onCreate fall back to the file or a new game.
        if (status == PLAYING || status == PAUSED || status == DONE) {
	        outState.putLong("timeElapsed", timeElapsed);
	        outState.putInt("status", status);
	        outState.putParcelableArrayList("seats", seats);
	        outState.putParcelableArrayList("bucket", bucket);
        }
    }

    @Override
    protected void onPause() {
    	super.onPause();

        // Pausing first means save sees PAUSED, and the restored game waits for a touch.
        if (status == PLAYING)
        	setStatus(PAUSED);
    	
    	// A new timer is made in every onResume, so this one is cancelled to stop counting while
    	// hidden.
    	timer.cancel();
    	timer = null;
    	
    	// A dragged ball is snapped back, so the saved ball positions are seat positions.
    	cancelDragging();
    	
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    	
    	// Runs after the state changes above; save writes only while PLAYING or PAUSED, so a
    	// finished game leaves no file.
    	save();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	bannerManager.destroy();
    	// quitSafely ends the background thread after the messages already due have been handled.
    	asyncHandler.getLooper().quitSafely();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The file matters only if the process dies while paused. Once the activity is back it is
    	// removed, so a later onCreate without a bundle cannot load an older game.
    	deleteFile("brainvita.data");

    	// INIT is left by the ad path instead of a new board, so the board is built here on
    	// return.
    	if (status == INIT) initGame();

		timer = new Timer();
		// Ticks every 1000 ms after a 10 ms delay. Each tick adds the real time since the previous
		// tick, and the first tick only records a start time. Example: ticks at 1000 and 2030 ms
		// while PLAYING add 1030 ms.
		timer.schedule(new TimerTask() {
			
			private long lastTick = -1;

			@Override
			public void run() {
				long ts = System.currentTimeMillis();
				
				if (lastTick == -1) lastTick = ts;
				else {
					// Time outside PLAYING is skipped, but lastTick still advances, so a pause is
					// not counted when play resumes.
					if (status == PLAYING) {
						timeElapsed = timeElapsed + (ts - lastTick);
						
				    	uiHandler.sendEmptyMessage(UiHandler.UPDATE_TIME);
					}
				}
				
				lastTick = ts;
			}
		}, 10, 1000);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	// Losing focus to a dialog or another window stops the drag and pauses, and the redraw
    	// shows the overlay.
    	if (! hasFocus) {
	    	cancelDragging();
	    	
	        if (status == PLAYING)
	        	setStatus(PAUSED);

	        drawCanvas();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == FB_LOGIN) {
    		if (resultCode == RESULT_OK) {
    			// A missing status extra counts as an error.
    			int stat = data.getIntExtra("status", LoginActivity.STATUS_ERROR);
    			
    			if (stat == LoginActivity.STATUS_LOGIN_SUCCESS) {
    				// The fields take the session for any successful login, but it is persisted
    				// and the profile fetched only when expires is 0 or less.
    				fb_userid = data.getStringExtra("uid");
    				fb_session = data.getStringExtra("session_key");
    				fb_secret = data.getStringExtra("secret");
    				long expires = data.getLongExtra("expires", 0);
    				
    				if (expires <= 0) {
        				SharedPreferences pref = getSharedPreferences("com.dranozo.brainvita.pref", MODE_PRIVATE);
        				SharedPreferences.Editor editor = pref.edit();
        				editor.putString("fb_userid", fb_userid);
        				editor.putString("fb_session", fb_session);
        				editor.putString("fb_secret", fb_secret);
        				editor.commit();
        				
        				// Profile loading makes a network call, so it runs on the background
        				// thread.
        				asyncHandler.sendEmptyMessage(AsyncHandler.LOAD_FB_USER_INFO);
    				}
    			} else if (stat == LoginActivity.STATUS_LOGIN_FAILED) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
    				builder.setMessage("Facebook login failed.");
    				builder.show();
    			} else if (stat == LoginActivity.STATUS_ERROR) {
    				String info = data.getStringExtra("status_info");
    				if (info == null) info = "Unknown";
    				
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
    				builder.setMessage("Facebook login failed.\nReason : "+info);
    				builder.show();
    			}
    		}
    	} else super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Setter for the game state; onCreate and load assign status directly when restoring.
     */
    private void setStatus(int stat) {
    	status = stat;
    }
    
    /**
     * Writes the time, the status and both lists with Java serialization, in the same order load
     * reads them. Any failure is swallowed; an unreadable file then makes load return false and a
     * new game start.
     */
    private void save() {
        if (status == PLAYING || status == PAUSED) {
        	FileOutputStream fos = null;
        	ObjectOutputStream oos = null;
	    	try {
				fos = openFileOutput("brainvita.data", MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				
				oos.writeLong(timeElapsed);
				oos.writeInt(status);
				oos.writeObject(seats);
				oos.writeObject(bucket);
				
				oos.flush();
				fos.flush();
	    	} catch (FileNotFoundException e) {
	    	} catch (IOException e) {
			} finally {
				try {
					if (oos != null) oos.close();
					if (fos != null) fos.close();
				} catch (IOException e) {
				}
			}
        }
    }
    
    /**
     * Reads the four values in the order save wrote them and turns a PLAYING game into PAUSED.
     * Returns false for a missing or unreadable file, and onCreate then builds a new game.
     */
    private boolean load() {
    	FileInputStream fis = null;
    	ObjectInputStream ois = null;
    	try {
			fis = openFileInput("brainvita.data");
			ois = new ObjectInputStream(fis);
			
			timeElapsed = ois.readLong();
			status = ois.readInt();
			seats = (ArrayList<Seat>)ois.readObject();
			bucket = (ArrayList<Ball>)ois.readObject();
			
			// board is not stored, so it is rebuilt from the seats that hold a ball.
			for (Seat seat : seats) if (seat.ball != null) board.add(seat.ball);
			
	        if (status == PLAYING)
	        	status = PAUSED;
	        
	        // Shows the restored time at once instead of waiting for a tick; uiHandler must
	        // already exist, as it does in onCreate.
	        uiHandler.sendEmptyMessage(UiHandler.UPDATE_TIME);

	        return true;
    	} catch (FileNotFoundException e) {
    	} catch (StreamCorruptedException e) {
    	} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			try {
				if (ois != null) ois.close();
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}
		
		return false;
    }
    
    /**
     * The first touch on a READY or PAUSED board only starts or resumes play and picks up no ball.
     * While PLAYING, a down on an occupied seat starts a drag and moves follow the finger. Lifting
     * over an empty seat tries the jump; lifting anywhere else sends the ball home.
     */
    public boolean onSurfaceTouch(MotionEvent event) {
    	int action = event.getAction();
    	
    	if ((status == READY || status == PAUSED) && action == MotionEvent.ACTION_DOWN) {
    		setStatus(PLAYING);
    		
    		drawCanvas();
    		
    		return true;
    	} else if (status == PLAYING) {
	    	float x = event.getX();
	    	float y = event.getY();
	    		    	
	    	if (action == MotionEvent.ACTION_DOWN) {
	    		for (Seat seat : seats) {
		    		// A hit is the square of side twice the radius around the seat centre, not the
		    		// circle.
		    		if (x >= seat.x-Seat.radius && x <= seat.x+Seat.radius &&
		    				y >= seat.y-Seat.radius && y <= seat.y+Seat.radius) {
		    			
		    			if (seat.ball != null && startDragging(seat.ball))
		    				drawCanvas();
		    			
		    			// A down on an empty seat is still consumed, but selects nothing.
		    			return true;
		    		}
	    		}
	    	} else if (action == MotionEvent.ACTION_MOVE) {
	    		if (dragTo(x, y)) drawCanvas();
	    		
	    		return true;
	    	} else if (action == MotionEvent.ACTION_UP) {
	    		for (Seat seat : seats) {
		    		if (x >= seat.x-Seat.radius && x <= seat.x+Seat.radius &&
		    				y >= seat.y-Seat.radius && y <= seat.y+Seat.radius) {
		    			
		    			// Only an empty seat can receive the ball; dropAt leaves the legality
		    			// check to moveBall.
		    			if (seat.ball == null) {
		    				if (dropAt(seat)) drawCanvas();
		    			} else if (cancelDragging()) {
		    				drawCanvas();
		    			}
		    			
		    			return true;
		    		}
	    		}
	    		
	    		// Released off every seat, the ball goes back home.
	    		if (cancelDragging()) drawCanvas();

	    		return true;
	    	} else if (action == MotionEvent.ACTION_CANCEL) {
	    		if (cancelDragging()) {
	    			drawCanvas();
	    		}
	    	} else if (action == MotionEvent.ACTION_OUTSIDE) {
	    		if (cancelDragging()) {
	    			drawCanvas();
	    		}
	    		
	    		return true;
	    	}
    	}
    	
    	return false;
    }
    
    /**
     * Always succeeds; the ball keeps its position until the first move.
     */
    private boolean startDragging(Ball ball) {
		selectedBall = ball;
		
		return true;
    }

    /**
     * Moves only the ball's drawing position. Its seat stays the same until a drop succeeds, and
     * false means nothing is being dragged, so no redraw is needed.
     */
    private boolean dragTo(float x, float y) {
    	if (selectedBall == null) return false;
    	
    	selectedBall.x = x;
    	selectedBall.y = y;
    	
    	return true;
    }
    
    /**
     * Returns true only if a ball was being dragged, which callers use to decide whether to
     * redraw.
     */
    private boolean cancelDragging() {
    	if (selectedBall == null) return false;
    	
    	selectedBall.x = selectedBall.seat.x;
    	selectedBall.y = selectedBall.seat.y;
    	
    	selectedBall = null;
    	
    	return true;
    }

    /**
     * Passes the target first and the ball's home seat second; when the jump is not legal,
     * moveBall snaps the ball back.
     */
    private boolean dropAt(Seat seat) {
    	if (selectedBall == null) return false;
    	
    	moveBall(seat, selectedBall.seat);
    	
    	return true;
    }
    
    /**
     * lockCanvas returns null while the surface is not ready, and then nothing is drawn. Seats are
     * drawn first, then every resting ball, then the dragged ball last so it stays on top.
     */
    private void drawCanvas() {
    	Canvas c = holder.lockCanvas();
    	if (c == null) return;

		RectF rect = new RectF();
		rect.left = 0;
		rect.top = 0;
		rect.right = c.getWidth();
		rect.bottom = c.getHeight();

		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#d2691e"));
		paint.setStyle(Paint.Style.FILL);

		c.drawRect(rect, paint);

		// In DONE, LOST and INIT only the background is painted; the result cards are separate
		// views switched by setVisibility.
		if (status != DONE && status != INIT && status != LOST) {

			for (Seat seat : seats)
				c.drawBitmap(Seat.bitmap, seat.x-Seat.radius, seat.y-Seat.radius, null);
			
			if (board.size() == 0) return;
			
			for (Ball ball : board) {
				if (ball != selectedBall)
					c.drawBitmap(Ball.bitmap, ball.x-Ball.radius, ball.y-Ball.radius, null);
			}
			
    		if (selectedBall != null)
    			c.drawBitmap(Ball.bitmap, selectedBall.x-Ball.radius, selectedBall.y-Ball.radius, null);
    		
			// READY and PAUSED get a mostly opaque white wash (alpha 200 of 255) with the info
			// panel on top.
			if (status == READY || status == PAUSED) {
				paint.setARGB(200, 255, 255, 255);
				c.drawRect(rect, paint);

				// A View draws from its own origin, so the canvas is clipped and moved to the
				// panel's rectangle; restore undoes both.
				c.save(Canvas.ALL_SAVE_FLAG);
				c.clipRect(infoView.getLeft(), infoView.getTop(), infoView.getRight(), infoView.getBottom());
				c.translate(infoView.getLeft(), infoView.getTop());
				
	    		infoView.draw(c);
	    		
	    		c.restore();
			}
		}

		holder.unlockCanvasAndPost(c);
    }
    
    /**
     * Linear search over all seats; returns null when no seat carries the id.
     */
    private Seat findSeatId1(int id1) {
    	for (Seat seat : seats) if (seat.id1 == id1) return seat;
    	
    	return null;
    }
    
    private Seat findSeatId2(int id2) {
    	for (Seat seat : seats) if (seat.id2 == id2) return seat;
    	
    	return null;
    }

    /**
     * A jump is recognised by the id difference: ±6 in id1 is two rows in the block (the jumped
     * seat is ±3), ±2 in id1 is two columns in a block row, and ±2 or ±18 in id2 is two columns or
     * two rows in the band. id1 cases are tested first, so a move inside the block's middle rows
     * is read through id1. A difference counts only when both seats have that id, and two columns
     * only within one row.
     */
    private void moveBall(Seat to, Seat from) {
    	// An id of 0 marks a seat outside that grid, so a pair with such a seat gets difference 0
    	// and no case for that grid matches. Example: left-arm id2 3 to id2 5 gives diff1 0 and
    	// diff2 2, both in band row 0, so the jumped seat is id2 4, the block seat with id1 10.
    	int diff1 = (to.id1 == 0 || from.id1 == 0) ? 0 : to.id1 - from.id1;
    	int diff2 = (to.id2 == 0 || from.id2 == 0) ? 0 : to.id2 - from.id2;
    	
    	Seat jumped = null;
    	if (diff1 == 6) {
    		jumped = findSeatId1(from.id1 + 3);
    	} else if (diff1 == -6) {
    		jumped = findSeatId1(from.id1 - 3);
    	} else if (diff1 == 2 && (from.id1-1)/3 == (to.id1-1)/3) {
    		jumped = findSeatId1(from.id1 + 1);
    	} else if (diff1 == -2 && (from.id1-1)/3 == (to.id1-1)/3) {
    		jumped = findSeatId1(from.id1 - 1);
    	} else if (diff2 == 2 && (from.id2-1)/9 == (to.id2-1)/9) {
    		jumped = findSeatId2(from.id2 + 1);
    	} else if (diff2 == -2 && (from.id2-1)/9 == (to.id2-1)/9) {
    		jumped = findSeatId2(from.id2 - 1);
    	} else if (diff2 == 18) {
    		jumped = findSeatId2(from.id2 + 9);
    	} else if (diff2 == -18) {
    		jumped = findSeatId2(from.id2 - 9);
    	}
    	
    	// With no recognised jump or no ball to jump over, the move is refused and the ball goes
    	// back.
    	if (jumped == null || jumped.ball == null) {
    		cancelDragging();
    		return;
    	}
    	
    	// The ball moves to the target seat and takes its exact centre.
    	to.ball = from.ball;
    	to.ball.seat = to;
    	to.ball.x = to.x;
    	to.ball.y = to.y;
    	to.ball.selected = false;
    	
    	from.ball = null;

    	// The jumped ball leaves the board for the bucket and is unlinked from its seat.
    	board.remove(jumped.ball);
    	bucket.add(jumped.ball);
    	jumped.ball.seat = null;
    	jumped.ball = null;

    	selectedBall = null;
    	
    	// 44 balls start on the board, so more than 42 in the bucket means one ball is left, which
    	// wins. Example: 125000 ms gives min 2 and sec 5.
    	if (bucket.size() > 42) {
    		setStatus(DONE);
    		long min = timeElapsed/60000;
    		long sec = (timeElapsed%60000)/1000;
    		String t = min+" minute and "+sec+" second";
    		TextView tv = (TextView)findViewById(R.id.ScoreView);
    		tv.setText(t);
    		
    		scoreCard.setVisibility(View.VISIBLE);
    	} else if (! canPlay()) {
    		setStatus(LOST);
    		
    		lostCard.setVisibility(View.VISIBLE);
    	}
    	
		drawCanvas();
    }
    
    /**
     * For each ball, tries the four block directions by id1 and the four band directions by id2,
     * and returns at the first one with a ball to jump and an empty landing seat. The guards keep
     * every target id within 1..27, and all of those ids exist, so each lookup finds a seat.
     */
    private boolean canPlay() {
    	for (Ball ball : board) {
    		Seat seat = ball.seat;
    		Seat to, jumped;
    		
    		// Jumping up two rows needs id1 above 6, that is the third block row or lower; jumping
    		// down needs id1 below 22.
    		if (seat.id1 != 0 && seat.id1 > 6) {
    			to = findSeatId1(seat.id1-6);
    			jumped = findSeatId1(seat.id1-3);
    			
    			if (to.ball == null && jumped.ball != null) return true; 
    		}
    		
    		if (seat.id1 != 0 && seat.id1 < 22) {
    			to = findSeatId1(seat.id1+6);
    			jumped = findSeatId1(seat.id1+3);
    			
    			if (to.ball == null && jumped.ball != null) return true; 
    		}
    		
    		// In the three-wide block only an edge column can jump sideways. id1%3 == 0 is the
    		// right column jumping left, and id1%3 == 1 the left column jumping right. Example:
    		// id1 12 lands on 10 over 11.
    		if (seat.id1 != 0 && seat.id1%3 == 0) {
    			to = findSeatId1(seat.id1-2);
    			jumped = findSeatId1(seat.id1-1);
    			
    			if (to.ball == null && jumped.ball != null) return true; 
    		}
    		
    		if (seat.id1 != 0 && seat.id1%3 == 1) {
    			to = findSeatId1(seat.id1+2);
    			jumped = findSeatId1(seat.id1+1);
    			
    			if (to.ball == null && jumped.ball != null) return true; 
    		}
    		
    		// Band rows are id2 1..9, 10..18 and 19..27, so only the bottom row can jump up and
    		// only the top row can jump down.
    		if (seat.id2 != 0 && seat.id2 > 18) {
    			to = findSeatId2(seat.id2-18);
    			jumped = findSeatId2(seat.id2-9);
    			
    			if (to.ball == null && jumped.ball != null) return true; 
    		}
    		
    		if (seat.id2 != 0 && seat.id2 < 10) {
    			to = findSeatId2(seat.id2+18);
    			jumped = findSeatId2(seat.id2+9);
    			
    			if (to.ball == null && jumped.ball != null) return true; 
    		}

    		// (id2-1)%9 is the 0-based column. A left jump needs column 2 or more and a right jump
    		// column 6 or less, which keeps both seats in one row.
    		if (seat.id2 != 0 && (seat.id2-1)%9 > 1) {
    			to = findSeatId2(seat.id2-2);
    			jumped = findSeatId2(seat.id2-1);
    			
    			if (to.ball == null && jumped.ball != null) return true; 
    		}
    		
    		if (seat.id2 != 0 && (seat.id2-1)%9 < 7) {
    			to = findSeatId2(seat.id2+2);
    			jumped = findSeatId2(seat.id2+1);
    			
    			if (to.ball == null && jumped.ball != null) return true; 
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Returns every ball to the bucket and clears the seats. It then fills every seat except the
     * centre (id1 14) from the front of the bucket, which takes 44 balls for 45 seats, the number
     * initOnce creates. Ends in READY with the clock at zero.
     */
    private void initGame() {
    	scoreCard.setVisibility(View.GONE);
    	lostCard.setVisibility(View.GONE);

    	selectedBall = null;

    	Iterator<Ball> it = board.iterator();
    	while (it.hasNext()) {
    		Ball ball = it.next();
    		ball.seat.ball = null;
    		ball.seat = null;
    		it.remove();
    		bucket.add(ball);
    	}
    	
    	for (Seat seat : seats) seat.ball = null;
    	    	
    	for (Seat seat : seats) {
    		if (seat.id1 == 14) {
    			seat.ball = null;
    		} else {
    			Ball ball = bucket.get(0);
    			bucket.remove(ball);
    			ball.seat = seat;
    			ball.x = seat.x;
    			ball.y = seat.y;
    			board.add(ball);
    			seat.ball = ball;
    		}
    	}
    	
    	resetTimer();
    	setStatus(READY);

    	// Posts the zeroed time, because the clock text changes only on the main thread.
    	uiHandler.sendEmptyMessage(UiHandler.UPDATE_TIME);
    }
    
    private void resetTimer() {
        timeElapsed = 0;
    }
    
    /**
     * Sizes seats from the shorter side of the surface so nine seats and their gaps fit. It then
     * places the block, the left arm and the right arm in the order of the seats list, moving any
     * ball with its seat. Example: a 480×800 surface gives base 480 and size (480-4-16)/9 = 51.
     */
    private void doLayout() {
    	Rect r = holder.getSurfaceFrame();
    	int width=r.right-r.left, height=r.bottom-r.top;

    	int base = (width < height) ? width : height;
    	
    	int size = (base-2*SPACING-16)/9;
    	
    	Seat.init(size);
		Ball.init(size);
		
		// Centres the three-column block horizontally and its nine rows vertically; x and y below
		// are seat centres, hence the added radius.
		float left = (width-(3.0f*Seat.width+2*SPACING+2*SPACING))/2+2;
		float top = (height-(9.0f*Seat.height+16+2*SPACING))/2+2;
		
		float x = left+Seat.radius;
		float y = top+Seat.radius;
		
		int id1 = 1;
		for (int i=1; i<10; i++) {
			for (int k=1; k<4; k++) {
				// id1 here is only a running index into seats, whose order initOnce fixed as
				// block, left arm, right arm.
				Seat seat = seats.get(id1-1);
				id1++;
	    		
				seat.x = x;
				seat.y = y;
				
				if (seat.ball != null) {
					seat.ball.x = x;
					seat.ball.y = y;
				}
				
				x = x+Seat.width+SPACING;
			}
			x = left+Seat.radius;
			y = y+Seat.height+SPACING;
		}
		
		// The left arm sits one block width plus a gap to the left. It is shifted down by three
		// seat widths plus gaps, which lines up with the block's fourth row when seats are square.
		left = left-(3*Seat.width+2*SPACING+SPACING);
		top = top+(3*Seat.width+2*SPACING+SPACING);
		
		x = left+Seat.radius;
		y = top+Seat.radius;

		for (int i=1; i<4; i++) {
			for (int k=1; k<4; k++) {
				Seat seat = seats.get(id1-1);
				id1++;
	    		
				seat.x = x;
				seat.y = y;
				
				if (seat.ball != null) {
					seat.ball.x = x;
					seat.ball.y = y;
				}
				
				x = x+Seat.width+SPACING;
			}
			x = left+Seat.radius;
			y = y+Seat.height+SPACING;
		}

		// The right arm reuses the left arm's top and starts one block width plus spacing right of
		// the block.
		left = (width-(3.0f*Seat.width+2*SPACING+2*SPACING))/2+2;
		left = left+(3*Seat.width+2*SPACING+SPACING);
		
		x = left+Seat.radius;
		y = top+Seat.radius;

		for (int i=1; i<4; i++) {
			for (int k=1; k<4; k++) {
				Seat seat = seats.get(id1-1);
				id1++;
	    		
				seat.x = x;
				seat.y = y;
				
				if (seat.ball != null) {
					seat.ball.x = x;
					seat.ball.y = y;
				}
				
				x = x+Seat.width+SPACING;
			}
			x = left+Seat.radius;
			y = y+Seat.height+SPACING;
		}
		
		// The panel is measured to fit the surface less 10 px and centred by hand, since no parent
		// lays it out.
		infoView.measure(View.MeasureSpec.makeMeasureSpec(width-10, View.MeasureSpec.AT_MOST),
							View.MeasureSpec.makeMeasureSpec(height-10, View.MeasureSpec.AT_MOST));
		int viewWidth = infoView.getMeasuredWidth();
	    int viewHeight = infoView.getMeasuredHeight();
	    int leftPadding = (width-viewWidth)/2;
	    int topPadding = (height-viewHeight)/2;
	    
	    infoView.layout(leftPadding, topPadding, leftPadding+viewWidth, topPadding+viewHeight);
    }
    
    /**
     * Creates the 27 block seats row by row with id1 1..27, then the two arms. A seat has an id2
     * when it lies in the nine-wide band; id2 is the band row times 9 plus a 1-based column, so
     * the block's band seats get 4..6, 13..15 and 22..24. Last, 44 balls go into the bucket.
     */
    private void initOnce() {
		int id1 = 1;
		int id2 = 0;
		
		for (int i=1; i<10; i++) {
			for (int k=1; k<4; k++) {
				Seat seat = new Seat();
				seat.id1 = id1;
				seat.id2 = id2;
				seats.add(seat);
				id1++;
				
				// After seat id1 9 the next seat starts the band at column 4 (id2 4). Each band
				// seat then takes the next id2, and after seat 18 id2 goes back to 0.
				if (id1>10 && id1<19) {
					id2++;
				} else if (id1 == 10) {
					id2 = 4;
				} else if (id1 == 19) {
					id2 = 0;
				}
			}
			
			// At the end of a band row, adding 6 skips the right arm's three columns and the left
			// arm's three in the next row, so 7 becomes 13.
			if (id1 > 10 && id1 < 19) {
				id2 = id2+6;
			}
		}

		// Left arm: columns 1..3 of each band row, so 1..3, 10..12 and 19..21; these seats keep
		// id1 0.
		id2 = 1;
		for (int i=1; i<4; i++) {
			for (int k=1; k<4; k++) {
				Seat seat = new Seat();
				seat.id2 = id2;
				seats.add(seat);
				id2++;
			}
			id2 = id2+6;
		}

		// Right arm: columns 7..9, so 7..9, 16..18 and 25..27.
		id2 = 7;
		for (int i=1; i<4; i++) {
			for (int k=1; k<4; k++) {
				Seat seat = new Seat();
				seat.id2 = id2;
				seats.add(seat);
				id2++;
			}
			id2 = id2+6;
		}

		// One ball fewer than the 45 seats, which leaves the centre empty at the start.
		for (int i=1; i<45; i++) {
			bucket.add(new Ball());
		}
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// A layout on every size change keeps seats and balls matched to the new surface.
    	doLayout();
    	
    	drawCanvas();
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		doLayout();
    	
    	drawCanvas();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * Built on the main thread's looper, so these messages are how background work reaches views
	 * and dialogs. Messages run in the order sent, which is why senders post SHOW_BUSY_SCREEN
	 * before UPDATE_BUSY_MESSAGE.
	 */
	class UiHandler extends Handler {
		
		static final int UPDATE_TIME = 1;
		static final int SHOW_BUSY_SCREEN = 2;
		static final int DISMISS_BUSY_SCREEN = 3;
		static final int UPDATE_BUSY_MESSAGE = 4;
		static final int INIT_GAME = 5;
		static final int CONFIRM_FB_LOGIN = 6;

		@Override
		public void handleMessage(Message msg) {
	    	if (msg.what == UPDATE_TIME) {
	    		long secElapsed = timeElapsed/1000;

	    		// Formats mm:ss with zero padding. Minutes do not wrap, so 125000 ms shows 02:05
	    		// and one hour shows 60:00.
	    		long min = timeElapsed/60000;
	    		long sec = secElapsed%60;
	    		
	    		String t = ((min<10) ? "0" : "")+min+":"+((sec<10) ? "0" : "")+sec;

	    		timerView.setText(t);
	    	} else if (msg.what == SHOW_BUSY_SCREEN) {
	    		progressDialog = new ProgressDialog(BrainvitaActivity.this);
	    		progressDialog.setIndeterminate(true);
	    		progressDialog.setCancelable(false);
	    		progressDialog.show();
	    	} else if (msg.what == DISMISS_BUSY_SCREEN) {
		    	if (progressDialog != null) {
		    		progressDialog.dismiss();
		    		progressDialog = null;
		    		
		    		Log.v(TAG, "busy screen dismissed");
		    	}
	    	} else if (msg.what == UPDATE_BUSY_MESSAGE) {
	    		// A message that arrives with no dialog open is dropped.
	    		if (progressDialog != null) progressDialog.setMessage((CharSequence)msg.obj);
	    	} else if (msg.what == INIT_GAME) {
	    		initGame();
	    		drawCanvas();
	    	} else if (msg.what == CONFIRM_FB_LOGIN) {
	    		confirmFBLogin();
	    	} else super.handleMessage(msg);
		}
	}
	
	/**
	 * Runs on the async-process thread, so its network calls do not block the UI; results and
	 * dialog changes go back through uiHandler.
	 */
	class AsyncHandler extends Handler {
		
		static final int PING = 1;
		static final int SUBMIT_SCORE = 2;
		static final int POST_TO_WALL = 3;
		static final int LOAD_FB_USER_INFO = 4;
		
		public AsyncHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PING) {
				ping();
			} else if (msg.what == SUBMIT_SCORE) {
				// The score goes to the game service first; a failure there is ignored and the
				// wall post still goes ahead.
				DranozoService service = new DranozoService(fb_userid, "1");
				try {
					service.submitScore(timeElapsed);
				} catch (IOException e) {
				}

				Message busy = uiHandler.obtainMessage();
				busy.what = UiHandler.UPDATE_BUSY_MESSAGE;
				busy.obj = "Posting to Facebook wall...";
				uiHandler.sendMessage(busy);

				long min = timeElapsed/60000;
				long sec = (timeElapsed%60000)/1000;
				String t = min+" minute and "+sec+" second";

				HashMap<String, String> actions = new HashMap<String, String>();
				actions.put("Play Brainvita", "http://apps.facebook.com/brainvitta/");
				
				FBClient fbclient = new FBClient(API_KEY, fb_userid, fb_session, fb_secret);
				Object out = fbclient.publishStream("I solved the Brainvita puzzle in "+t, actions, null);
				
				uiHandler.sendEmptyMessage(UiHandler.DISMISS_BUSY_SCREEN);

				// A session or permission error offers a new login; any other result, success or
				// not, moves on to the next game.
				if (!(out instanceof String)
						&& (out == FBClient.Error.PERMISSION_DENIED || out == FBClient.Error.SESSION_INVALID)) {
					uiHandler.sendEmptyMessage(UiHandler.CONFIRM_FB_LOGIN);
				} else {
					// The ad and the new game touch views, so they are posted to the main thread.
					// When an ad is shown, the status becomes INIT and onResume builds the board
					// afterwards.
					uiHandler.post(new Runnable() {
						public void run() {
					    	if (GSSDK.getSharedInstance().displayAd(BrainvitaActivity.this)) {
					    		setStatus(INIT);
					    		drawCanvas();
					    	} else {
					    		initGame();
					    		drawCanvas();
					    	}
						}
					});
				}
			} else if (msg.what == LOAD_FB_USER_INFO) {
				loadFBUserInfo();
			} else super.handleMessage(msg);
		}
		
	}
	
	/**
	 * Yes starts the login flow again; No only closes the dialog.
	 */
	private void confirmFBLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage("There is a problem with your facebook session or permissions.\nDo you want to relogin?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				fbLogin();
			}});
		builder.setNegativeButton("No", null);
		
		builder.show();
	}
	
	/**
	 * Runs on the background thread from LOAD_FB_USER_INFO. A map result stores sex, birthday and
	 * a profile_loaded flag. Network errors are ignored, and only permission or session errors
	 * lead to the relogin prompt.
	 */
	private void loadFBUserInfo() {
		uiHandler.sendEmptyMessage(UiHandler.SHOW_BUSY_SCREEN);

		Message busy = uiHandler.obtainMessage();
		busy.obj = "Loading facebook user info...";
		busy.what = UiHandler.UPDATE_BUSY_MESSAGE;
		uiHandler.sendMessage(busy);

		FBClient fbclient = new FBClient(API_KEY, fb_userid, fb_session, fb_secret);
		Object out = fbclient.getUserInfo(fb_userid, new String[] {"uid", "sex", "birthday_date"});
		
		uiHandler.sendEmptyMessage(UiHandler.DISMISS_BUSY_SCREEN);
		
		if (out instanceof HashMap) {
			HashMap<String, String> userInfo = (HashMap<String, String>)out;
			SharedPreferences pref = getSharedPreferences("com.dranozo.brainvita.pref", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("sex", userInfo.get("sex"));
			editor.putString("birthday", userInfo.get("birthday_date"));
			editor.putBoolean("profile_loaded", true);
			editor.commit();
		} else if (out instanceof FBClient.Error) {
			if (out != FBClient.Error.NETWORK_ERROR) {
				if (out == FBClient.Error.PERMISSION_DENIED || out == FBClient.Error.SESSION_INVALID) {
					uiHandler.sendEmptyMessage(UiHandler.CONFIRM_FB_LOGIN);
				}
			}
		}
	}

	/**
	 * Most paths end the same way: try to show an interstitial ad. If one is shown, status is set
	 * to INIT so onResume starts the new game; otherwise the new game starts at once.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.LostNext) {
	    	if (GSSDK.getSharedInstance().displayAd(BrainvitaActivity.this)) {
	    		setStatus(INIT);
	    		drawCanvas();
	    	} else {
	    		initGame();
	    		drawCanvas();
	    	}
		} else if (id == R.id.ScoreNext) {
			// Finishing with a stored login shares the score. The next game then starts once
			// posting ends, unless the session is refused.
			if (fb_userid != null && fb_session != null) {
				shareScore();
			} else {
		    	if (GSSDK.getSharedInstance().displayAd(BrainvitaActivity.this)) {
		    		setStatus(INIT);
		    		drawCanvas();
		    	} else {
		    		initGame();
		    		drawCanvas();
		    	}
			}
		} else if (id == R.id.StartButton) {
    		if (cancelDragging()) {
    			drawCanvas();
    		}
    		
    		if (status == READY || status == INIT) {
    			// nothing to restart before the game has begun
    		} else if (status == DONE) {
				if (fb_userid != null && fb_session != null) {
					shareScore();
				} else {
			    	if (GSSDK.getSharedInstance().displayAd(BrainvitaActivity.this)) {
			    		setStatus(INIT);
			    		drawCanvas();
			    	} else {
			    		initGame();
			    		drawCanvas();
			    	}
				}
    		} else if (status == PLAYING || status == PAUSED) {
    			// Pausing before asking keeps the clock stopped while the dialog is open;
    			// answering No leaves the game paused.
    			setStatus(PAUSED);

    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setMessage("Do you want to restart the puzzle?");
    			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	if (GSSDK.getSharedInstance().displayAd(BrainvitaActivity.this)) {
				    		setStatus(INIT);
				    		drawCanvas();
				    	} else {
				    		initGame();
				    		drawCanvas();
				    	}
					}    				
    			}); 
    			builder.setNegativeButton("No", null);
    			builder.show();
    		} else if (status == LOST){
		    	if (GSSDK.getSharedInstance().displayAd(BrainvitaActivity.this)) {
		    		setStatus(INIT);
		    		drawCanvas();
		    	} else {
		    		initGame();
		    		drawCanvas();
		    	}
    		}
		} else if (id == R.id.SocialButton) {
    		if (cancelDragging()) {
    			drawCanvas();
    		}
    		
    		if (status == PLAYING) setStatus(PAUSED);

    		// All three credentials are needed; if any is missing, the login screen opens.
    		if (fb_userid == null || fb_session == null || fb_secret == null) {
				fbLogin();
    		} else {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setMessage("Facebook session exists already. What do you want to do?");
    			builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearFBSession();
					}
    			});
    			builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {

    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					fbLogin();
    				}
    			});
    			builder.setNegativeButton("Cancel", null);
    			builder.show();
    		}
		}
	}
	
	/**
	 * The result comes back to onActivityResult under request code FB_LOGIN.
	 */
	private void fbLogin() {
		Intent intent = new Intent(BrainvitaActivity.this, LoginActivity.class);
		intent.putExtra("api_key", API_KEY);
		intent.putExtra("permissions", new String[] {"offline_access", "publish_stream"});
		intent.putExtra("fix", true);
		startActivityForResult(intent, FB_LOGIN);
	}
	
	/**
	 * Runs on the background thread and is skipped until a user id is known.
	 */
	private void ping() {
		if (fb_userid != null) {
			DranozoService service = new DranozoService(fb_userid, "1");
			service.ping();
		}
	}
	
	/**
	 * Does nothing unless all three credentials are set. Otherwise it opens the busy dialog
	 * through the main thread's queue and hands the upload to the background thread, where
	 * SUBMIT_SCORE dismisses the dialog.
	 */
	private void shareScore() {
		if (fb_userid != null && fb_session != null && fb_secret != null) {
			uiHandler.sendEmptyMessage(UiHandler.SHOW_BUSY_SCREEN);

			Message busy = uiHandler.obtainMessage();
			busy.what = UiHandler.UPDATE_BUSY_MESSAGE;
			busy.obj = "Submiting score to server...";
			uiHandler.sendMessage(busy);

			asyncHandler.sendEmptyMessage(AsyncHandler.SUBMIT_SCORE);
		}
	}
	
	private void clearFBSession() {
		fb_userid = null;
		fb_session = null;
		fb_secret = null;
		
		SharedPreferences pref = getSharedPreferences("com.dranozo.brainvita.pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// clear wipes the whole preference file, so the stored profile fields and profile_loaded
		// go too, not just the session.
		editor.clear();
		editor.commit();
	}
}
