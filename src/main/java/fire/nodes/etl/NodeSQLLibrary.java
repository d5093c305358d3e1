/*
 * Runs the semicolon-separated Spark SQL statements held in code against the incoming dataset,
 * which is exposed as a temporary view named by tempTable. The result of the last statement is
 * passed to the next nodes. getOutputSchema describes that output from the configured column
 * names, types and formats rather than from the input schema.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSQLLibrary extends NodeETL {

    private static final Logger logger = LoggerFactory.getLogger(NodeSQLLibrary.class);

    private static final long serialVersionUID = 1L;

    public String[] outputColNames = {};
    public FireSchema.Type[] outputColTypes = {};
    public String[] outputColFormats = {};

    public String tempTable = "fire_temp_table";

    public String library = "";
    public String code = "";

    public NodeSQLLibrary() {
    }

    public NodeSQLLibrary(int id, String nm) {
        super(id, nm);
    }

    public NodeSQLLibrary(int id, String nm, String[] cols) {
        super(id, nm);
        this.outputColNames = cols;
    }

    /**
     * Hands the column names, types and formats, given as strings, to FireSchema for parsing and
     * keeps its three parsed arrays.
     */
    public NodeSQLLibrary(int id, String nm, String cols, String ctypes, String cformats) {
        super(id, nm);

        FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);

        this.outputColNames = fireSchema.colNames;
        this.outputColTypes = fireSchema.colTypes;
        this.outputColFormats = fireSchema.colFormats;
    }


    @Override
    public void execute(JobContext jobContext)
            throws Exception {
        logger.info("----------Registering temp table : " + tempTable);
        dataFrame.registerTempTable(tempTable);

        Dataset<Row> result = null;


        // Blank pieces between semicolons are skipped. When code is empty or holds only
        // semicolons, no statement runs, result stays null, and null is what the next nodes
        // receive.
        String[] statements = code.split(";");
        for (String statement : statements) {
            if (statement.trim().length() == 0) continue;

            if (jobContext.debug) {
                jobContext.workflowctx().out(this, "Running SQL : " + statement);
            }
            logger.info("----------Executing SQL : " + statement);
            result = jobContext.session().sql(statement);
        }


        this.passDataFrameToNextNodesAndExecute(jobContext, result);

    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // Built from the configured arrays on every call, so the inputSchema argument has no
        // effect on the result.
        FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
        schema.setColMLTypes();
        return schema;
    }

}
