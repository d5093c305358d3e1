/*
 * Runs the ML nodes in workflows made with the TestUtil helpers over twenty generated rows. Each
 * test checks the frames left on nodes, the models they hand on and the JSON messages they post.
 * data(id) builds the CSV reader node, rformula(id) the RFormula node that derives label and
 * features from y, x1 and x2, and tree() the fields shared by the tree estimators. msgs(id, type)
 * filters the recorded messages by node id and type. One test also runs a workflow synchronously
 * up to a chosen node to capture the output schema it reports.
 */
package fire.nodes.ml;

import static fire.TestUtil.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fire.TestUtil;
import fire.context.ContextSingletonHelper;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;
import fire.workflowui.WorkflowSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.ml.feature.CountVectorizerModel;
import org.apache.spark.ml.tuning.CrossValidatorModel;
import org.apache.spark.ml.tuning.TrainValidationSplitModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The ML nodes in workflows as the UI sends them, on 20 rows made here.
 */
public class MLWorkflowTest {

	/** A CSV reader node: y is yes/no (label 1 every other row), x3 and s have nulls. */
	static String data(int id) throws Exception {
		StringBuilder sb = new StringBuilder("y,x1,x2,x3,cat,s,doc,user,item,rating\n");
		for (int i = 0; i < 20; i++) {
			// l alternates 0 and 1. x1 = l*3 + (i%5)*0.3 keeps the classes apart: 0 to 1.2 for no,
			// 3 to 4.2 for yes.
			int l = i % 2;
			// x3 is empty in 7 rows (i % 3 == 0) and s in 5 rows (i % 4 == 0). Each class has its
			// own doc sentence, and rating stays in 1 to 5. The (i % 4, i % 5) pairs for user and
			// item differ on all 20 rows.
			sb.append(l == 1 ? "yes" : "no").append(',').append(l * 3 + i % 5 * 0.3).append(',').append(i % 4 + 0.5)
					.append(',').append(i % 3 == 0 ? "" : String.valueOf(i)).append(',').append("abc".charAt(i % 3))
					.append(',').append(i % 4 == 0 ? "" : "s" + l).append(',')
					.append(l == 1 ? "the dog ran far" : "a cat sat still").append(',').append(i % 4).append(',')
					.append(i % 5).append(',').append((i % 4 + i % 5) % 5 + 1).append('\n');
		}
		// y, cat, s and doc are strings and user and item integers. The empty fields come through
		// as nulls that the missing-value nodes fill.
		return TestUtil.readCsv(id, TestUtil.csv(sb.toString()), "y x1 x2 x3 cat s doc user item rating",
				"string double double double string string string integer integer double");
	}

	static String rformula(int id) {
		return node(id, NodeRFormula.class, "formula", "y ~ x1 + x2", "featuresCol", "features", "labelCol", "label");
	}

	/**
	 * Fields every tree estimator gets, as name/value pairs. more appends estimator-specific
	 * pairs, and a null impurity, as tree(null) passes, leaves that field unset.
	 */
	static Object[] tree(String impurity, Object... more) {
		List<Object> l = new ArrayList<Object>(Arrays.asList("labelCol", "label", "featuresCol", "features",
				"maxDepth", 3, "maxBins", 32, "impurity", impurity, "minInstancesPerNode", 1, "checkpointInterval", 10,
				"maxMemoryInMB", 256, "subsamplingRate", 1.0, "stepSize", 0.1, "maxIter", 3, "numTrees", 3, "seed", 1));
		l.addAll(Arrays.asList(more));
		return l.toArray();
	}

	static String ss(int id) {
		return node(id, NodeSummaryStatistics.class);
	}

