package fire.httpserver;

import java.sql.Connection;
import java.sql.DriverManager;

public class HIVEConnectionUtil {

	public static Connection getConnectionNonKerberos(String driver, String url, String user, String password) throws Exception {
		Class.forName(driver);
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * Connects with the Kerberos login of the calling thread (run it inside doAs) and impersonates proxyUser.
	 */
	public static Connection getConnectionKerberos(String driver, String url, String hiveServer2Principal, String proxyUser) throws Exception {
		Class.forName(driver);
		return DriverManager.getConnection(url + ";principal=" + hiveServer2Principal + ";hive.server2.proxy.user=" + proxyUser);
	}
}
