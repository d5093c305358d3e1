/*
 * Runs one or more semicolon-separated Spark SQL statements against the incoming dataset, which is
 * registered as a temporary view named by tempTable. The result of the last statement is passed
 * on. The output schema does not come from the input: getOutputSchema builds it from the
 * configured column names, types and formats.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSQL extends NodeETL {

    private static final Logger logger = LoggerFactory.getLogger(NodeSQL.class);

    private static final long serialVersionUID = 1L;

    public String[] outputColNames = new String[0];
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
    public String[] outputColFormats = new String[0];

    public String tempTable = "fire_temp_table";

    public String sql = "";

    public NodeSQL() {
    }

    public NodeSQL(int id, String nm) {
        super(id, nm);
    }

    public NodeSQL(int id, String nm, String[] cols) {
        super(id, nm);
        outputColNames = cols;
    }

    /**
     * Hands the column names, types and formats, given as strings, to FireSchema for parsing and
     * keeps the three parsed arrays.
     */
    public NodeSQL(int id, String nm, String cols, String ctypes, String cformats) {
        super(id, nm);

        FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);

        outputColNames = fireSchema.colNames;
        outputColTypes = fireSchema.colTypes;
        outputColFormats = fireSchema.colFormats;
    }

    @Override
    public void execute(JobContext jobContext)
            throws Exception {
        logger.info("----------Registering temp table : " + tempTable);
        dataFrame.registerTempTable(tempTable);

        Dataset<Row> result = null;

        if (sql == null || sql.isEmpty()) {
            throw new IllegalArgumentException("There is no sql command for executions.");
        }

        // Splitting on ";" leaves blank pieces, which are skipped, so "select * from
        // fire_temp_table;" runs a single statement. Statements run in order and only the last
        // result is kept. If every piece is blank, result stays null and null is passed on.
        String[] statements = sql.split(";");
        for (String statement : statements) {
            if (statement.trim().length() == 0) {
                continue;
            }

            if (jobContext.debug) {
                jobContext.workflowctx().out(this, "Running SQL : " + statement);
            }

            logger.info("----------Executing SQL : " + statement);
            result = jobContext.session().sql(statement);
        }

        jobContext.workflowctx().out(this, "SQL Statement: \n" + sql);


        this.passDataFrameToNextNodesAndExecute(jobContext, result);

    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
        schema.setColMLTypes();
        return schema;
    }

}
