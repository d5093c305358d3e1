/*
 * Reads sample rows or the inferred schema of a Parquet path. Without a cluster it reads directly;
 * on a cluster it reads inside UserGroupInformation.doAs for the requesting user. Both public
 * entry points share one shape: a local shortcut, a non-Kerberos doAs attempt, then a Kerberos
 * doAs path. The Common methods build a JobContext from the configuration and call the sample or
 * schema library with it.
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

public class ParquetSchemaUtil {

    public static SampleData getParquetSampleData(final ConfigurationService configurationService, final String path,
            String userName) throws Exception {
        if (!configurationService.app_runOnCluster) {
            return getParquetSampleDataCommon(configurationService, path);
        }
        if (!configurationService.kerberos_enabled) {
            try {
                UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
                SampleData sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
                    @Override
                    public SampleData run() throws Exception {
                        return getParquetSampleDataCommon(configurationService, path);
                    }
                });
                return sampleData;
            } catch (Exception ex) {
                // handleNestedException always throws, so a failure here surfaces as the deepest
                // Exception within two cause levels and never falls through to the Kerberos block.
                NestedExceptionUtil.handleNestedException(ex);
            }
        }
        // Reached only when Kerberos is enabled, because the non-Kerberos block above either
        // returns or rethrows.
        SampleData sampleData = new SampleData();
        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
            sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
                @Override
                public SampleData run() throws Exception {
                    return getParquetSampleDataCommon(configurationService, path);
                }
            });
        } catch (Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }
        return sampleData;
    }

    /**
     * Resolves the Hadoop configuration directory, then creates a job context from the
     * run-on-cluster flag, HDFS home directory, SQL context and app variables. It fetches
     * Constants.NUM_ROWS_SAMPLE_DATA rows with whatever identity the calling thread carries.
     */
    private static SampleData getParquetSampleDataCommon(final ConfigurationService configurationService,
            String path) {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster,
                configurationService.hdfs_homeDir, hadoopConfDir, configurationService.spark_sql_context,
                configurationService.app_vars);
        SampleData sampleData = FetchSampleData.getParquetSampleData(jobContext, path, Constants.NUM_ROWS_SAMPLE_DATA);
        return sampleData;
    }

    /**
     * Mirrors getParquetSampleData: it reads directly when not on a cluster, otherwise as the user
     * through a non-Kerberos or Kerberos doAs. Failures are rethrown through
     * handleNestedException.
     */
    public static FireSchema getParquetSchema(final ConfigurationService configurationService, final String path,
            String userName) throws Exception {
        if (!configurationService.app_runOnCluster) {
            return getParquetSchemaCommon(configurationService, path);
        }
        if (!configurationService.kerberos_enabled) {
            try {
                UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
                FireSchema schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
                    @Override
                    public FireSchema run() throws Exception {
                        return getParquetSchemaCommon(configurationService, path);
                    }
                });
                return schema;
            } catch (Exception ex) {
                NestedExceptionUtil.handleNestedException(ex);
            }
        }

        // Only reached with Kerberos enabled. The empty schema is replaced by the doAs result, and
        // on failure handleNestedException throws before it could be returned.
        FireSchema schema = new FireSchema();
        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
            schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
                @Override
                public FireSchema run() throws Exception {
                    return getParquetSchemaCommon(configurationService, path);
                }
            });
        } catch (Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }
        return schema;
    }

    /**
     * Public, so it can be called without any doAs wrapper, in which case the read runs under the
     * current process identity.
     */
    public static FireSchema getParquetSchemaCommon(final ConfigurationService configurationService,
            final String path) {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster,
                configurationService.hdfs_homeDir, hadoopConfDir, configurationService.spark_sql_context,
                configurationService.app_vars);
        FireSchema schema = InferSchema.getParquetSchema(jobContext, path);
        return schema;
    }

}
