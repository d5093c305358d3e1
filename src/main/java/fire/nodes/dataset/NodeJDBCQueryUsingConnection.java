/*
 * Runs a SQL query against a database over Spark's JDBC data source and hands the resulting
 * dataset to the next nodes in the workflow. execute first trims the connection fields, then
 * builds the reader options, adding user, password and driver only when they are non-empty. In
 * locally synchronous runs the query is wrapped to fetch only a few rows, and the dataset is
 * capped again afterwards. The output schema is never read from the database; it comes only from
 * the column names, types and formats stored on the node.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.util.parse.CleanField;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Node for reading Jdbc data using the Connection information
 * along with the query
 */
public class NodeJDBCQueryUsingConnection extends NodeDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    public String url = "";

    public String user = "";

    public String password = "";

    public String query = "";

    public String driver = "";

    public String[] outputColNames = new String[0];

    public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];

    public String[] outputColFormats = new String[0];

    private static final Log log = LogFactory.getLog(NodeJDBCQueryUsingConnection.class);

    public NodeJDBCQueryUsingConnection() {
    }

    /**
     * Turns null into "" and trims each connection field, so later code can test length without a
     * null check.
     */
    private void cleanFields() {
        this.url = CleanField.setEmptyStringIfNullAndTrim(url);
        this.user = CleanField.setEmptyStringIfNullAndTrim(user);
        this.password = CleanField.setEmptyStringIfNullAndTrim(password);
        this.query = CleanField.setEmptyStringIfNullAndTrim(query);
        this.driver = CleanField.setEmptyStringIfNullAndTrim(driver);
    }


    /**
     * Field names are matched case-insensitively; "dbtable" gets a fixed two-entry list and every
     * other name gets an empty list.
     */
    @Override
    public ArrayList<String> getValue1d(String fieldName) {
        if (fieldName.toLowerCase().equals("dbtable")) {
            ArrayList<String> result = new ArrayList<String>();
            result.add("sample_07");
            result.add("sample_08");
            return result;
        }
        return new ArrayList<String>();
    }

    public NodeJDBCQueryUsingConnection(int id, String name, String path) {
        super(id,name,path);
    }


    public NodeJDBCQueryUsingConnection(int id, String name, String url, String driver, String query, String cols, String ctypes, String cformats) {
        super(id, name);
        this.url = url;
        this.driver = driver;
        this.query = query;
        // Parses the delimited column, type and format strings into arrays that getOutputSchema
        // later turns back into a schema.
        FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, cformats);
        this.outputColNames = fireSchema.colNames;
        this.outputColTypes = fireSchema.colTypes;
        this.outputColFormats = fireSchema.colFormats;
    }


    /**
     * Driver and column formats keep their empty defaults here, so getTopQuery falls back to the
     * TOP form.
     */
    public NodeJDBCQueryUsingConnection(int id, String name, String url, String query, String[] cols,FireSchema.Type[] colTypes) {
        super(id, name);
        this.url = url;
        this.query = query;
        this.outputColNames = cols;
        this.outputColTypes = colTypes;
    }

    /**
     * Chooses the row-limiting form by matching the lowercased driver name: with driver
     * "com.mysql.jdbc.Driver" and query "SELECT a FROM t" it returns "SELECT a FROM t LIMIT 20",
     * and with an empty driver it returns "select top 20 * from (SELECT a FROM t) temp".
     */
    private String getTopQuery()
    {
        if(driver.toLowerCase().contains("mysql"))
        {
            return query + " LIMIT 20";
        }
        if(driver.toLowerCase().contains("postgresql"))
        {
            return query + " LIMIT 20";
        }

        return "select top 20 * from (" + query + ") temp";
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        Map<String, String> options = new HashMap<String, String>();

        // Must run before url, user, password, query and driver are read below.
        cleanFields();
        options.put("url", this.url);

        // Empty credentials are left out of the options instead of being sent as blank strings.
        if (user != null && user.length() > 0)
            options.put("user", user);

        if (password != null && password.length() > 0)
            options.put("password", password);


        String finalQuery = this.query;
        // Only locally synchronous runs get the shortened query and the log line; other runs send
        // the query as written.
        if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            finalQuery = getTopQuery();
            log.info("Running query ::" + finalQuery);
        }

        options.put("query", finalQuery);

        if (driver != null && driver.length() > 0)
            options.put("driver", driver);

        Dataset<Row> jdbcDF = jobContext.sqlctx().read().format("jdbc").options(options).load();

        // Caps the rows a second time with the job's configured count, which may be lower than the
        // 20 rows the query asks for.
        if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
            jdbcDF = jdbcDF.limit(jobContext.numRowsForLocallySynchronous);

        jobContext.workflowctx().out(this, "Executed Query: \n" + finalQuery);

        passDataFrameToNextNodesAndExecute(jobContext, jdbcDF);
    }


    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
        schema.setColMLTypes();
        return schema;
    }
}
