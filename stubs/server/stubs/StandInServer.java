/*
 * Stand-in for the outside servers the app calls (they are not rebuilt here): the scores server's
 * ping.php and score.php, and the social network's REST server. One HTTP server on loopback; the
 * JVM's http.proxyHost and http.proxyPort point the app's plain-HTTP URLs at it, so each request
 * comes in absolute form (path from the URI, host from the Host header). Sessions and users are
 * what the login pages would have issued: a run enters them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StandInServer implements HttpHandler {

	private static class Session {
		String uid;
		String secret;
		List<String> permissions;
	}

	/** "user network" of each ping. */
	public final List<String> pings = Collections.synchronizedList(new ArrayList<String>());
	/** The best time of each "user network". */
	public final Map<String, Long> bestTimes = Collections.synchronizedMap(new HashMap<String, Long>());
	/** The wall posts: uid, message and action_links each. */
	public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());
	private final Map<String, String[]> users = Collections.synchronizedMap(new HashMap<String, String[]>());
	private final HttpServer server;

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	public void addSession(String uid, String key, String secret, String... permissions) {
		Session session = new Session();
		session.uid = uid;
		session.secret = secret;
		session.permissions = Arrays.asList(permissions);
		sessions.put(key, session);
	}

	/** A user of the social network, with the birthday as MM/dd/yyyy. */
	public void addUser(String uid, String sex, String birthday) {
		users.put(uid, new String[] {sex, birthday});
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String where = exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		Map<String, String> params = new TreeMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null) ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}

		String body = null;
		if (where.equals("www.scores.example/apps/brainvitta/ping.php")) {
			pings.add(params.get("user") + " " + params.get("network"));
			body = "";
		} else if (where.equals("www.scores.example/apps/brainvitta/score.php")) {
			body = score(params.get("user") + " " + params.get("network"), Long.parseLong(params.get("time")));
		} else if (where.equals("api.facebook.com/restserver.php")) {
			body = rest(params);
		}

		byte[] bytes = (body == null) ? new byte[0] : body.getBytes("UTF-8");
		exchange.sendResponseHeaders((body == null) ? 404 : 200, (bytes.length == 0) ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String score(String user, long time) {
		synchronized (bestTimes) {
			Long best = bestTimes.get(user);
			if (best != null && best <= time) return "<score><best>" + best + "</best></score>";
			bestTimes.put(user, time);
			return "<score><best>" + time + "</best><updated/></score>";
		}
	}

	private String rest(Map<String, String> params) {
		Session session = sessions.get(params.get("session_key"));
		if (session == null) return error(102, "Session key invalid or no longer valid");
		String sig = params.remove("sig");
		if (!signature(params, session.secret).equals(sig)) return error(104, "Incorrect signature");

		String method = params.get("method");
		if ("stream.publish".equals(method)) {
			if (!session.permissions.contains("publish_stream")) return error(200, "Permissions error");
			Map<String, String> post = new HashMap<String, String>();
			post.put("uid", session.uid);
			post.put("message", params.get("message"));
			post.put("action_links", params.get("action_links"));
			posts.add(post);
			return "\"" + session.uid + "_" + posts.size() + "\"";
		} else if ("users.getInfo".equals(method)) {
			StringBuilder b = new StringBuilder("[");
			// This ignores the fields parameter: each known user always comes back with just uid,
			// sex and birthday_date, whereas the real users.getInfo returns the fields asked for.
			for (String uid : params.get("uids").split(",")) {
				String[] user = users.get(uid);
				if (user == null) continue;
				if (b.length() > 1) b.append(',');
				b.append("{\"uid\":").append(uid).append(",\"sex\":\"").append(user[0])
						.append("\",\"birthday_date\":\"").append(user[1]).append("\"}");
			}
			return b.append(']').toString();
		}
		return error(3, "Unknown method");
	}

	private static String error(int code, String message) {
		return "{\"error_code\":" + code + ",\"error_msg\":\"" + message + "\"}";
	}

	/** MD5 of the key=value pairs in key order, then the session's secret, in hex. */
	private static String signature(Map<String, String> params, String secret) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			b.append(param.getKey()).append('=').append(param.getValue());
		}
		b.append(secret);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(b.toString().getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
