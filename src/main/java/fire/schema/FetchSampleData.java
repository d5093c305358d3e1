/*
 * Reads a small sample from CSV, JSON, Parquet, Avro, Excel or JDBC sources through the job
 * context and turns it into a SampleData of column headers and string cells. Each source method
 * loads a dataframe with that format's reader, takes numTake rows (five in the overloads without
 * numTake), names the headers from a FireSchema built on the dataframe's struct type, and
 * stringifies every cell. The JDBC path goes through getJDBCDataset, which builds reader options
 * and wraps the table in a row-limiting subquery chosen by getTopQuery from the table text and the
 * driver name. Null cells become "null" in the CSV, Excel and JDBC methods but empty strings in
 * the JSON, Parquet and Avro ones.
 */
package fire.schema;

import fire.context.JobContext;
import fire.util.parse.CleanField;
import fire.workflowengine.FireSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchSampleData {
	private static final Logger logger = LoggerFactory.getLogger(FetchSampleData.class);


	public static SampleData getCSVSampleData(JobContext jobContext, String path, String delimiter, boolean header){
		return getCSVSampleData(jobContext, path, delimiter, header, 5);
	}
	
	public static SampleData getCSVSampleData(JobContext jobContext, String path, String delimiter, boolean header, int numTake){		
		// With schema inference off, every CSV column is read as text; header decides whether the
		// first line supplies column names.
		Dataset<Row> tdf = jobContext.session()
				.read()
				.format("com.databricks.spark.csv")
				.option("header", String. valueOf(header))
				.option("inferSchema", "false")
				.option("delimiter", delimiter)
				.load(path);
		
		Row[] rows = (Row[]) tdf.take(numTake);
		int numrows = rows.length;
		
		SampleData sampleData = new SampleData();
		
		// With no rows there are no headers either, even if the file has a header line, because
		// the column count is taken from the first row.
		if(numrows == 0) {
			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];
			return sampleData;
		}

		
		Row  firstrow = rows[0];
		// The column count comes from the first sampled row; every row of one dataframe has the
		// same width.
		int   numcols = firstrow.size(); 
		
		sampleData.headers = new String[numcols];
		sampleData.cells   = new String[numrows][numcols];
		
		StructType structType = tdf.schema();
		FireSchema schema = new FireSchema(structType);
		
		for(int i=0; i<numcols; i++) {
			sampleData.headers[i] = schema.colNames[i];
		}
		
		Row r = null;
		
		for(int i=0; i<numrows; i++) {
			r = rows[i]; 
			
			for(int j=0; j<numcols; j++) {
				// String concatenation turns a null cell into the text "null", unlike the JSON,
				// Parquet and Avro methods, which store "".
				sampleData.cells[i][j] = "" + r.getAs(j);
			}
		}
		logger.info("return getCSVSampleData method.");
		return sampleData;
	}
	
	public static SampleData getJsonSampleData(JobContext jobContext, String path){
		return getJsonSampleData(jobContext, path, 5);
	}
	
	public static SampleData getJsonSampleData(JobContext jobContext, String path, int numTake){
		SampleData sampleData = new SampleData();
	    // Headers come from the schema Spark reads for the JSON source, so they are filled even
	    // when no rows are returned.
	    Dataset<Row> jsonFile = jobContext.session().read().json(path);
		StructType structType = jsonFile.schema();
		FireSchema schema = new FireSchema(structType);
		
		sampleData.headers = schema.colNames;
		
		Row[] rows = (Row[]) jsonFile.take(numTake);
		int numRows = rows.length;
		// The width follows the header count, so an empty source gives a zero-row array instead of
		// the early return used for CSV.
		sampleData.cells = new String[numRows][sampleData.headers.length];
		
		for(int i=0; i<rows.length; i++) {
			String[] arr = new String[sampleData.headers.length];
        	Row row = rows[i];
        	for(int j=0; j<arr.length; j++) {
        		// Defaulting to "" keeps a null field as an empty cell rather than the text
        		// "null".
        		arr[j] = "";	
        		if(row.getAs(j) != null) {
        			arr[j] = row.getAs(j).toString();	
        		}        		
			}        	
        	sampleData.cells[i] = arr;
        }
				
		return sampleData;	
	}
	
	public static SampleData getParquetSampleData(JobContext jobContext, String path){
		return getParquetSampleData(jobContext, path, 5);
	}
	
	public static SampleData getParquetSampleData(JobContext jobContext, String path, int numTake){
		SampleData sampleData = new SampleData();
	    Dataset<Row> parquetFile = jobContext.session().read().parquet(path);
		StructType structType = parquetFile.schema();
		FireSchema schema = new FireSchema(structType);
		
		// Parquet files carry their own schema, so headers are set even when zero rows are taken.
		sampleData.headers = schema.colNames;
		
		List<Row> rows = parquetFile.takeAsList(numTake);
		int numRows = rows.size();
		sampleData.cells = new String[numRows][sampleData.headers.length];
		
		for(int i=0; i<rows.size(); i++) {
			String[] arr = new String[sampleData.headers.length];
            Row row = rows.get(i);
            for(int j=0; j<arr.length; j++) {
        		if(row.getAs(j) != null)
            	arr[j] = row.getAs(j).toString();
        		else
        		arr[j] ="";	
			}            
            sampleData.cells[i] = arr;
        }
						
		return sampleData;
	}
	
	public static SampleData getAvroSampleData(JobContext jobContext, String path){
		return getAvroSampleData(jobContext, path, 5);
	}
	
	public static SampleData getAvroSampleData(JobContext jobContext, String path, int numTake){
		SampleData sampleData = new SampleData();

		// Avro is read through the SQL context, using the external Avro data source format name.
		Dataset<Row> avroFile = jobContext.sqlctx()
                .read()
                .format("com.databricks.spark.avro")
                .load(path);
		
	    StructType structType = avroFile.schema();
		FireSchema schema = new FireSchema(structType);
		
		sampleData.headers = schema.colNames;
		
		List<Row> rows = avroFile.takeAsList(numTake);
		int numRows = rows.size();
		sampleData.cells = new String[numRows][sampleData.headers.length];
		
		for(int i=0; i<rows.size(); i++) {
			String[] arr = new String[sampleData.headers.length];
            Row row = rows.get(i);
            for(int j=0; j<arr.length; j++) {
        		if(row.getAs(j) != null)
            	arr[j] = row.getAs(j).toString();
        		else
        		arr[j] ="";	
			}            
            sampleData.cells[i] = arr;
        }
						
		return sampleData;
	}
	
	public static SampleData getExcelSampleData(JobContext jobContext, String path, String delimiter, boolean header, int numTake) {	

		// The path goes in as the location option, so load takes no argument; the reader is
		// limited to columns 0 through 99, and header decides whether the first row gives names.
		Dataset<Row> tdf = jobContext
				.session()
				.read()
				.format("com.crealytics.spark.excel")
				.option("useHeader", String.valueOf(header))
				.option("treatEmptyValuesAsNulls", "false")
				.option("inferSchema", "false")
				.option("location", path)
				.option("addColorColumns", "False")
				.option("startColumn", 0L)
				.option("endColumn", 99L)
				.load();
		
		Row[] rows = (Row[]) tdf.take(numTake);
		int numrows = rows.length;
		
		SampleData sampleData = new SampleData();
		
		if(numrows == 0) {
			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];
			return sampleData;
		}

		
		Row  firstrow = rows[0];
		int   numcols = firstrow.size(); 
		
		sampleData.headers = new String[numcols];
		sampleData.cells   = new String[numrows][numcols];
		
		StructType structType = tdf.schema();
		FireSchema schema = new FireSchema(structType);
		
		for(int i=0; i<numcols; i++) {
			sampleData.headers[i] = schema.colNames[i];
		}
		
		Row r = null;
		
		for(int i=0; i<numrows; i++) {
			r = rows[i]; 
			
			// As in the CSV method, a null cell becomes the text "null" through concatenation.
			for(int j=0; j<numcols; j++) {
				sampleData.cells[i][j] = "" + r.getAs(j);
			}
		}
		
		return sampleData;
	}

	public static SampleData getJDBCSampleData(JobContext jobContext, String url,String user, String password, String dbtable, String driver) {	
		return getJDBCSampleData(jobContext,url,user,password,dbtable,driver,5);
	}
	private void cleanFields() {
		
	}
	/**
	 * Builds the subquery passed as the JDBC dbtable option so that at most 20 rows are fetched.
	 * Drivers containing mysql get LIMIT without "as", drivers containing postgresql get LIMIT
	 * with "as", and any other driver gets TOP 20. Example: dbtable "city" with driver
	 * "org.postgresql.Driver" gives "(select * from city LIMIT 20) as sample_rows".
	 */
	private static String getTopQuery(String dbtable, String driver) {
		  // select *  from Employees where RowNum BETWEEN 0 AND 3 for oracle driver
		  // SELECT TOP 10 * FROM Person  SqlServerDriver
		  // (select * from city LIMIT 10 ) sample_rows postgres or mysql
		String query="";
		// This check runs before the driver checks, so a dbtable holding "select " always gets the
		// LIMIT form, whatever the driver.
		if(dbtable.toLowerCase().contains("select ")) {
			query = "(select * from " + dbtable + " LIMIT 20) as sample_rows";
			return(query);
		}
		if(driver.toLowerCase().contains("mysql")) {
			query = "(select * from " + dbtable + " LIMIT 20) sample_rows";
			return (query );
		}
		if(driver.toLowerCase().contains("postgresql")) {
			query = "(select * from " + dbtable + " LIMIT 20) as sample_rows";
			return (query );
		}
	   	query = "(select top 20 * from " + dbtable + ") as sample_rows";
		return(query);
		
	}
	public static Dataset<Row> getJDBCDataset(JobContext jobContext, String url, String user, String password, String dbtable, String driver) {
		
		
		
		url = CleanField.setEmptyStringIfNullAndTrim(url);
		user = CleanField.setEmptyStringIfNullAndTrim(user);
		password = CleanField.setEmptyStringIfNullAndTrim(password);
		dbtable = CleanField.setEmptyStringIfNullAndTrim(dbtable);
		driver = CleanField.setEmptyStringIfNullAndTrim(driver);
		Map<String,String> options	= new HashMap<String, String>();
		options.put("url", url);
		// user, password and driver become reader options only when non-empty after cleaning, so
		// blank fields are left to the JDBC source's defaults.
		if (user!=null && user.length()>0)
		options.put("user", user);
		if (password!=null && password.length()>0)
		options.put("password", password);
		// oracle: select *  from Employees where RowNum BETWEEN 1 AND 3 
		// sql server :  SELECT TOP 10 * FROM Person
		// mysql and postgres : select * from city LIMIT 10 
		String query =dbtable;
		query=getTopQuery(query,driver);
		System.out.println(query);
		options.put("dbtable", query);
		if (driver!=null && driver.length()>0)
		  options.put("driver", driver);
		// Spark reads through its JDBC data source, treating the limiting subquery as the table to
		// load.
		Dataset<Row> jdbcDF = jobContext.sqlctx().read().format("jdbc").options(options).load();
		
		return(jdbcDF);
		
	}
	public static SampleData getJDBCSampleData(JobContext jobContext, String url,String user, String password, String dbtable, String driver,int numTake) {	
		
		Dataset<Row> jdbcDF = getJDBCDataset(jobContext, url, user, password, dbtable, driver);
		
		// Because of the 20-row subquery, a numTake above 20 still returns at most 20 rows; for
		// example, numTake 50 yields 20 at most.
		Row[] rows = (Row[]) jdbcDF.take(numTake);
		System.out.println("Number of rows : "+rows.length);
		int numrows = rows.length;
		
		SampleData sampleData = new SampleData();
		
		if(numrows == 0) {
			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];
			return sampleData;
		}

		
		Row  firstrow = rows[0];
		// The column count again comes from the first row, and the early return above guarantees
		// that row exists.
		int   numcols = firstrow.size(); 
		
		sampleData.headers = new String[numcols];
		sampleData.cells   = new String[numrows][numcols];
		
		StructType structType = jdbcDF.schema();
		FireSchema schema = new FireSchema(structType);
		
		for(int i=0; i<numcols; i++) {
			sampleData.headers[i] = schema.colNames[i];
		}
		
		Row r = null;
		
		for(int i=0; i<numrows; i++) {
			r = rows[i]; 
			
			for(int j=0; j<numcols; j++) {
				// Null values become the text "null" here, matching the CSV and Excel methods.
				sampleData.cells[i][j] = "" + r.getAs(j);
			}
		}
		
		return sampleData;
	}

}
