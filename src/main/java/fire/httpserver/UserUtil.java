package fire.httpserver;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

public class UserUtil {

	public static UserGroupInformation getUserGroupInfoNonKerberos(String userName) {
		return UserGroupInformation.createRemoteUser(userName);
	}

	/**
	 * Logs in with kerberos_principal and kerberos_keytab; with asProxy the result impersonates userName
	 * (needs hadoop.proxyuser.* for the login on the cluster).
	 */
	public static UserGroupInformation getUserGroupInfoKerberos(ConfigurationService configurationService, boolean asProxy,
			String userName) throws IOException {
		Configuration conf = HadoopConfUtil.getHadoopConfiguration(configurationService);
		conf.set("hadoop.security.authentication", "kerberos");
		UserGroupInformation.setConfiguration(conf);
		UserGroupInformation ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(
				configurationService.kerberos_principal, configurationService.kerberos_keytab);
		if (asProxy) {
			ugi = UserGroupInformation.createProxyUser(userName, ugi);
		}
		return ugi;
	}

	/**
	 * Runs action directly off the cluster, else as userName (non-Kerberos) or as userName proxied by the
	 * Kerberos login.
	 */
	public static <T> T doAs(ConfigurationService configurationService, String userName,
			PrivilegedExceptionAction<T> action) throws Exception {
		if (!configurationService.app_runOnCluster) {
			return action.run();
		}
		UserGroupInformation ugi = configurationService.kerberos_enabled
				? getUserGroupInfoKerberos(configurationService, true, userName)
				: getUserGroupInfoNonKerberos(userName);
		try {
			return ugi.doAs(action);
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
			return null;
		}
	}
}
