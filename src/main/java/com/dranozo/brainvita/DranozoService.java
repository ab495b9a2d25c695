/*
 * Reports a player's presence and finished-game times to a remote score server over plain HTTP
 * GET, keyed by the user id and network given at construction. Both calls do nothing when either
 * value is null. ping sends its request and ignores the result, while submitScore reads the XML
 * reply and tells the caller whether the server marked the score as updated.
 */
package com.dranozo.brainvita;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DranozoService {

	private static final String TAG = "DranozoService";

	private String userid = null;
	private String	network = null;

	public DranozoService(String userid, String network){
		this.network = network;
		this.userid = userid;
	}

	public void ping(){
		if (userid == null || network == null){
			return;
		}

		try {
			URL url = new URL("http://www.scores.example/apps/brainvitta/ping.php?user=" + userid + "&network=" + network);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			// Asking for the response code is what actually sends the request; the code itself is
			// discarded, and any network failure below is ignored.
			con.getResponseCode();
			con.disconnect();

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}

	}

	public boolean submitScore(long timeElapsed) throws IOException{
		if (userid == null || network == null){
			return false;
		}

		boolean updated = false;
		URL url = new URL("http://www.scores.example/apps/brainvitta/score.php?user=" + userid + "&network=" + network + "&time=" + timeElapsed);
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		// A non-200 status becomes an IOException carrying the server's reason phrase, after the
		// connection is released.
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK){
			String message = con.getResponseMessage();
			con.disconnect();
			throw new IOException("Http error : " + message);
		}

		InputStream is = con.getInputStream();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(false);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "utf-8");
			int eventType = parser.getEventType();

			// Only the presence of a start tag named updated matters, at any depth; its text and
			// attributes are ignored, so a reply without that element returns false.
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					Log.v(TAG, "tag = " + tag);
					if ("updated".equals(tag)){
						updated = true;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Parse failures are rethrown as IOException, so callers handle one exception type for
			// both network and reply errors.
			throw new IOException("Bad reply : " + e.getMessage());
		} finally {
			is.close();
			con.disconnect();
		}

		return updated;
	}
}
