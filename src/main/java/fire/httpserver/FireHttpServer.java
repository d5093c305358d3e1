package fire.httpserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Starts the agent: MyHandler serves every request at "/". Usage: FireHttpServer PORT [BIND_ADDRESS]
 */
public class FireHttpServer {

	public static HttpServer start(InetSocketAddress address) throws IOException {
		HttpServer server = HttpServer.create(address, 0);
		server.createContext("/", new MyHandler());
		// a pool, so that one long workflow run does not block the other requests
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		start(args.length > 1 ? new InetSocketAddress(args[1], port) : new InetSocketAddress(port));
		System.out.println("Listening on port " + port);
	}
}
