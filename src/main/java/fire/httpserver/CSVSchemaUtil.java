/*
 * Turns the first lines of a delimited text file into sample rows and a FireSchema of column
 * names, value types and ML types. The current route is getCSVSchemaUsingDatabricksAndSparkflows:
 * getCSVSampleData fetches rows, either directly or, on a cluster, inside a doAs for the user, and
 * getCSVSchema then widens each column from INTEGER to DOUBLE to STRING by its values. The Old
 * methods read up to 30 lines through the Spark context of a local JobContext. They take the first
 * line as the header via getColNames and split the rest on the literal delimiter. Both schema
 * routes type values with FireSchemaUtil.getType.
 */
package fire.httpserver;

import fire.constants.Constants;
import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.MLType;
import fire.workflowengine.FireSchema.Type;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.spark.api.java.JavaRDD;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVSchemaUtil {
	private final static Logger logger = LoggerFactory.getLogger(CSVSchemaUtil.class);

	public static SampleData getCSVSampleData(ConfigurationService configurationService, String sparkPath, String delimiter, boolean header, String userName) throws Exception {
		logger.info("getCSVSampleData called..run on cluster: " + configurationService.app_runOnCluster);

		if (configurationService.app_runOnCluster == false) {
			return CSVSchemaUtil.getCSVSampleDataCommon(configurationService, sparkPath, delimiter, header);
		}
		// run on cluster => run as a user

		// non Kerberos
		if (configurationService.kerberos_enabled == false) {
			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
				SampleData sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
					public SampleData run() throws Exception {
						return getCSVSampleDataCommon(configurationService, sparkPath, delimiter, header);
					}
				});
				return sampleData;
			} catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}

		// kerberos 

		SampleData sampleData = null;
		// Here the result starts as null, so a failed doAs whose handler returns leaves the caller
		// with null.
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
				public SampleData run() throws Exception {
					logger.info("Inside run.. ");
					// These are JVM-wide system properties; they are set before the read and stay
					// set after the call returns.
					System.setProperty("spark.yarn.keytab", configurationService.kerberos_keytab);
					System.setProperty("spark.yarn.principal", configurationService.kerberos_principal);
					SampleData sampleData = getCSVSampleDataCommon(configurationService, sparkPath, delimiter, header);
					logger.info("Got sample data .. ");
					return sampleData;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return sampleData;
	}

	private static SampleData getCSVSampleDataCommon(ConfigurationService configurationService, String sparkPath, String delimiter, boolean header) {
		logger.info("Inside the getCSVSampleDataCommon method .. path " + sparkPath);
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		logger.info("Successfully loaded HadoopConf");
		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, hadoopConfDir, configurationService.spark_sql_context, configurationService.app_vars);
		logger.info("Successfully created the jobContext");
		// Delimiter and header flag go straight to FetchSampleData; this route applies no comma
		// default, unlike the Old methods.
		SampleData sampleData = FetchSampleData.getCSVSampleData(jobContext, sparkPath, delimiter, header, Constants.NUM_ROWS_SAMPLE_DATA);
		logger.info("return getCSVSampleDataCommon method ");
		return sampleData;
	}

	public static SampleData getCSVSampleDataOld(String path, String delimiter, FireSchema currentSchema) {
		if (delimiter == null || delimiter.length() == 0) {
			delimiter = ",";
		}
		// A null configuration and fixed arguments give a local-mode context (runOnCluster false,
		// empty home dir and app vars), whatever the server's settings.
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(null);
		JobContext jobContext = ContextSingleton.createJobContext(false, "", hadoopConfDir, "SQLContext", "");
		JavaRDD<String> lines = jobContext.sc().textFile(path);

		// take(30) brings at most 30 lines from the start of the file to the driver; the first
		// line is always treated as the header.
		List<String> sampleLines = lines.take(30);

		// no lines could be read from the file
		if (sampleLines.size() == 0) {
			SampleData sampleData = new SampleData();
			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];
			return sampleData;
		}
		String firstLine = sampleLines.get(0);
		String[] cols = getColNames(firstLine, delimiter);

		SampleData sampleData = new SampleData();
		sampleData.headers = cols;

		// we will take only 5 rows sample data
		int numRows = Math.min(5, sampleLines.size() - 1);
		int numCols = cols.length;
		// Sized for at most five data rows, or fewer when the file is short; for example, a header
		// plus 3 lines gives a 3-row array.
		sampleData.cells = new String[numRows][numCols];

		int count = 0;
		// start from 1 to skip over the header line.
		for (int i = 1; i < sampleLines.size(); i++) {
			String line = sampleLines.get(i);
			// Pattern.quote makes the delimiter literal, so "|" or "." split as characters rather
			// than regex. String.split also drops trailing empty fields, so with a comma delimiter
			// "1,2," yields two fields.
			String[] arr = line.split(Pattern.quote(delimiter));
			// Only lines with exactly the header's field count are kept, and the loop returns at
			// five kept rows, so count never passes numRows.
			if (arr.length == cols.length) {
				sampleData.cells[count] = arr;
				count++;
				if (count >= 5) {
					return sampleData;
				}
			}
		}
		// rows of another field count are skipped: the sample keeps only the rows filled
		sampleData.cells = Arrays.copyOf(sampleData.cells, count);
		return sampleData;
	}

	/**
	 * Cleans each header field in order: quotes become spaces, the field is trimmed, and inner
	 * spaces become underscores. A name that parses as a double (including NaN or Infinity), is
	 * empty, or repeats an earlier cleaned name is replaced by "col" plus its index. For example,
	 * the fields "id" (quoted), 2, an empty field and id give id, col1, col2, col3.
	 */
	public static String[] getColNames(String firstLine, String delimiter) {
		String[] cols = firstLine.split(Pattern.quote(delimiter));
		HashMap<String, String> colNamesHashMap = new HashMap<String, String>();
		for (int i = 0; i < cols.length; i++) {
			cols[i] = cols[i].replace('"', ' ');
			cols[i] = cols[i].trim();
			cols[i] = cols[i].replace(' ', '_');
			// numeric header values are replaced by generated column names
			try {
				Double.parseDouble(cols[i]);
				cols[i] = "col" + i;
			} catch (Exception ex) {
			}

			if (cols[i].trim().length() == 0) {
				cols[i] = "col" + i;
			}

			// remove duplicates from colnames...
			if (colNamesHashMap.get(cols[i]) != null) {
				cols[i] = "col" + i;
			}
			colNamesHashMap.put(cols[i], cols[i]);
		}

		return cols;
	}

	/**
	 * Samples the file as the requesting user, then types the columns from those rows with
	 * getCSVSchema.
	 */
	public static FireSchema getCSVSchemaUsingDatabricksAndSparkflows(ConfigurationService configurationService, String sparkPath, String delimiter, String filterLinesContaining, boolean header, FireSchema currentSchema, String userName) throws Exception {
		logger.info("getCSVSchema:Path - "+sparkPath);
		SampleData sampleData = getCSVSampleData(configurationService, sparkPath, delimiter, header, userName);
		FireSchema schema = getCSVSchema(sampleData, header);
		logger.info("getCSVSchemaUsingDatabricksAndSparkflows completed ");
		return schema;
	}

	/**
	 * The schema of a CSV sample: the header's names, or C0, C1, ... without one; each column INTEGER, DOUBLE or
	 * STRING by its sample values. The CSV reader nodes read with it.
	 */
	public static FireSchema getCSVSchema(SampleData sampleData, boolean header) {
		FireSchema schema = new FireSchema();
		if (!header) {
			for (int i = 0; i < sampleData.headers.length; i++) {
				schema.addColumn("C" + i, Type.STRING, MLType.TEXT);
			}
		} else {
			for (int i = 0; i < sampleData.headers.length; i++) {
				schema.addColumn(sampleData.headers[i], Type.STRING, MLType.TEXT);
			}
		}
		// With no data rows, every column keeps the STRING/TEXT type set above.
		if (sampleData.cells.length == 0) {
			return schema;
		}
		// The number of typed columns comes from the first row, so every row must have at least
		// that many cells and the schema at least that many columns.
		for (int i = 0; i < sampleData.cells[0].length; i++) {
			Type curType = Type.INTEGER;
			MLType curmltype = MLType.NUMERIC;
			int j = 0;
			// Each column starts at INTEGER. A DOUBLE value widens only an INTEGER, a STRING value
			// fixes STRING for good, and other types leave the current one. For example, values
			// typed INTEGER, DOUBLE, INTEGER end as DOUBLE/NUMERIC, while INTEGER, STRING, DOUBLE
			// end as STRING/TEXT.
			for (; j < sampleData.cells.length; j++) {
				Type newType = FireSchemaUtil.getType(sampleData.cells[j][i]);
				if (newType == Type.DOUBLE && curType == Type.INTEGER) {
					curType = Type.DOUBLE;
				} else if (newType == Type.STRING) {
					curType = Type.STRING;
				}
			}
			if (curType == Type.STRING) {
				curmltype = MLType.TEXT;
			} else {
				curmltype = MLType.NUMERIC;
			}
			schema.colTypes[i] = curType;
			schema.colMLTypes[i] = curmltype;
		}
		return schema;
	}

	/**
	 * Uses the same local context and 30-line read as getCSVSampleDataOld, but builds a schema. A
	 * file with no lines gives a new FireSchema with no columns set here.
	 */
	public static FireSchema getCSVSchemaUsingSparkflowsOldCommon(String path, String delimiter, FireSchema currentSchema) {
		logger.info("getCSVSchema:Path - "+path);
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(null);

		if (delimiter == null || delimiter.length() == 0) {
			delimiter = ",";
		}
		JobContext jobContext = ContextSingleton.createJobContext(false, "", hadoopConfDir, "SQLContext", "");
		JavaRDD<String> lines = jobContext.sc().textFile(path);

		List<String> sampleLines = lines.take(30);				
		if (sampleLines.size() == 0) {
			FireSchema schema = new FireSchema();				
			return schema;
		}

		String firstLine = sampleLines.get(0);
		String[] cols = getColNames(firstLine, delimiter);

		FireSchema schema = new FireSchema();				
		schema.colNames = cols;

		Type[] types = new Type[cols.length];
		String[] formats = new String[cols.length];
		MLType[] mlTypes = new MLType[cols.length];

		// These defaults are what a header-only file gets: every column STRING/TEXT with an empty
		// format.
		for (int i = 0; i < cols.length; i++) {
			types[i] = FireSchema.Type.STRING;
			formats[i] = "";
			mlTypes[i] = MLType.TEXT;
		}

		// checking to see if we have only 1 row i.e no samples
		if (sampleLines.size() <= 1) {
			schema.colTypes = types;
			schema.colFormats = formats;
			schema.colMLTypes = mlTypes;
			return schema;
		}
		// Once data lines exist, widening restarts from INTEGER/NUMERIC with the same rules as
		// getCSVSchema. It runs over up to 29 lines and does not require matching field counts.
		for (int i = 0; i < cols.length; i++) {
			types[i] = FireSchema.Type.INTEGER;
			mlTypes[i] = MLType.NUMERIC;
		}
		for (int i = 1; i < sampleLines.size(); i++) {
			String line = sampleLines.get(i);
			String[] values = line.split(Pattern.quote(delimiter));
			// values beyond the header columns are ignored
			for (int j = 0; j < values.length && j < types.length; j++) {
				Type newType = FireSchemaUtil.getType(values[j]);
				if (newType == Type.DOUBLE && types[j] == Type.INTEGER) {
					types[j] = Type.DOUBLE;
				} else if (newType == Type.STRING) {
					types[j] = Type.STRING;
				}
				// The ML type is recomputed after each value, so it tracks the column's current
				// type.
				if (types[j] == Type.STRING) {
					mlTypes[j] = MLType.TEXT;
				} else {
					mlTypes[j] = MLType.NUMERIC;
				}
			}
		}
		schema.colTypes = types;
		schema.colFormats = formats;
		schema.colMLTypes = mlTypes;

		return schema;
	}


}
