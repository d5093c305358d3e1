/*
 * Fetches sample rows from an Avro path and infers its schema, in one of three ways chosen by the
 * configuration. Off the cluster, the Common helper runs directly. On a cluster it runs inside
 * UserGroupInformation.doAs for the requesting user, whose identity is built either without
 * Kerberos or through UserUtil's Kerberos login. Each Common helper builds a fresh JobContext from
 * the configuration's cluster flag, HDFS home, Hadoop conf dir, SQL context name and app vars,
 * then hands the path to the schema package.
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

public class AvroSchemaUtil {

	/**
	 * Inside doAs, Hadoop file access runs under the given user's identity rather than the server
	 * process's.
	 */
	public static SampleData getAvroSampleData(ConfigurationService configurationService, String path, String userName) throws Exception {
		if (configurationService.app_runOnCluster == false) {
			return AvroSchemaUtil.getAvroSampleDataCommon(configurationService, path);
		}

		// run on cluster

		// non Kerberos
		if (configurationService.kerberos_enabled == false) {
			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName); 
				SampleData sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
					public SampleData run() throws Exception {
						return getAvroSampleDataCommon(configurationService, path);
					}
				});
				return sampleData;
			} catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}

		// Starts as an empty SampleData, so if the doAs throws and the handler returns, the caller
		// receives this empty object rather than null.
		SampleData sampleData = new SampleData();

		// kerberos 
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
				public SampleData run() throws Exception {
					return getAvroSampleDataCommon(configurationService, path);
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return sampleData;

	}

	private static SampleData getAvroSampleDataCommon(ConfigurationService configurationService, String path) {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, hadoopConfDir, configurationService.spark_sql_context, configurationService.app_vars);
		// The row count is the shared Constants.NUM_ROWS_SAMPLE_DATA limit, the same one the CSV
		// sampler passes.
		SampleData sampleData = FetchSampleData.getAvroSampleData(jobContext, path, Constants.NUM_ROWS_SAMPLE_DATA);
		return sampleData;
	}


	/**
	 * Follows getAvroSampleData step for step, but the action infers a FireSchema instead of
	 * reading rows. On the Kerberos path, a failed doAs whose handler returns leaves a new
	 * FireSchema.
	 */
	public static FireSchema getAvroSchema(ConfigurationService configurationService, String path, String userName) throws Exception {
		if (configurationService.app_runOnCluster == false) {
			return getAvroSchemaCommon(configurationService, path);
		}

		// run on cluster

		// non Kerberos
		if (configurationService.kerberos_enabled == false) {
			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName); 
				FireSchema schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
					public FireSchema run() throws Exception {
						return getAvroSchemaCommon(configurationService, path);
					}
				});
				return schema;
			} catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}

		FireSchema schema = new FireSchema();

		// kerberos 
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
				public FireSchema run() throws Exception {
					return getAvroSchemaCommon(configurationService, path);
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return schema;
	}

	/**
	 * Public, unlike the sample-data helper, and it performs no user switch, so InferSchema reads
	 * the path under the calling thread's own Hadoop identity.
	 */
	public static FireSchema getAvroSchemaCommon(ConfigurationService configurationService, String path) {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, hadoopConfDir,configurationService.spark_sql_context, configurationService.app_vars);
		FireSchema schema = InferSchema.getAvroSchema(jobContext,path);
		return schema;
	}

}
