/*
 * Fetches sample rows and infers a schema for JSON data at a path, with three ways to run. When
 * not running on a cluster it calls the shared work directly. On a cluster it runs inside
 * UserGroupInformation.doAs as the named user, either without Kerberos or with a Kerberos identity
 * from UserUtil. The shared helpers build a JobContext from the configuration, then call
 * FetchSampleData or InferSchema with the path.
 */
package fire.httpserver;

import fire.constants.Constants;
import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class JsonSchemaUtil {
	public static SampleData getJsonSampleData(
			final ConfigurationService configurationService, final String path,
			final String userName) throws Exception {

		//Check if it is running locally
		if (!configurationService.app_runOnCluster) {
			return getJsonSampleDataCommon(configurationService, path);
		}

		//If kerberos is not enabled, execute the logic as the given user in a non kerberos context
		
		if (!configurationService.kerberos_enabled) {

			try {
				UserGroupInformation ugi = UserUtil
						.getUserGroupInfoNonKerberos(userName);
				SampleData sampleData = ugi
						.doAs(new PrivilegedExceptionAction<SampleData>() {
							public SampleData run() throws Exception {
								return getJsonSampleDataCommon(
										configurationService, path);
							}
						});

				return sampleData;
			} catch (Exception ex) {
				// If handleNestedException returns instead of throwing, control falls through to
				// the Kerberos attempt below.
				NestedExceptionUtil.handleNestedException(ex);
			}

		}

		//Running normally on cluster in kerberos environment
		
		SampleData sampleData = new SampleData();

		// If this fails and handleNestedException returns normally, the empty SampleData created
		// above is returned.
		try {
			UserGroupInformation ugi = UserUtil
					.getUserGroupInfoKerberos(configurationService, true, userName);
			sampleData = ugi
			.doAs(new PrivilegedExceptionAction<SampleData>() {
				public SampleData run() throws Exception {

					return getJsonSampleDataCommon(configurationService, path);

				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return sampleData;
	}

	private static SampleData getJsonSampleDataCommon(
			final ConfigurationService configurationService, final String path) {

		String hadoopConfDir = HadoopConfUtil
				.getHadoopConfDir(configurationService);

		JobContext jobContext = ContextSingleton.createJobContext(
				configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir, hadoopConfDir,
				configurationService.spark_sql_context,
				configurationService.app_vars);

		// The number of sample rows is fixed by Constants.NUM_ROWS_SAMPLE_DATA rather than chosen
		// by the caller.
		SampleData sampleData = FetchSampleData.getJsonSampleData(jobContext,
				path, Constants.NUM_ROWS_SAMPLE_DATA);

		return sampleData;
	}

	/**
	 * Follows the same three-way choice as getJsonSampleData, with schema inference in place of
	 * the sample fetch.
	 */
	public static FireSchema getJsonSchema(
			final ConfigurationService configurationService, final String path,
			final String userName) throws Exception {

		//Check if it is running locally
		if (!configurationService.app_runOnCluster) {
			return getJsonSchemaCommon(configurationService, path);
		}

		//If kerberos is not enabled, execute the logic as the given user in a non kerberos context
		
		
		if (!configurationService.kerberos_enabled) {

			try {
				UserGroupInformation ugi = UserUtil
						.getUserGroupInfoNonKerberos(userName);
				FireSchema schema = ugi
						.doAs(new PrivilegedExceptionAction<FireSchema>() {
							public FireSchema run() throws Exception {
								return getJsonSchemaCommon(
										configurationService, path);
							}
						});

				return schema;
			} catch (Exception ex) {
				// As above, a returning handleNestedException lets control reach the Kerberos
				// path.
				NestedExceptionUtil.handleNestedException(ex);
			}

		}
		
		//Running normally on cluster in kerberos environment
		
		FireSchema schema = new FireSchema();
		// On failure, the empty FireSchema created above is what is returned if
		// handleNestedException does not throw.
		try {
			UserGroupInformation ugi = UserUtil
					.getUserGroupInfoKerberos(configurationService, true, userName);
			schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
				public FireSchema run() throws Exception {
					return getJsonSchemaCommon(configurationService, path);
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return schema;
	}

	private static FireSchema getJsonSchemaCommon(
			final ConfigurationService configurationService, final String path) {

		String hadoopConfDir = HadoopConfUtil
				.getHadoopConfDir(configurationService);

		JobContext jobContext = ContextSingleton.createJobContext(
				configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir, hadoopConfDir,
				configurationService.spark_sql_context,
				configurationService.app_vars);
		// path is passed on exactly as received, together with the job context built above.
		FireSchema schema = InferSchema.getJsonSchema(jobContext, path);

		return schema;
	}
}
