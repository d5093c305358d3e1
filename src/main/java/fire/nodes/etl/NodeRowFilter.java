/*
 * Keeps only the rows that satisfy a SQL condition string after job parameters in it are
 * substituted. getOutputSchema passes the input schema through unchanged.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeRowFilter extends NodeETL {

    private static final long serialVersionUID = 1L;

    public String conditionExpr = ""; // Conditional criteria to apply on new dataset

    public NodeRowFilter() {
    }

    public NodeRowFilter(int id, String nm) {
        super(id, nm);
    }

    public NodeRowFilter(int id, String nm, String conditionExpr) {
        super(id, nm);
        this.conditionExpr = conditionExpr;
    }

    @Override
    public void execute(JobContext jobContext)
            throws Exception {

        // The substituted text is written back into conditionExpr, so a later execute on the same
        // node starts from the already replaced expression. Spark parses the result as a boolean
        // SQL expression, for example "age > 30".
        String jobContextReplacedExpr = jobContext.replaceParameters(conditionExpr);
        conditionExpr = jobContextReplacedExpr;

        Dataset<Row> filteredDF = dataFrame.filter(conditionExpr);
        this.passDataFrameToNextNodesAndExecute(jobContext, filteredDF);
    }

    // Filtering keeps the input schema unchanged
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        return inputSchema;
    }
}
