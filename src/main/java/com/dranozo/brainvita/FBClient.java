/*
 * Calls two REST methods, stream.publish and users.getInfo, using the session credentials fixed at
 * construction. Each method fills a parameter map, passes it with the secret to Request, and
 * parses the response text as one JSON value with JSONTokener. Success returns a String or a Map;
 * failures return one of the shared Error constants, so callers must test the returned type. Error
 * codes 102 and 450–455 map to SESSION_INVALID, 10 and 200–299 map to PERMISSION_DENIED, and any
 * other code maps to UNKNOWN_ERROR. URL, I/O and JSON exceptions all become NETWORK_ERROR.
 */
package com.dranozo.brainvita;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class typically takes care of the API interaction of the application
 * 
 * 
 */
public class FBClient {

	private static final String TAG = "FBClient";

	private String apiKey = null;
	private String userid = null;
	private String session = null;
	private String secret = null;

	public FBClient(String apiKey, String userid, String session, String secret) {
		this.apiKey = apiKey;
		this.userid = userid;
		this.session = session;
		this.secret = secret;
	}

	/**
	 * Returns the response when it parses as a JSON string, otherwise an Error. A null uid leaves
	 * the uid parameter out, and a null actions map leaves out action_links.
	 */
	public Object publishStream(String message, Map<String, String> actions,
			String uid) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "stream.publish");
		params.put("api_key", apiKey);
		params.put("session_key", session);
		if (uid != null) {
			params.put("uid", "" + uid);
		}
		// The current time in milliseconds serves as the call id, so each call sends a new value.
		params.put("call_id", "" + System.currentTimeMillis());
		params.put("v", "1.0");
		params.put("format", "JSON");
		params.put("message", message);
		if (actions != null) {
			// Each entry becomes a text/href pair; for example, the map {Play→p} yields [{
			// "text":"Play", "href":"p" }]. Entries follow the map's iteration order.
			StringBuffer strbuff = new StringBuffer();
			strbuff.append('[');
			boolean first = true;
			for (Map.Entry<String, String> action : actions.entrySet()) {

				// The first flag places ", " only between entries, never before the first.
				if (!first) {
					strbuff.append(", ");
				} else {
					first = false;
				}
				strbuff.append("{ ");
				strbuff.append("\"text\":\"").append(action.getKey()).append(
						"\", ");
				strbuff.append("\"href\":\"").append(action.getValue()).append(
						'\"');
				strbuff.append(" }");
			}
			strbuff.append(']');
			params.put("action_links", strbuff.toString());
		}
		Request request = new Request(params, secret, false);
		try {
			String response = request.doRequest();
			JSONTokener tokener = new JSONTokener(response);
			Object obj = tokener.nextValue();
			if (obj instanceof String) {
				return obj;
			} else if (obj instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) obj;
				if (jsonObject.has("error_code")) {
					int errorCode = jsonObject.getInt("error_code");
					// Example: 453 gives SESSION_INVALID, 250 gives PERMISSION_DENIED, and 100
					// falls through to UNKNOWN_ERROR.
					if ((errorCode >= 450 && errorCode <= 455)
							|| errorCode == 102) {
						return Error.SESSION_INVALID;
					} else if ((errorCode >= 200 && errorCode <= 299)
							|| errorCode == 10) {
						return Error.PERMISSION_DENIED;
					}

					return Error.UNKNOWN_ERROR;
				} else {
					// An object with no error_code counts as NETWORK_ERROR here, whereas
					// getUserInfo returns null in the same case.
					return Error.NETWORK_ERROR;
				}
			} else {
				return Error.NETWORK_ERROR;
			}
		} catch (MalformedURLException e) {
			return Error.NETWORK_ERROR;
		} catch (IOException e) {
			return Error.NETWORK_ERROR;
		} catch (JSONException e) {
			return Error.NETWORK_ERROR;
		}
	}

	/**
	 * Joins fields with commas, e.g. {sex, birthday_date} becomes "sex,birthday_date". On success
	 * it returns a Map holding only sex and birthday_date taken from the first array element. An
	 * empty array or a missing key throws JSONException, which is returned as NETWORK_ERROR; a
	 * null fields array throws before any request.
	 */
	public Object getUserInfo(String uid, String[] fields) {
		// fields { sex, birthday_date }
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "users.getInfo");
		params.put("api_key", apiKey);
		params.put("session_key", session);
		params.put("uids", "" + uid);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				b.append(',');
			}
			b.append(fields[i]);
		}
		params.put("fields", b.toString());
		params.put("call_id", "" + System.currentTimeMillis());
		params.put("v", "1.0");
		params.put("format", "JSON");
		Request request = new Request(params, secret, false);
		try {
			String response = request.doRequest();
			JSONTokener tokener = new JSONTokener(response);
			Object obj = tokener.nextValue();
			if (obj instanceof JSONArray) {
				Map<String, String> userInfo = new HashMap<String, String>();
				JSONObject jsonObject = ((JSONArray) obj).getJSONObject(0);
				userInfo.put("sex", jsonObject.getString("sex"));
				userInfo.put("birthday_date", jsonObject
						.getString("birthday_date"));
				return userInfo;
			} else if (obj instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) obj;
				if (jsonObject.has("error_code")) {
					int errorCode = jsonObject.getInt("error_code");
					if ((errorCode >= 450 && errorCode <= 455)
							|| errorCode == 102)

					{
						return Error.SESSION_INVALID;
					}

					else if ((errorCode >= 200 && errorCode <= 299)
							|| errorCode == 10) {
						return Error.PERMISSION_DENIED;
					}

					return Error.UNKNOWN_ERROR;
				} else {
					// an object without an error code yields no user info
					return null;
				}
			} else {
				return Error.NETWORK_ERROR;
			}
		} catch (MalformedURLException e) {
			return Error.NETWORK_ERROR;
		} catch (IOException e) {
			return Error.NETWORK_ERROR;
		} catch (JSONException e) {
			return Error.NETWORK_ERROR;
		}
	}

	/**
	 * The private constructor limits instances to these constants, so callers can compare results
	 * with == against them.
	 */
	static class Error {

		public static final Error NETWORK_ERROR = new Error("Network error");
		public static final Error SESSION_INVALID = new Error("Session invalid");
		public static final Error PERMISSION_DENIED = new Error(
				"Permission denied");
		public static final Error PROTOCOL_ERROR = new Error("Protocol error");
		public static final Error API_ERROR = new Error("API error");
		public static final Error UNKNOWN_ERROR = new Error("Unknown error");

		String errInfo = null;

		private Error(String errInfo) {
			this.errInfo = errInfo;
		}

		public String getInfo() {
			return errInfo;
		}

	}
}
