/*
 * Runs the web login flow in a WebView and hands the session back to the caller through setResult.
 * onStart loads the login page built from the intent extras. The WebViewClient checks every
 * navigation, and when the URL reaches the success, failure or permission callback prefix it stops
 * the load and hands off. A successful login with a nonzero expiry then loads the permission page.
 * permissionDone either reloads the login page when offline access was granted or returns the
 * stored session; a zero expiry returns the session at once. Every ending path sets EXTRA_STATUS
 * and finishes, and a page load error finishes with STATUS_ERROR.
 */
package com.dranozo.brainvita;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This is the activity class facilitating login and permission
 * fixing
 * 
 * Use is to launch intents of this class with the following parameters in
 * <code>Intent.getExtra
 * ()</code>
 * <ul>
 * <li><code>API_KEY</code> : the API key of your application</li>
 * <li><code>PERMISSIONS</code> : the array of permission required to be fixed few of these are available as constants to this class</li>
 * <li><code>FIX</code> : true to fix permissions for a session, false to launch fresh session with permissions</li>
 * </ul>
 * 
 * <br>
 * The results from the intents of this class should be fetched from
 * Intent.getExtra() objects are as follows
 * <ul>
 * <li><code>STATUS_INFO</code> status information in case of error</li>
 * <li><code>STATUS</code> the status of operation
 * <ul>
 * <li><code>STATUS_ERROR</code></li>
 * <li><code>STATUS_LOGIN_SUCCESS</code></li>
 * <li><code>STATUS_LOGIN_FAILED</code></li>
 * </ul>
 * </li>
 * <li><code>UID</code> the user id logged in to the session</li>
 * <li><code>SESSION_KEY</code> the user's session key</li>
 * <li><code>SECRET</code> the user's secret</li>
 * </ul>
 * 
 */

public class LoginActivity extends Activity {

	/**
	 * These input extras are read from getIntent each time a page URL is built, so they must stay
	 * in the launching intent.
	 */
	public static final String EXTRA_API_KEY = "api_key";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_FIX = "fix";

	public static final String EXTRA_STATUS = "status";

	public static final String EXTRA_SESSION_KEY = "session_key";
	public static final String EXTRA_SECRET = "secret";
	public static final String EXTRA_UID = "uid";
	public static final String EXTRA_EXPIRES = "expires";

	public static final String EXTRA_STATUS_INFO = "status_info";
	/**
	 * These prefixes serve twice: they are sent as the next and cancel targets, and checkStatus
	 * matches them with startsWith, so both uses must agree.
	 */
	private static final String SUCCESS_URL = "http://www.connect-host.example/fbconnect/success/";
	private static final String PERM_SUCCESS_URL = "http://www.connect-host.example/fbconnect/perm/";
	private static final String FAILURE_URL = "http://www.connect-host.example/fbconnect/failed/";

	private static final String FACEBOOK_LOGIN_URL = "https://www.facebook.com/login.php";
	private static final String FACEBOOK_PERMISSION_URL = "https://www.facebook.com/connect/prompt_permissions.php";

	private static final String TAG = "LoginActivity";

	/**
	 * The result code is always RESULT_OK, so callers tell the outcomes apart by this extra.
	 */
	public static final int STATUS_ERROR = -1;
	public static final int STATUS_LOGIN_SUCCESS = 1;
	public static final int STATUS_LOGIN_FAILED = 2;

	/**
	 * Names to pass in EXTRA_PERMISSIONS; they are joined with commas into the page URL.
	 */
	public static final String PERM_EMAIL = "email";
	public static final String PERM_STATUS_UPDATE = "status_update";
	public static final String PERM_OFFLINE_ACCESS = "offline_access";
	public static final String PERM_CREATE_NOTE = "create_note";
	public static final String PERM_SHARE_ITEM = "share_item";
	public static final String PERM_READ_STREAM = "read_stream";
	public static final String PERM_PUBLISH_STREAM = "publish_stream";
	public static final String PERM_CREATE_EVENT = "create_event";
	public static final String PERM_RSVP_EVENT = "rsvp_event";
	public static final String PERM_SMS = "sms";
	public static final String PERM_READ_MAILBOX = "read_mailbox";
	public static final String PERM_PHOTO_UPLOAD = "photo_upload";
	public static final String PERM_VIDEO_UPLOAD = "video_upload";