	/** The messages of the last run from node id of that type. */
	static List<JsonObject> msgs(int id, String type) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (String m : TestUtil.messages) {
			JsonObject o = JsonParser.parseString(m).getAsJsonObject();
			// Every recorded message is parsed, so each must be a JSON object with an id and a
			// type.
			if (o.get("id").getAsInt() == id && o.get("type").getAsString().equals(type)) {
				result.add(o);
			}
		}
		return result;
	}

	static List<String> cols(Workflow wf, int id) {
		return Arrays.asList(wf.getNode(id).dataFrame.columns());
	}

	@Test
	public void treeModelsPredictEvaluateAndSchemas() throws Exception {
		String json = TestUtil.workflow(new String[] { data(1), rformula(2),
				node(3, NodeDecisionTreeClassifier.class, tree("gini")), node(4, NodePredict.class),
				node(5, NodeBinaryClassificationEvaluator.class, "labelCol", "label", "metricName", "areaUnderROC"),
				node(6, NodeDecisionTreeRegression.class, tree("variance")), node(7, NodePredict.class),
				node(8, NodeRegressionEvaluator.class, "labelCol", "label", "metricName", "rmse"),
				node(9, NodeGBTClassifier.class, tree("variance", "lossType", "logistic")),
				node(10, NodeGBTRegression.class, tree("variance", "lossType", "squared")),
				node(11, NodeRandomForestClassifier.class, tree("gini")),
				node(12, NodeRandomForestRegression.class, tree("variance")) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }, new int[] { 4, 5 }, new int[] { 2, 6 },
				new int[] { 6, 7 }, new int[] { 7, 8 }, new int[] { 2, 9 }, new int[] { 2, 10 }, new int[] { 2, 11 },
				new int[] { 2, 12 });
		Workflow wf = TestUtil.run(json);
		// Each of the six estimators posts exactly one model message.
		for (int id : new int[] { 3, 6, 9, 10, 11, 12 }) {
			assertEquals("model of node " + id, 1, msgs(id, "model").size());
		}
		assertEquals(1, msgs(10, "gbtRegressionModel").size());
		assertEquals(1, msgs(11, "randomForestClassificationModel").size());
		assertEquals(1, msgs(12, "randomForestRegressionModel").size());
		// Predict adds the classifier's three output columns before the evaluator sees the frame.
		assertTrue(cols(wf, 5).containsAll(Arrays.asList("prediction", "rawPrediction", "probability")));
		assertEquals(1, msgs(5, "confusionMatrix").size());
		JsonObject eval = msgs(5, "modelEvaluation").get(0).getAsJsonObject("content");
		// The evaluation names the model the evaluator received, by its uuid.
		assertEquals(wf.getNode(5).mlmodel.uuid, eval.get("model_uuid").getAsString());
		assertEquals("Accuracy", eval.get("metrics_type").getAsString());
		assertEquals("RMSE", msgs(8, "modelEvaluation").get(0).getAsJsonObject("content").get("metrics_type")
				.getAsString());

		// getInputSchemaOfNode after NodePredict: NodePredict's getOutputSchema after a classifier
		List<String> predicted = Arrays.asList(wf.getInputSchema(wf, 5).get(0).colNames);
		assertTrue(predicted.containsAll(Arrays.asList("features", "prediction", "rawPrediction", "probability")));

		// getOutputSchemaOfNode on the predictor: a synchronous run that stops there
		final FireSchema[] schema = new FireSchema[1];
		// schema is a one-element array so the anonymous context can hand out what it receives.
		// Each execute below overwrites it.
		JobContext jc = ContextSingletonHelper.createJobContext(false, "", "", JobContext.RUNNING_LOCALLY_SYNCHRONOUS,
				"", new TestUtil.RecordingContext() {
					private static final long serialVersionUID = 1L;

					@Override
					public void setOutputSchema(FireSchema s) {
						schema[0] = s;
					}
				}, "test");
		jc.userName = "test";
		// Stops at node 3, the decision tree. With gettingOutputSchmemaOfNode set, the tree's
		// output schema arrives through setOutputSchema.
		jc.executeTillNodeId = 3;
		jc.gettingOutputSchmemaOfNode = true;
		WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(json, "").execute(jc);
		// The tree's output keeps the input columns and adds RFormula's features and label.
		assertTrue(Arrays.asList(schema[0].colNames).containsAll(Arrays.asList("x1", "features", "label")));
		// and on NodePredict, which gets no model in a synchronous run: the schema it declares
		jc.executeTillNodeId = 4;
		WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(json, "").execute(jc);
		assertTrue(Arrays.asList(schema[0].colNames).containsAll(Arrays.asList("features", "prediction", "probability")));
	}

	@Test
	public void unsetFieldsKeepSparkDefaults() throws Exception {
		Workflow wf = TestUtil.run(TestUtil.workflow(new String[] { data(1), rformula(2),
				node(3, NodeDecisionTreeClassifier.class, tree("gini")), node(4, NodePredict.class),
				node(5, NodeBinaryClassificationEvaluator.class, "labelCol", "label"),
				node(6, NodeDecisionTreeRegression.class, tree(null)),
				node(7, NodeQuantileDiscretizer.class, "inputCol", "x1", "outputCol", "x1q"), ss(8) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }, new int[] { 4, 5 }, new int[] { 2, 6 },
				new int[] { 1, 7 }, new int[] { 7, 8 }));
		// the evaluator's default metric, impurity and bucket count
		assertTrue(TestUtil.messages.toString().contains("areaUnderROCis :"));
		assertEquals(1, msgs(5, "modelEvaluation").size());
		assertEquals(1, msgs(6, "model").size());
		// numBuckets is left unset, so Spark's default of 2 gives two distinct buckets.
		assertEquals(2, wf.getNode(8).dataFrame.select("x1q").distinct().count());
	}

	@Test
	public void clusteringAndOtherEstimators() throws Exception {
		String json = TestUtil.workflow(new String[] { data(1), rformula(2),
				node(3, NodeKMeans.class, "featuresCol", "features", "k", 2, "maxIter", 5, "seed", 1, "tol", 0.0001,
						"initMode", "random", "initSteps", "3"),
				node(4, NodePredict.class), ss(5),
				node(6, NodeBisectingKMeans.class, "featuresCol", "features", "k", 2, "maxIter", 5, "seed", 1,
						"minDivisibleClusterSize", 1.0),
				node(7, NodeGaussianMixture.class, "featuresCol", "features", "k", 2, "maxIter", 20, "seed", 1, "tol",
						0.0001),
				node(8, NodeLDA.class, "featuresCol", "features", "k", 2, "maxIter", 2, "seed", 1, "maxTermsPerTopic", 2),
				node(9, NodeIsotonicRegression.class, "featuresCol", "features", "labelCol", "label", "isotonic", true),
				node(10, NodePCA.class, "inputCol", "features", "outputCol", "pca", "k", 1), ss(11),
				node(12, NodeALS.class, "userCol", "user", "itemCol", "item", "ratingCol", "rating", "rank", 2,
						"maxIter", 2, "numUserBlocks", 2, "numItemBlocks", 2, "seed", 1),
				node(13, NodePredict.class), ss(14) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }, new int[] { 4, 5 }, new int[] { 2, 6 },
				new int[] { 2, 7 }, new int[] { 2, 8 }, new int[] { 2, 9 }, new int[] { 2, 10 }, new int[] { 10, 11 },
				new int[] { 1, 12 }, new int[] { 12, 13 }, new int[] { 13, 14 });
		// Parsed and executed by hand so that node 8 can be given a vocabulary before the run.
		Workflow wf = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(json, "");
		// the vocabulary an upstream CountVectorizer would hand on: feature index to word
		wf.getNode(8).countVectorizerModel = new CountVectorizerModel(new String[] { "x1", "x2" });
		// Cleared so that msgs sees only this run's messages.
		TestUtil.messages.clear();
		wf.execute(TestUtil.jobContext());

		// k = 2 gives two cluster centers.
		assertEquals(2, msgs(3, "kmeansModel").get(0).getAsJsonObject("content").getAsJsonArray("clusterCenters")
				.size());
		String km = msgs(3, "model").get(0).getAsJsonObject("content").get("model_summary").getAsString();
		// The model summary is a JSON string of name/value pairs, so the initMode and initSteps
		// that were set appear as entries.
		assertTrue(km, km.contains("\"InitMode\",\"str2\":\"random\"") && km.contains("\"InitSteps\",\"str2\":\"3\""));
		// k, maxIter and tol equal to what another estimator takes by default are still set
		assertEquals(2, msgs(6, "kmeansHierarchicalModel").get(0).getAsJsonObject("content")
				.getAsJsonArray("clusterCenters").size());
		String gmm = msgs(7, "model").get(0).getAsJsonObject("content").get("model_summary").getAsString();
		assertTrue(gmm, gmm.contains("\"MaxIter\",\"str2\":\"20\"") && gmm.contains("\"Tol\",\"str2\":\"1.0E-4\""));
		// KMeans, Gaussian mixture, LDA and isotonic regression each post one model message.
		for (int id : new int[] { 3, 7, 8, 9 }) {
			assertEquals("model of node " + id, 1, msgs(id, "model").size());
		}
		assertTrue(msgs(8, "ldaModel").get(0).toString().contains("TOPIC"));
		assertTrue(cols(wf, 5).contains("prediction"));
		assertTrue(cols(wf, 11).contains("pca"));
		assertTrue(cols(wf, 14).contains("prediction"));
		// ALS is fitted on user, item and rating taken straight from node 1. Its model reaches
		// node 13, the predict node.
		assertTrue(wf.getNode(13).mlmodel.model instanceof org.apache.spark.ml.recommendation.ALSModel);
	}

	@Test
	public void transformers() throws Exception {
		Workflow wf = TestUtil.run(TestUtil.workflow(new String[] { data(1),
				node(2, NodeStringIndexer.class, "inputCols", new String[] { "cat" }, "outputCols",
						new String[] { "catIdx" }),
				node(3, NodeIndexString.class, "inputCol", "catIdx", "outputCol", "catStr"),
				node(4, NodeOneHotEncoder.class, "inputCols", new String[] { "catIdx" }, "outputCols",
						new String[] { "catVec" }),
				node(5, NodeTokenizer.class, "inputCol", "doc", "outputCol", "words"),
				node(6, NodeStopWordsRemover.class, "inputCol", "words", "outputCol", "filtered"),
				node(7, NodeReplaceMissingValueWithMean.class, "inputCols", new String[] { "x3" }),
				node(8, NodeReplaceMissingValueWithConstant.class, "colNames", new String[] { "s" }, "constants",
						new String[] { "none" }),
				rformula(9), node(10, NodeNormalizer.class, "inputCol", "features", "outputCol", "norm", "p", 1.0),
				node(11, NodePolynominalExpansion.class, "inputCol", "features", "outputCol", "poly", "degree", 2),
				node(12, NodeQuantileDiscretizer.class, "inputCol", "x1", "outputCol", "x1q", "numBuckets", 3),
				ss(13) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }, new int[] { 4, 5 }, new int[] { 5, 6 },
				new int[] { 6, 7 }, new int[] { 7, 8 }, new int[] { 8, 9 }, new int[] { 9, 10 }, new int[] { 10, 11 },
				new int[] { 11, 12 }, new int[] { 12, 13 }));
		// Node 13 receives the frame after every transformer in the chain.
		Dataset<Row> df = wf.getNode(13).dataFrame;
		assertTrue(cols(wf, 13).containsAll(
				Arrays.asList("catIdx", "catStr", "catVec", "words", "filtered", "norm", "poly", "x1q")));
		// One index for each of the categories a, b and c.
		assertEquals(3, msgs(2, "stringIndexer").get(0).getAsJsonObject("content").getAsJsonObject("indexToCategory")
				.size());
		// IndexString maps catIdx back to cat, and the two missing-value nodes left no nulls in x3
		// or s.
		assertEquals(0, df.filter("catStr <> cat or x3 is null or s is null").count());
		// The five rows with i % 4 == 0 had no s and now hold none.
		assertEquals(5, df.filter("s = 'none'").count());
		// The stop-word remover drops "the" and "a", leaving three words in each of the 20 docs:
		// dog ran far, or cat sat still.
		assertEquals(20, df.filter("size(filtered) = 3 and not array_contains(filtered, 'the')").count());
		// numBuckets 3 gives three distinct buckets of x1.
		assertEquals(3, df.select("x1q").distinct().count());
		// Row 0 has features (0, 0.5). With p = 1 that becomes (0, 1), whose L1 norm is 1.
		assertEquals(1.0, org.apache.spark.ml.linalg.Vectors.norm(df.first().getAs("norm"), 1), 1e-9);
		// Two features expanded to degree 2 give five terms: two linear, two squares and one
		// product.
		assertEquals(5, ((org.apache.spark.ml.linalg.Vector) df.first().getAs("poly")).size());
	}

	@Test
	public void statisticsAndSplit() throws Exception {
		Workflow wf = TestUtil.run(TestUtil.workflow(new String[] { data(1),
				node(2, NodeColumnsCardinality.class, "inputCols", new String[] { "cat" }, "maxValuesToDisplay", "10"),
				node(3, NodeCorrelation.class, "inputCols", new String[] { "x1", "x2" }), ss(4), ss(5),
				node(6, NodeHistoGramCal.class, "inputCols", "x1", "bins", 3), ss(7),
				node(8, NodeSummary.class, "colNames", new String[] { "x1", "x2" }), ss(9), ss(10), ss(11),
				node(12, NodeSplit.class, "splitRatio", "0.5 0.5", "seed", 7), ss(13), ss(14), node(15, NodeSplit.class),
				ss(16), ss(17) },
				new int[] { 1, 2 }, new int[] { 1, 3 }, new int[] { 3, 4 }, new int[] { 3, 5 }, new int[] { 1, 6 },
				new int[] { 6, 7 }, new int[] { 1, 8 }, new int[] { 8, 9 }, new int[] { 8, 10 }, new int[] { 1, 11 },
				new int[] { 1, 12 }, new int[] { 12, 13 }, new int[] { 12, 14 }, new int[] { 1, 15 },
				new int[] { 15, 16 }, new int[] { 15, 17 }));
		assertEquals(2, msgs(2, "barChart").size());
		assertEquals(1, msgs(3, "correlationTable").size());
		// A 2x2 matrix for x1 and x2 holds four values.
		assertEquals(4, msgs(3, "heatmap").get(0).getAsJsonObject("content").getAsJsonArray("values").size());
		assertEquals(1, msgs(3, "correlation").size());
		// Node 4 gets the input's 20 rows, and node 5 a two-row correlation frame with one row per
		// column.
		assertEquals(20, wf.getNode(4).dataFrame.count());
		assertEquals(2, wf.getNode(5).dataFrame.count());
		assertEquals(1, msgs(6, "histogram").size());
		// Three bins give a three-row histogram frame.
		assertEquals(3, wf.getNode(7).dataFrame.count());
		assertEquals(20L, msgs(8, "summary").get(0).getAsJsonObject("content").getAsJsonObject("summary")
				.getAsJsonObject("x1").get("count").getAsLong());
		assertEquals(1, msgs(8, "dataSummary").size());
		// Node 10 gets one row per summarized column, x1 and x2.
		assertEquals(2, wf.getNode(10).dataFrame.count());
		assertEquals(20, wf.getNode(11).dataFrame.count());
		// The 0.5/0.5 split with seed 7 spreads all 20 rows over its two outputs.
		assertEquals(20, wf.getNode(13).dataFrame.count() + wf.getNode(14).dataFrame.count());
		// with no split ratio: two disjoint parts of the rows
		Dataset<Row> training = wf.getNode(16).dataFrame, test = wf.getNode(17).dataFrame;
		// All 20 rows are distinct, so 20 distinct rows in the union, together with 20 rows in
		// total, means the parts cover every row without overlap.
		assertEquals(20, training.union(test).distinct().count());
		assertEquals(20, training.count() + test.count());
		// the schemas declared for the histogram's and the summary's frames are the frames'
		for (int id : new int[] { 7, 10 }) {
			FireSchema declared = wf.getInputSchema(wf, id).get(0);
			FireSchema actual = new FireSchema(wf.getNode(id).dataFrame.schema());
			assertEquals(Arrays.asList(actual.colNames), Arrays.asList(declared.colNames));
			assertEquals(Arrays.asList(actual.colTypes), Arrays.asList(declared.colTypes));
		}
	}

	@Test
	public void narrowAndSingleValueColumns() throws Exception {
		// v runs from 1.000 to 1.010 in steps of 0.002. w has one value, 7, and then nulls.
		String csv = TestUtil.csv("v,w\n1.000,7\n1.002,\n1.004,\n1.006,\n1.008,\n1.010,\n");
		TestUtil.run(TestUtil.workflow(new String[] { TestUtil.readCsv(1, csv, "v w", "double double"),
				node(2, NodeHistoGramCal.class, "inputCols", "v", "bins", 5),
				node(3, NodeSummary.class, "colNames", new String[] { "w" }) },
				new int[] { 1, 2 }, new int[] { 1, 3 }));
		// Five bins over that narrow range still give five ranges.
		assertEquals(5, msgs(2, "histogram").get(0).getAsJsonObject("content").getAsJsonObject("rangeToCount").size());
		JsonObject w = msgs(3, "summary").get(0).getAsJsonObject("content").getAsJsonObject("summary")
				.getAsJsonObject("w");
		// With a single value, the deviation and variance come out NaN, not 0.
		assertTrue(w.toString(), Double.isNaN(w.get("stdev").getAsDouble()) && Double.isNaN(w.get("variance").getAsDouble()));
	}

	@Test
	public void pipelineWithPmmlExport() throws Exception {
		// The file is filled with known content so the runs below show whether it was overwritten.
		File pmml = File.createTempFile("fire", ".pmml");
		pmml.deleteOnExit();
		Files.write(pmml.toPath(), "kept".getBytes("UTF-8"));
		String[] nodes = new String[] { data(1), rformula(2), node(3, NodeDecisionTreeClassifier.class, tree("gini")),
				node(4, NodePipeline.class), node(5, NodePMMLExport.class, "path", pmml.getAbsolutePath()),
				node(6, NodePredict.class), ss(7) };
		int[][] edges = new int[][] { { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 5 }, { 4, 6 }, { 6, 7 } };
		// an existing file is kept without overwrite, and a path that cannot be written fails the run
		assertThrows(IOException.class, () -> TestUtil.run(TestUtil.workflow(nodes, edges)));
		assertEquals("kept", new String(Files.readAllBytes(pmml.toPath()), "UTF-8"));
		// A path under a regular file cannot be created, so this run fails too.
		nodes[4] = node(5, NodePMMLExport.class, "path", new File(pmml, "x.pmml").getPath());
		assertThrows(IOException.class, () -> TestUtil.run(TestUtil.workflow(nodes, edges)));
		// With overwrite set, the run succeeds and replaces the content with PMML.
		nodes[4] = node(5, NodePMMLExport.class, "path", pmml.getAbsolutePath(), "overwrite", true);
		Workflow wf = TestUtil.run(TestUtil.workflow(nodes, edges));
		assertEquals(2, msgs(4, "pipelineModel").get(0).getAsJsonArray("content").size());
		assertTrue(cols(wf, 7).containsAll(Arrays.asList("features", "prediction", "probability")));
		String xml = new String(Files.readAllBytes(pmml.toPath()), "UTF-8");
		// The export holds the decision tree as a PMML TreeModel.
		assertTrue(xml.contains("<PMML") && xml.contains("TreeModel"));
	}

	@Test
	public void crossValidationAndTrainValidationSplit() throws Exception {
		Workflow wf = TestUtil.run(TestUtil.workflow(new String[] { data(1), rformula(2), ss(3),
				node(4, NodeDecisionTreeClassifier.class, tree("gini")),
				node(5, NodeBinaryClassificationEvaluator.class, "labelCol", "label", "metricName", "areaUnderROC"),
				node(6, NodeCrossValidator.class, "numFolds", 2), node(7, NodePredict.class),
				node(8, NodeBinaryClassificationEvaluator.class, "labelCol", "label", "metricName", "areaUnderPR"),
				node(9, NodeDecisionTreeRegression.class, tree("variance", "maxDepthGrid", "1 2")),
				node(10, NodeRegressionEvaluator.class, "labelCol", "label", "metricName", "rmse"),
				node(11, NodeTrainValidationSplit.class, "trainRatio", 0.7), node(12, NodePredict.class),
				node(13, NodeRegressionEvaluator.class, "labelCol", "label", "metricName", "mae") },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }, new int[] { 4, 5 }, new int[] { 5, 6 },
				new int[] { 6, 7 }, new int[] { 7, 8 }, new int[] { 3, 9 }, new int[] { 9, 10 }, new int[] { 10, 11 },
				new int[] { 11, 12 }, new int[] { 12, 13 }));
		// the estimators and the evaluators were handed on: neither fitted nor evaluated themselves
		for (int id : new int[] { 4, 5, 9, 10 }) {
			assertEquals(0, msgs(id, "model").size() + msgs(id, "modelEvaluation").size());
		}
		CrossValidatorModel cv = (CrossValidatorModel) wf.getNode(8).mlmodel.model;
		// Node 4 has no parameter grid, so cross-validation averages a metric for a single
		// parameter map.
		assertEquals(1, cv.avgMetrics().length);
		TrainValidationSplitModel tvs = (TrainValidationSplitModel) wf.getNode(13).mlmodel.model;
		// maxDepthGrid "1 2" gives two parameter maps, with one validation metric each.
		assertEquals(2, tvs.validationMetrics().length);
		// Node 8 evaluates the cross-validator's model, which reaches it through NodePredict.
		assertNotNull(msgs(8, "confusionMatrix").get(0));
		assertEquals(1, msgs(8, "modelEvaluation").size());
		assertEquals(1, msgs(13, "modelEvaluation").size());
	}
}
