package fire;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;

/**
 * The HiveServer2 host of the tests: Spark's Thrift server, started once on the shared session on a free
 * loopback port (stubs/start-hive.sh starts the same server stand-alone).
 */
public class HiveHost {
	public static final String DRIVER = "org.apache.hive.jdbc.HiveDriver";
	private static String url;

	/** jdbc:hive2://127.0.0.1:port, without a database. */
	public static synchronized String url() throws Exception {
		if (url == null) {
			int port;
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = socket.getLocalPort();
			}
			SQLContext sqlContext = TestUtil.jobContext().sqlctx();
			sqlContext.setConf("hive.server2.thrift.bind.host", "127.0.0.1");
			sqlContext.setConf("hive.server2.thrift.port", String.valueOf(port));
			HiveThriftServer2.startWithContext(sqlContext);
			for (long end = System.currentTimeMillis() + 60000; url == null; Thread.sleep(200)) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					url = "jdbc:hive2://127.0.0.1:" + port;
				} catch (Exception e) {
					if (System.currentTimeMillis() > end)
						throw e;
				}
			}
		}
		return url;
	}
}
