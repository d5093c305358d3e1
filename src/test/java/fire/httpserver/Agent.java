/*
 * Starts the agent's HTTP server once and sends it requests the way the UI does. The first `url()`
 * call starts the server on a free loopback port and caches the base URL, and every later request
 * reuses it. `post` builds a form body from the function name `f`, the user name, the JSON of the
 * configuration and any extra name/value pairs, then hands it to `send`, which returns the reply
 * body decoded as UTF-8.
 */
package fire.httpserver;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * The agent, started once on a loopback port, called the way the UI calls it.
 */
class Agent {
	/**
	 * The `user.name` system property, sent as `userName`; other tests compare it with home
	 * directories and file owners.
	 */
	static final String USER = System.getProperty("user.name");
	private static final HttpClient client = HttpClient.newHttpClient();
	/**
	 * Stays null until the first `url()` call, then holds the base URL ending in "/".
	 */
	private static String url;

	/**
	 * Synchronized so that callers on several threads share one server; port 0 lets the OS choose
	 * a free port, and `getAddress().getPort()` reads the port that was bound.
	 */
	static synchronized String url() throws Exception {
		if (url == null) {
			int port = FireHttpServer.start(new InetSocketAddress("127.0.0.1", 0)).getAddress().getPort();
			url = "http://127.0.0.1:" + port + "/";
		}
		return url;
	}

	/** POSTs f, userName, configurationService and the given name/value pairs as a form. */
	static String post(ConfigurationService cs, String f, String... pairs) throws Exception {
		// Only the configuration JSON and the pair values are URL-encoded; `f`, the user name and
		// the pair names go into the body as given.
		String body = "f=" + f + "&userName=" + USER + "&configurationService=" + enc(HttpSerialization.tojson(cs));
		// Pairs are read two at a time as name then value, so an odd count throws
		// `ArrayIndexOutOfBoundsException` at `pairs[i + 1]`.
		for (int i = 0; i < pairs.length; i += 2) {
			body += "&" + pairs[i] + "=" + enc(pairs[i + 1]);
		}
		return send(HttpRequest.newBuilder(URI.create(url())).POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	static String send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
