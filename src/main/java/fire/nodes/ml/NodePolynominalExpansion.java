/*
 * Expands each vector of the input column into all monomials up to the given degree with Spark's
 * PolynomialExpansion, and forwards the result. PolynomialExpansion is a plain transformer that
 * needs no fit. getOutputSchema declares the new vector column.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.PolynomialExpansion;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Expands the vectors of the input column into a polynomial space of the given degree.
 */
public class NodePolynominalExpansion extends NodeTransformer implements Serializable
{

    private static final long serialVersionUID = 1L;

    public String inputCol;
    public String outputCol;    
    public int degree = 2;

    public NodePolynominalExpansion() {
    }

    public NodePolynominalExpansion(int id, String name) {
        super(id, name);
    }
    @Override
    public void execute(JobContext jobContext) throws Exception {

        PolynomialExpansion polyExpansion = new PolynomialExpansion();
        polyExpansion.setInputCol(inputCol);
        polyExpansion.setOutputCol(outputCol);
        
        // Spark's default degree is already 2, so the setter runs only for other values. At degree
        // 2 a vector [x, y] becomes x, x², y, xy, y², so [2, 1] gives [2, 4, 1, 2, 1].
        if(degree != 2)
        	polyExpansion.setDegree(degree);
        	
    	Dataset<Row> outDf = polyExpansion.transform(dataFrame);
        passDataFrameToNextNodesAndExecute(jobContext, outDf);
            
    }

	@Override
	public FireSchema getOutputSchema( Workflow workflow, FireSchema inputSchema )
    {
    	inputSchema.addColumn( outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT );
    	
    	return
    		inputSchema;
    }
}
