/*
 * Fetches sample rows and infers a schema for a database table reached over JDBC, choosing how to
 * run from the configuration. When not running on a cluster, the shared work is called directly.
 * On a cluster it runs inside UserGroupInformation.doAs, either as the given user without Kerberos
 * or with a Kerberos identity from UserUtil. The shared helpers build a JobContext from the
 * configuration and pass the table as db.table to FetchSampleData or InferSchema.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class JDBCSchemaUtil {

	/**
	 * userName picks the identity used for doAs, while user and password are the database
	 * credentials passed on to the fetch.
	 */
	public static SampleData getJDBCSampleData(
			final ConfigurationService configurationService,
			final String url,
			final String user,
			final String password,
			final String db,
			final String table,
			final String driver,
			final String userName) throws Exception {
		
		//Check if it is running locally
		if(!configurationService.app_runOnCluster){
			return getJDBCSampleDataCommon(configurationService, url, user, password, db, table, driver, userName);
		}
		
		//If kerberos is not enabled, execute the logic as the given user in a non kerberos context
		
		if(!configurationService.kerberos_enabled){
			
			try{
				UserGroupInformation ugi = UserUtil
						.getUserGroupInfoNonKerberos(userName);
				SampleData sampleData = ugi
						.doAs(new PrivilegedExceptionAction<SampleData>() {
							public SampleData run() throws Exception {
								
								return getJDBCSampleDataCommon(configurationService, url, user, password, db, table, driver, userName);
								
							}
						});

				return sampleData;
				
			}catch(Exception ex){
				// If handleNestedException returns instead of throwing, control falls through to
				// the Kerberos path below.
				NestedExceptionUtil.handleNestedException(ex);

			}
			
		}
		
		//Running normally on cluster in kerberos environment
		
		SampleData sampleData = new SampleData();
		
		// If this attempt fails and handleNestedException returns normally, the empty SampleData
		// created above is what gets returned.
		try {
			UserGroupInformation ugi = UserUtil
					.getUserGroupInfoKerberos(configurationService, true, userName);
			 sampleData = ugi
			.doAs(new PrivilegedExceptionAction<SampleData>() {
				public SampleData run() throws Exception {
					
					return getJDBCSampleDataCommon(configurationService, url, user, password, db, table, driver, userName);
					
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);

		}

		return sampleData;
	}

	
	private static SampleData getJDBCSampleDataCommon(
			final ConfigurationService configurationService,
			final String url,
			final String user,
			final String password,
			final String db,
			final String table,
			final String driver,
			final String userName) {

		String hadoopConfDir = HadoopConfUtil
				.getHadoopConfDir(configurationService);

		JobContext jobContext = ContextSingleton.createJobContext(
				configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir, hadoopConfDir,
				configurationService.spark_sql_context,
				configurationService.app_vars);

		// Joins database and table with a dot, so "sales" and "orders" give "sales.orders", which
		// is passed as the table name.
		String dbtable = db + "." + table;

		SampleData sampleData = FetchSampleData.getJDBCSampleData(jobContext,
				url, user, password, dbtable, driver);

		return sampleData;
	}

	
	public static FireSchema getJDBCSchema(
			final ConfigurationService configurationService,
			final String url,
			final String user,
			final String password,
			final String db,
			final String table,
			final String driver,
			final String userName) throws Exception {
		
		// Built once and declared final, so both the direct call and the anonymous doAs actions
		// can use it.
		final String dbtable = db + "." + table;
		
		//Check if it is running locally
		if(!configurationService.app_runOnCluster){
			return getJDBCSchemaCommon(configurationService, url, user, password, dbtable, driver);
		}

		//If kerberos is not enabled, execute the logic as the given user in a non kerberos context
		
		if(!configurationService.kerberos_enabled){
			
			try{
				UserGroupInformation ugi = UserUtil
						.getUserGroupInfoNonKerberos(userName);
				FireSchema schema = ugi
						.doAs(new PrivilegedExceptionAction<FireSchema>() {
							public FireSchema run() throws Exception {
								
								return getJDBCSchemaCommon(configurationService, url, user, password, dbtable, driver);
							}
						});
				
				return schema;
			}catch(Exception ex){
				// If handleNestedException returns instead of throwing, execution continues into
				// the Kerberos path.
				NestedExceptionUtil.handleNestedException(ex);
			}
			
		}
		
		
		//Running normally on cluster in kerberos environment
		
		
		FireSchema schema = new FireSchema();
		// On failure, if handleNestedException returns, the empty FireSchema created above is
		// returned.
		try {
			UserGroupInformation ugi = UserUtil
					.getUserGroupInfoKerberos(configurationService, true, userName);
			 schema = ugi
			.doAs(new PrivilegedExceptionAction<FireSchema>() {
				public FireSchema run() throws Exception {
					return getJDBCSchemaCommon(configurationService, url, user, password, dbtable, driver);
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return schema;
	}
	
	
	/**
	 * Uses the same context setup as getJDBCSampleDataCommon, but hands dbtable to InferSchema to
	 * obtain the schema.
	 */
	private static FireSchema getJDBCSchemaCommon(
			final ConfigurationService configurationService,
			final String url,
			final String user,
			final String password,
			final String dbtable,
			final String driver){

		String hadoopConfDir = HadoopConfUtil
				.getHadoopConfDir(configurationService);

		JobContext jobContext = ContextSingleton.createJobContext(
				configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir, hadoopConfDir,
				configurationService.spark_sql_context,
				configurationService.app_vars);
		FireSchema schema = InferSchema.getJDBCSchema(jobContext, url, user,
				password, dbtable, driver);

		return schema;

	}

}