	private WebView webView = null;
	/**
	 * Filled by loginSuccess and kept so permissionDone can still return them after the permission
	 * page has run.
	 */
	private String userid = null;
	private String session = null;
	private String secret = null;
	/**
	 * Stays -1 until session data is parsed; 0 marks a session that skips the permission page.
	 */
	private long expires = -1;
	/**
	 * Set by permissionDone. Example: when offline_access is granted, the login page reloads, and
	 * a new session with expiry 0 then returns this earlier string in its result.
	 */
	private String permissions = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportMultipleWindows(false);
		// Pages are always fetched fresh, and the WebView keeps no form data or passwords.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setSupportZoom(true);
		webView.setWebViewClient(client);
		setContentView(webView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// a return from the background keeps the page that is shown
		if (webView.getUrl() == null) loadLoginPage();
	}

	private WebViewClient client = new WebViewClient() {

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error ends the activity with STATUS_ERROR and the WebView's error
			// description.
			Intent result = new Intent();
			result.putExtra(EXTRA_STATUS, STATUS_ERROR);
			result.putExtra(EXTRA_STATUS_INFO, description);
			setResult(Activity.RESULT_OK, result);
			finish();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for callback URLs keeps the WebView from loading them; other URLs
			// return false and load normally.
			return checkStatus(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Checking again here catches callback URLs that start loading without passing through
			// shouldOverrideUrlLoading.
			checkStatus(view, url);

		}

		private boolean checkStatus(WebView view, String url) {
			if (url.startsWith(SUCCESS_URL)) {
				view.stopLoading();
				// The session JSON follows "session=", and 8 is the length of that marker, so the
				// substring starts just after it.
				int index = url.indexOf("session=") + 8;
				loginSuccess(Uri.decode(url.substring(index)));
			} else if (url.startsWith(FAILURE_URL)) {
				view.stopLoading();
				loginFailed();
			} else if (url.startsWith(PERM_SUCCESS_URL)) {
				view.stopLoading();
				// Everything after the first '?' is decoded and passed on; for example, a query of
				// a%2Cb becomes "a,b".
				permissionDone(Uri.decode(url.substring(url.indexOf('?') + 1)));
			} else {
				return false;
			}
			return true;

		}
	};

