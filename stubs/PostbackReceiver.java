// Stand-in for the web UI's postback URL (configurationService.app_postMessageURL), to which
// f=executeWorkflowLocally posts each message of a run as the form "jobId=..&message=..".
// It prints every message it receives and answers "success", or "stop" when started with "stop"
// (the agent then stops the run).
// Run: java stubs/PostbackReceiver.java PORT [stop]   (listens on 127.0.0.1:PORT, any path)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PostbackReceiver {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		byte[] answer = (args.length > 1 && args[1].equals("stop") ? "stop" : "success").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				System.out.println(URLDecoder.decode(kv[0], StandardCharsets.UTF_8) + " = "
						+ (kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""));
			}
			System.out.flush();
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("Postback receiver on 127.0.0.1:" + port + ", answering " + new String(answer, StandardCharsets.UTF_8));
	}
}
