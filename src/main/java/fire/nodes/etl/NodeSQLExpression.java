/*
 * Adds or overwrites columns, each computed by a Spark SQL expression; the expression and the
 * output column share the same array index. Each step selects all columns plus one expression from
 * a temporary view named "tempTable" and re-registers the result under that name. Later
 * expressions can therefore use columns made by earlier ones. With no output columns, out stays
 * null and null is passed on.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.schemautil.SchemaUtilScala;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeSQLExpression extends NodeETL implements Serializable {

    public String[] outputCols = {};
    public String[] expressions = {};

    public NodeSQLExpression() {


    }

    public NodeSQLExpression(int id, String name) {
        super(id, name);

    }

    public NodeSQLExpression(int id, String nm, String[] outputCols, String[] expressions) {

        super(id, nm);

        this.outputCols = outputCols;
        this.expressions = expressions;
    }

    @Override
    public void execute(JobContext jobContext)
            throws Exception {
        dataFrame.registerTempTable("tempTable");


        Dataset<Row> out = null;

        dataFrame.schema();
        for (int i = 0; i < this.outputCols.length; i++) {
            boolean exist = doesExist(out == null ? dataFrame : out, this.outputCols[i]);
            // An existing column is first computed under a "__temp" name, then the old column is
            // dropped and the new one renamed, which moves it to the last position. For example,
            // price with "price * 2" yields price__temp, and then price again.
            if (exist) {  //modify existing column
                String tempColName = outputCols[i] + "__temp";
                out = jobContext.session().sql("select *," + expressions[i] + " as " + tempColName + " from tempTable");
                out = out.drop(this.outputCols[i]);
                out = out.withColumnRenamed(tempColName, this.outputCols[i]);
            } else {  // add new col
                out = jobContext.session().sql("select *," + expressions[i] + " as " + outputCols[i] + " from tempTable");
            }
            out.registerTempTable("tempTable");

        }

        this.passDataFrameToNextNodesAndExecute(jobContext, out);

    }

    private boolean doesExist(Dataset<Row> ds, String col) {
        return SchemaUtilScala.hasColumn(ds, col);
    }
}
