/*
 * Sends one signed call to a REST endpoint and returns the reply body as a UTF-8 string. doRequest
 * builds URL-encoded form data from the parameter map and appends an MD5 signature over the raw
 * parameters and the secret. It then either puts the data in the query string or posts it as the
 * body. The private helpers share the connection field and must run as open, post, read, close, so
 * an instance handles one request at a time.
 */
package com.dranozo.brainvita;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeSet;

public class Request {
	private static final String TAG = "Request";
	private static final String REST_SERVER_URL = "http://api.facebook.com/restserver.php";

	private HttpURLConnection	connection = null;
	private Map<String, String>	params = null;
	private String				secret = null;
	private boolean				post = false;

	public Request(Map<String, String> params, String secret, boolean post){
		this.secret = secret;
		this.params = params;
		this.post = post;
		// The flag goes into the caller's own map before signing, so it is both sent and signed.
		this.params.put("ss", "true");
	}

	public String doRequest() throws MalformedURLException, IOException{
		StringBuffer buff = new StringBuffer();
		for (Map.Entry<String, String> entry : params.entrySet()){
			buff.append('&');
			buff.append(entry.getKey());
			buff.append('=');
			buff.append(Uri.encode(entry.getValue()));
		}
		String sig = getSignature();
		buff.append("&sig=");
		buff.append(sig);
		String data = buff.toString();
		if (post){
			open(REST_SERVER_URL);
		} else {
			open(REST_SERVER_URL + "?" + data);
		}
		// The body must be written after open sets POST and before read asks for the response
		// code, which commits the request.
		if (post){
			post(data);
		}
		try {
			return read();
		} finally {
			close();
		}
	}

	private void open(String url) throws MalformedURLException, IOException{
		connection = (HttpURLConnection)(new URL(url)).openConnection();
		if (post){
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		} else {
			connection.setRequestMethod("GET");
		}
		connection.setInstanceFollowRedirects(true);
	}

	private void post(String data) throws IOException {
		byte[] d = data.getBytes();
		connection.setRequestProperty("Content-Length", "" + d.length);
		OutputStream out = connection.getOutputStream();
		out.write(d);
		out.flush();
	}

	private String read() throws IOException {
		int rc = connection.getResponseCode();
		if (rc != HttpURLConnection.HTTP_OK){
			throw new IOException("Invalid response code : " + rc + " " + connection.getResponseMessage());
		}

		InputStream in = connection.getInputStream();
		byte[] b = new byte[512];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		int c;
		while((c = in.read(b)) > 0){
			bos.write(b, 0, c);
		}
		bos.flush();

		return new String(bos.toByteArray(), "UTF-8");
	}

	private void close() {
		connection.disconnect();
	}

	private String getSignature(){
		StringBuffer b = new StringBuffer();
		String md5Hash = null;

		// Sorted keys are joined as key=value with no separator, using unencoded values, then the
		// secret is appended; for example {b=2, a=1} with secret s hashes the text a=1b=2s.
		TreeSet<String> keyset = new TreeSet<String>(params.keySet());
		for (String key : keyset){
			b.append(key);
			b.append('=');
			b.append(params.get(key));
		}
		b.append(secret);

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			byte[] hash = digest.digest(b.toString().getBytes());
			md5Hash = new BigInteger(1, hash).toString(16);

			// BigInteger drops leading zero digits, so a digest starting with byte 0x0f prints 31
			// hex characters and is padded back to 32.
			while (md5Hash.length() < 32){
				md5Hash = "0" + md5Hash;
			}
		} catch (NoSuchAlgorithmException e) {
		}

		return md5Hash;
	}

}
