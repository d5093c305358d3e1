/*
 * Computes an equal-width histogram of one column and publishes it in two forms. The bin labels
 * with their counts, plus the min and max, go to the workflow context through histGramCal. A frame
 * of index, range and count goes to the next nodes. getOutputSchema declares the same three
 * columns that execute builds, so the two must change together.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.DoubleFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.Tuple2;

public class NodeHistoGramCal extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Passed to functions.col as a single column name.
	 */
	public String inputCols;
	/**
	 * Bin count given to Spark's histogram; the edges array it returns has one more entry than the
	 * counts array.
	 */
	public int bins;

	public NodeHistoGramCal() {

	}

	public NodeHistoGramCal(int id, String name) {
		super(id, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		Dataset<Row> inputDf = dataFrame.select(functions.col(inputCols).cast(DataTypes.DoubleType));
		// na().drop() removes rows whose value is null or NaN, including strings that failed the
		// double cast, so the histogram sees only numbers.
		Dataset<Row> nonNullDf = inputDf.na().drop();

		Tuple2<double[], long[]> histogram = nonNullDf.toJavaRDD().mapToDouble(new DoubleFunction<Row>() {
			@Override
			public double call(Row t) throws Exception {
				return Double.parseDouble(String.valueOf(t.get(0)));
			}
		}).histogram(bins);

		double[] edges = histogram._1();
		long[] counts = histogram._2();

		List<Row> rows = new ArrayList<Row>();

		Map<String, Object> summary = new LinkedHashMap<String, Object>();

		// Two decimals, or as many more as bins narrower than 0.01 need to keep their labels apart.
		double width = edges[1] - edges[0];
		// A zero width, as when every edge is equal, fails the width > 0 test and keeps scale 100.
		// A width of 0.004 gives -log10 = 2.40, ceil 3, scale 1000, so labels carry three
		// decimals.
		double scale = width > 0 && width < 0.01 ? Math.pow(10, Math.ceil(-Math.log10(width))) : 100.0;

		for (int n = 0; n < counts.length; n++) {

			// Each edge is rounded to the scale above, e.g. edges 0.123 and 1.456 give "0.12 - 1.46".
			String range = (Math.round(edges[n] * scale) / scale) + " - " + (Math.round(edges[n + 1] * scale) / scale);

			// The LinkedHashMap keeps bins in edge order for the summary; two bins with the same
			// label would share one key.
			summary.put(range, counts[n]);

			// The index is 1-based, unlike n.
			Row row = RowFactory.create(n + 1, range, counts[n]);
			rows.add(row);

		}

		// The overall min and max are the first and last edges, unrounded.
		Object min = edges[0];
		Object max = edges[edges.length - 1];

		jobContext.workflowctx().histGramCal(this, inputCols, min, max, summary);

		JavaRDD<Row> rowRDD = jobContext.sc().parallelize(rows);

		SQLContext sqlContext = new SQLContext(jobContext.sc());

		// Generate the output schema: index, range, count
		List<StructField> fields = new ArrayList<StructField>();
		fields.add(DataTypes.createStructField("index", DataTypes.IntegerType, false));
		fields.add(DataTypes.createStructField("range", DataTypes.StringType, false));
		fields.add(DataTypes.createStructField("count", DataTypes.LongType, false));

		StructType schema = DataTypes.createStructType(fields);

		Dataset<Row> outdf = sqlContext.createDataFrame(rowRDD, schema);

		passDataFrameToNextNodesAndExecute(jobContext, outdf);

	}

	@Override
	public FireSchema getOutputSchema(Workflow wf, FireSchema inputSchema) {
		// The output frame holds only the bins: index, range and count.
		FireSchema oSchema = new FireSchema();
		oSchema.addColumn("index", FireSchema.Type.INTEGER,FireSchema.MLType.NUMERIC);
		oSchema.addColumn("range", FireSchema.Type.STRING,FireSchema.MLType.TEXT);
		oSchema.addColumn("count", FireSchema.Type.LONG,FireSchema.MLType.NUMERIC);
		return oSchema;
	}

}