	private void loadPermissionPage() {
		Intent intent = getIntent();
		StringBuffer urlbuff = new StringBuffer();
		urlbuff.append(FACEBOOK_PERMISSION_URL);
		urlbuff.append("?api_key=");
		urlbuff.append(Uri.encode(intent.getStringExtra(EXTRA_API_KEY)));
		urlbuff.append("&v=1.0");
		urlbuff.append("&next=");
		urlbuff.append(Uri.encode(PERM_SUCCESS_URL));
		// The placeholder is appended after the encoded next URL; whatever text ends up after its
		// '?' is what permissionDone receives.
		urlbuff.append("?xxRESULTTOKENxx");
		urlbuff.append("&cancel=");
		urlbuff.append(Uri.encode(FAILURE_URL));
		boolean fix = intent.getBooleanExtra(EXTRA_FIX, false);
		if (fix) {
			urlbuff.append("&display=popup&fbconnect=true");
		} else {
			urlbuff.append("&display=popup&fbconnect=true");
		}
		// The permission names are sent comma-joined as ext_perm; the parameter is left out when
		// the extra is absent.
		String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
		if (permissions != null) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < permissions.length; i++) {
				if (i > 0) {
					b.append(',');
				}
				b.append(permissions[i]);
			}
			urlbuff.append("&ext_perm=");
			urlbuff.append(b);
		}
		webView.loadUrl(urlbuff.toString());
	}

	private void loadLoginPage() {
		Intent intent = getIntent();
		StringBuffer urlbuff = new StringBuffer();
		urlbuff.append(FACEBOOK_LOGIN_URL);
		urlbuff.append("?api_key=");
		urlbuff.append(Uri.encode(intent.getStringExtra(EXTRA_API_KEY)));
		urlbuff.append("&v=1.0");
		urlbuff.append("&next=");
		urlbuff.append(Uri.encode(SUCCESS_URL));
		urlbuff.append("&cancel=");
		urlbuff.append(Uri.encode(FAILURE_URL));
		// With fix set the login asks to skip the cookie; otherwise it asks for the session key
		// only. Both variants ask for the session to be returned.
		boolean fix = intent.getBooleanExtra(EXTRA_FIX, false);
		if (fix) {
			urlbuff
					.append("&display=popup&fbconnect=true&return_session=true&skipcookie=true");
		} else {
			urlbuff
					.append("&display=popup&fbconnect=true&return_session=true&session_key_only=true");
		}
		String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
		if (permissions != null) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < permissions.length; i++) {
				if (i > 0) {
					b.append(',');
				}
				b.append(permissions[i]);
			}
			// Here the same names go out as req_perms rather than the ext_perm used on the
			// permission page.
			urlbuff.append("&req_perms=");
			urlbuff.append(b);
		}
		webView.loadUrl(urlbuff.toString());
	}

	private void permissionDone(String permissions) {
		this.permissions = permissions;
		// This is a substring match on the returned text. If offline access appears, the login
		// page reloads to fetch a new session; otherwise the stored session is returned together
		// with the permission string.
		if (permissions.indexOf(PERM_OFFLINE_ACCESS) != -1) {
			loadLoginPage();
		} else {
			Intent result = new Intent();
			result.putExtra(EXTRA_SESSION_KEY, session);
			result.putExtra(EXTRA_SECRET, secret);
			result.putExtra(EXTRA_UID, userid);
			result.putExtra(EXTRA_EXPIRES, expires);
			result.putExtra(EXTRA_PERMISSIONS, permissions);
			result.putExtra(EXTRA_STATUS, STATUS_LOGIN_SUCCESS);
			setResult(RESULT_OK, result);
			finish();
		}

	}

	private void loginSuccess(String sessionData) {
		JSONTokener tokener = new JSONTokener(sessionData);
		try {
			JSONObject obj = new JSONObject(tokener);

			// uid is read as a number and turned into a String for the result extra.
			userid = "" + obj.getLong("uid");

			session = obj.getString("session_key");
			secret = obj.getString("secret");
			expires = obj.getLong("expires");

			// A nonzero expiry goes on to the permission page; an expiry of 0 returns the session
			// at once.
			if (expires != 0) {
				// the activity stays open while the permission page loads
				loadPermissionPage();
				return;
			} else {
				Intent result = new Intent();
				result.putExtra(EXTRA_SESSION_KEY, session);
				result.putExtra(EXTRA_SECRET, secret);
				result.putExtra(EXTRA_UID, userid);
				result.putExtra(EXTRA_EXPIRES, expires);
				result.putExtra(EXTRA_PERMISSIONS, permissions);
				result.putExtra(EXTRA_STATUS, STATUS_LOGIN_SUCCESS);
				setResult(RESULT_OK, result);

			}
		} catch (JSONException e) {
			// Malformed JSON or a missing field ends the activity with STATUS_ERROR and a fixed
			// message.
			Intent result = new Intent();
			result.putExtra(EXTRA_STATUS, STATUS_ERROR);
			result.putExtra(EXTRA_STATUS_INFO, "Bad sesion data");
			setResult(RESULT_OK, result);
		}
		// Reached both after the zero-expiry success and after a JSON error; the nonzero-expiry
		// path has already returned, so the activity stays open for it.
		finish();
	}

	private void loginFailed() {
		// A cancel or failed login returns STATUS_LOGIN_FAILED without any session extras.
		Intent intent = new Intent();
		intent.putExtra(EXTRA_STATUS, STATUS_LOGIN_FAILED);
		setResult(RESULT_OK, intent);
		finish();
	}

}
