/*
 * Holds JDBC connection details and builds a URL with the credentials added when they are missing.
 */
package fire.context;

public class DatabricksContextNew {
	public String userName = "";
	public String password = "";
	public String jdbcUrl = "";

	public String toString() {
		return "jdbcUrl : " + jdbcUrl;
	}
	public String getJDBCUrlOld() {
		return jdbcUrl;
	}

	

	/**
	 * The UID and PWD checks ignore case, but only the exact lowercase placeholder is replaced.
	 * UID is appended with no separator before it, so jdbcUrl should end with ";". Example:
	 * "jdbc:x;" with user u and password p becomes "jdbc:x;UID=u;PWD=p".
	 */
	public String getJdbcUrl() {
		String result = jdbcUrl;
		if(!result.toLowerCase().contains("uid=")) {
			result += "UID=" + userName;
		}
		if(! result.toLowerCase().contains("pwd=")) {
			result += ";PWD=" + password;
		}
		if(result.toLowerCase().contains("<personal-access-token>")) {
			result = result.replace("<personal-access-token>", password);
		}
		return result;
	}
}
