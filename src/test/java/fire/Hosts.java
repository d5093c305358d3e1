package fire;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * The connector tests' hosts on 127.0.0.1: .ci/run starts them; a test starts a missing one with
 * its stubs/ command (output in target/host-PORT.log).
 */
public class Hosts {
	public static void ensure(int port, String... command) throws Exception {
		if (!open(port)) {
			new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(new File("target/host-" + port + ".log")).start();
			for (int i = 0; i < 600 && !open(port); i++)
				Thread.sleep(500);
		}
		assertTrue("no host on 127.0.0.1:" + port + " (" + String.join(" ", command) + ")", open(port));
	}

	static boolean open(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
