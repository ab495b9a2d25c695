/*
 * Tests the social features against StandInServer, to which the JVM's HTTP proxy settings send the
 * app's plain-HTTP calls. Covered are the login flow through LoginActivity's WebView, the stored
 * session and profile, relogin prompts, score sharing on a win, and the start-up ping. Login is
 * played without a network: LoginActivity is started with the game's request intent, fed URLs
 * through its WebViewClient as the pages would send them, and its result intent is handed back to
 * the game's activity. Each test gets a fresh server that knows sessions 100 (both permissions)
 * and 200 (no publish_stream) and a profile for user 100 only.
 */
package com.dranozo.brainvita;

import static com.dranozo.brainvita.GameTest.answer;
import static com.dranozo.brainvita.GameTest.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.admob.android.ads.AdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialTest {

	/**
	 * These are the page URLs the login activity takes over; a query after SUCCESS_URL carries the
	 * session as JSON.
	 */
	static final String SUCCESS_URL = "http://www.connect-host.example/fbconnect/success/";
	static final String PERM_URL = "http://www.connect-host.example/fbconnect/perm/";
	static final String FAILURE_URL = "http://www.connect-host.example/fbconnect/failed/";
	static final String RELOGIN = "There is a problem with your facebook session or permissions.\nDo you want to relogin?";

	StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		// Uid 300 is never added, so a stored session for it is unknown to the server.
		server.addSession("100", "key100", "secret100", "offline_access", "publish_stream");
		server.addSession("200", "key200", "secret200", "offline_access");
		server.addUser("100", "male", "07/04/1985");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Writes the credentials in the key and secret form that addSession uses, as a past login
	 * would have left them.
	 */
	static void storeSession(String uid) {
		Game.prefs().edit().putString("fb_userid", uid).putString("fb_session", "key" + uid).putString("fb_secret", "secret" + uid).commit();
	}

	/** The request with which the game started the login activity for a result. */
	static Intent loginRequest(Game game) {
		ShadowActivity.IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
		assertEquals(BrainvitaActivity.FB_LOGIN, started.requestCode);
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	static WebView webView(Activity login) {
		// The login activity's content is its WebView, as the first child.
		return (WebView)((ViewGroup)login.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays a login page: the page goes to the given URL. */
	static void page(Activity login, String url) {
		WebView view = webView(login);
		// True means the activity handled the URL itself instead of letting the WebView load it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
	}

	/**
	 * session("100", 1234) gives SUCCESS_URL + "?session=" followed by the encoded
	 * {"uid":100,"session_key":"key100","secret":"secret100","expires":1234}.
	 */
	static String session(String uid, long expires) {
		return SUCCESS_URL + "?session=" + Uri.encode("{\"uid\":" + uid + ",\"session_key\":\"key" + uid
				+ "\",\"secret\":\"secret" + uid + "\",\"expires\":" + expires + "}");
	}

	/** Logs in through the login and permission pages, hands the result to the game and returns it. */
	static Intent login(Game game, Intent request, String uid) {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, request).setup();
		Activity login = controller.get();
		String url = shadowOf(webView(login)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://www.facebook.com/login.php?api_key=YOUR_FACEBOOK_API_KEY&"));
		assertTrue(url, url.endsWith("&req_perms=offline_access,publish_stream"));
		// The first success carries an expiry of 1234, after which the activity must open the
		// permission prompt, even after the pause and restart below.
		page(login, session(uid, 1234));
		controller.pause().stop().restart().resume();	// to the background and back
		assertTrue(shadowOf(webView(login)).getLastLoadedUrl().startsWith("https://www.facebook.com/connect/prompt_permissions.php?"));
		// Granting the permissions sends the activity back to the login page.
		page(login, PERM_URL + "?offline_access,publish_stream");
		assertTrue(shadowOf(webView(login)).getLastLoadedUrl().startsWith("https://www.facebook.com/login.php?"));
		// A session that never expires (0) finishes the login with RESULT_OK.
		page(login, session(uid, 0));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		// The result is delivered for the same request, then settled so that the game's follow-up
		// calls to the server finish.
		shadowOf(game.activity).receiveResult(request, Activity.RESULT_OK, result);
		Game.settle();
		return result;
	}

	@Test
	public void loginGoesThroughTheLoginAndPermissionPages() {
		Game game = new Game(null);
		game.click(R.id.SocialButton);
		Intent request = loginRequest(game);
		assertArrayEquals(new String[] {"offline_access", "publish_stream"}, request.getStringArrayExtra("permissions"));
		assertTrue(request.getBooleanExtra("fix", false));

		Intent result = login(game, request, "100");
		assertEquals(LoginActivity.STATUS_LOGIN_SUCCESS, result.getIntExtra("status", 0));
		assertEquals("100", result.getStringExtra("uid"));
		assertEquals("key100", result.getStringExtra("session_key"));
		assertEquals("secret100", result.getStringExtra("secret"));
	}

	@Test
	public void aFailedLoginOrPageErrorSaysSo() {
		Game game = new Game(null);
		game.click(R.id.SocialButton);
		Intent request = loginRequest(game);
		Activity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		// FAILURE_URL ends the login activity with a failure result.
		page(login, FAILURE_URL);
		shadowOf(game.activity).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals("Facebook login failed.", message(ShadowAlertDialog.getLatestAlertDialog()));

		login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the game's message adds the error's description
		// as the reason.
		shadowOf(webView(login)).getWebViewClient().onReceivedError(webView(login), -2, "Host not found", "https://www.facebook.com/login.php");
		shadowOf(game.activity).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals("Facebook login failed.\nReason : Host not found", message(ShadowAlertDialog.getLatestAlertDialog()));
		// Neither failure stores a user.
		assertNull(Game.prefs().getString("fb_userid", null));
	}

	@Test
	public void aLoginStoresTheCredentialsAndProfileThatTheBannersTarget() {
		Game game = new Game(null);
		game.click(R.id.SocialButton);
		// After the login the game fetches the user's profile from the server and stores it, and
		// its progress dialog must be closed by then.
		login(game, loginRequest(game), "100");

		assertEquals("100", Game.prefs().getString("fb_userid", null));
		assertEquals("key100", Game.prefs().getString("fb_session", null));
		assertEquals("secret100", Game.prefs().getString("fb_secret", null));
		assertEquals("male", Game.prefs().getString("sex", null));
		assertEquals("07/04/1985", Game.prefs().getString("birthday", null));
		assertTrue(Game.prefs().getBoolean("profile_loaded", false));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A new start passes the stored profile to the ad targeting.
		new Game(null);
		assertEquals(AdManager.Gender.MALE, AdManager.getGender());
		assertEquals(1985, AdManager.getBirthday().get(Calendar.YEAR));
	}

	@Test
	public void aSessionTheServerNoLongerKnowsAsksToLogInAgain() {
		Game game = new Game(null);
		game.click(R.id.SocialButton);
		// Uid 300 logs in, but the server knows no key300, so the profile call fails and the game
		// offers to log in again; yes starts a new login request.
		login(game, loginRequest(game), "300");

		assertNull(Game.prefs().getString("sex", null));
		assertEquals(RELOGIN, message(answer(DialogInterface.BUTTON_POSITIVE)));
		loginRequest(game);
	}

	@Test
	public void theSessionDialogClearsChangesOrCancels() {
		storeSession("100");
		Game game = new Game(null);
		game.click(R.id.SocialButton);
		// NEGATIVE cancels: no login starts and the session is kept.
		assertEquals("Facebook session exists already. What do you want to do?", message(answer(DialogInterface.BUTTON_NEGATIVE)));
		assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
		assertEquals("key100", Game.prefs().getString("fb_session", null));

		game.click(R.id.SocialButton);
		// POSITIVE starts a new login.
		answer(DialogInterface.BUTTON_POSITIVE);
		loginRequest(game);

		game.click(R.id.SocialButton);
		// NEUTRAL clears all preferences, so the next tap on the button goes straight to the
		// login.
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(Game.prefs().getAll().isEmpty());
		game.click(R.id.SocialButton);
		loginRequest(game);
	}

	@Test
	public void aWinWithASessionSharesTheScoreThenDealsANewBoard() throws Exception {
		storeSession("100");
		// 65000 ms is 1 minute and 5 seconds.
		Game game = Game.win(65000);
		game.click(R.id.ScoreNext);

		// The share runs under a progress dialog, which must be dismissed by the time the board is
		// dealt.
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy instanceof ProgressDialog);
		assertFalse(busy.isShowing());
		// The server keys best times by uid and network; the game sends network 1 and the time it
		// reached, which may have run past 65000 during play.
		long time = server.bestTimes.get("100 1");
		assertTrue(time >= 65000 && time < 67000);
		assertEquals(1, server.posts.size());
		assertEquals("100", server.posts.get(0).get("uid"));
		// The seconds in the message come from the time the server received, so 65xxx ms gives 5
		// or 6.
		assertEquals("I solved the Brainvita puzzle in 1 minute and " + (time%60000)/1000 + " second", server.posts.get(0).get("message"));
		assertTrue(server.posts.get(0).get("action_links").contains("\"text\":\"Play Brainvita\""));
		GameTest.assertNewBoard(game);
	}

	@Test
	public void sharingWithABadSessionOrWithoutPermissionAsksToLogInAgain() throws Exception {
		// 300 has a session the server does not know (error 102), and 200 has a session without
		// publish_stream (error 200). Both end in the relogin prompt, and nothing is posted.
		for (String uid : new String[] {"300", "200"}) {
			storeSession(uid);
			Game game = Game.win(65000);
			// Leaving the score card through the start button also tries to share, which is what
			// brings up the prompt.
			game.click(R.id.StartButton);

			assertEquals(RELOGIN, message(answer(DialogInterface.BUTTON_POSITIVE)));
			loginRequest(game);
		}
		assertTrue(server.posts.isEmpty());
	}

	@Test
	public void aStartWithAStoredUserPingsTheScoresServer() {
		// With no stored user, the start sends no ping.
		new Game(null);
		assertTrue(server.pings.isEmpty());

		storeSession("100");
		new Game(null);
		// With user 100 stored, the start pings once, with network 1.
		assertEquals("[100 1]", server.pings.toString());
	}
}
