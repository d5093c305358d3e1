/*
 * Configures a Spark LDA topic model from the public fields, then either hands it to later nodes
 * as a pipeline stage, estimator or param map, or fits it on the node's dataFrame. After a fit it
 * takes the top maxTermsPerTopic terms of each topic. When a countVectorizerModel is available, it
 * turns their indices into words and sends a two-column topic table to outLdaModel. It then
 * registers the model and reports an OutputModel; the unchanged dataFrame is passed on, as on the
 * hand-off path.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.schemautil.SchemaUtil;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.ml.clustering.LDA;
import org.apache.spark.ml.clustering.LDAModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class NodeLDA extends NodeEstimator implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(NodeLDA.class);
	private static final long serialVersionUID = 1L;

	/**
	 * The field initializers match the values execute compares against, so untouched fields skip
	 * their setters and keep Spark's settings.
	 */
	public int checkpointInterval = 10;
	public String featuresCol = "features";
	public int k = 10;
	public int maxIter = 20;
	public String optimizer;
	public Long seed;
	public double subsamplingRate = 0.05;
	public String topicDistributionCol;
	/**
	 * The number of terms kept per topic by describeTopics; with the initial 1, each topic shows
	 * only its top term.
	 */
	public int maxTermsPerTopic = 1;

	public NodeLDA() {

	}

	public NodeLDA(int id, String name) {
		super(id, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		LDA lda = new LDA();

		if (featuresCol != null && featuresCol.trim().length() > 0) {
			lda.setFeaturesCol(featuresCol);
		}

		if (topicDistributionCol != null && topicDistributionCol.trim().length() > 0) {
			lda.setTopicDistributionCol(topicDistributionCol);
		}

		if (k != 10) {
			lda.setK(k);
		}

		if (maxIter != 20) {
			lda.setMaxIter(maxIter);
		}

		if (optimizer != null && optimizer != "online") {
			lda.setOptimizer(optimizer);
		}

		if (checkpointInterval != 10) {
			lda.setCheckpointInterval(checkpointInterval);
		}

		if (subsamplingRate != 0.05) {
			lda.setSubsamplingRate(subsamplingRate);
		}

		if (seed != null) {
			lda.setSeed(seed);
		}

		// All three hand-off calls run in turn, even when an earlier one returns true; fitting
		// happens only when none of them took the LDA.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, lda);

		boolean passedEstimator = passEstimatorToNextNodes(jobContext, lda);

		boolean passedParamMap = passParamMapToNextNodes(jobContext, lda);

		// if passed on as a pipeline stage, estimator or param map,
		// don't fit, only pass dataFrame as it is to next node
		if (passedToPipeline == false && passedEstimator == false && passedParamMap == false) {
			
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
			LDAModel ldaModel = lda.fit(dataFrame);
			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());

			// Gives one row per topic with parallel termIndices and termWeights arrays, heaviest
			// terms first.
			Dataset<Row> topicIndices = ldaModel.describeTopics(maxTermsPerTopic);

			jobContext.sqlctx();

			// Without a vocabulary the topic table is not built, but the model is still registered
			// and reported below.
			if (countVectorizerModel != null) {

				// Copied into a final local so the anonymous function can capture it; a term index
				// beyond its length throws ArrayIndexOutOfBoundsException, so features built from
				// another vocabulary fail here.
				final String[] vocabArray = countVectorizerModel.vocabulary();

				JavaRDD<Map<String, Double>> topicTerms = topicIndices.select("termIndices", "termWeights").toJavaRDD()
						.map(new Function<Row, Map<String, Double>>() {

							@Override
							public Map<String, Double> call(Row r) {

								Object[] termIndexObjs = r.getList(0).toArray();
								// Arrays.copyOf with a target type turns the list's boxed ints and
								// doubles into typed arrays; any other element type throws
								// ArrayStoreException.
								Integer[] termIndices = Arrays.copyOf(termIndexObjs, termIndexObjs.length,
										Integer[].class);

								Object[] termWeightObjs = r.getList(1).toArray();
								Double[] termWeights = Arrays.copyOf(termWeightObjs, termWeightObjs.length,
										Double[].class);

								// A HashMap drops the weight order, so terms appear in the table
								// in hash order, and a repeated word keeps only its last weight.
								Map<String, Double> map = new HashMap<String, Double>();

								for (int i = 0; i < termIndices.length; i++) {

									map.put(vocabArray[termIndices[i]], termWeights[i]);

									// Runs inside the map on executors, so these lines land in the
									// executor logs, one per term.
									logger.info("=====" + vocabArray[termIndices[i]] + "--------" + termWeights[i]);

								}

								return map;

							}

						});

				// zipWithIndex numbers topics from 0 in RDD order, and collect brings every topic
				// to the driver.
				List<Tuple2<Map<String, Double>, Long>> indexedTopics = topicTerms.zipWithIndex().collect();

				// one header row per topic plus one row per term
				int rows = 0;
				// Rows are counted from each map's actual size, so the array fits even when a map
				// holds fewer entries than maxTermsPerTopic; e.g. 2 topics with 3 terms each need
				// 2 × (1 + 3) = 8 rows.
				for (int i = 0; i < indexedTopics.size(); i++) {
					Map<String, Double> map = indexedTopics.get(i)._1();
					rows = rows + 1 + map.size();
				}
				int cols = 2;
				String[][] topicTable = new String[rows][cols];

				int x = 0;
				int y = 0;
				for (int i = 0; i < indexedTopics.size(); i++) {
					Tuple2<Map<String, Double>, Long> topic = indexedTopics.get(i);

					String index = topic._2().toString();
					Map<String, Double> terms = topic._1();

					// Each topic writes a header row ("TOPIC", its index) followed by one (word,
					// weight) row per term; y stays 0, so only x advances.
					topicTable[x][y] = "TOPIC";
					topicTable[x][y + 1] = index;
					x++;
					for (String word : terms.keySet()) {
						topicTable[x][y] = word;
						topicTable[x][y + 1] = terms.get(word).toString();
						x++;
					}
				}

				jobContext.workflowctx().outLdaModel(this, topicTable);

			}

			// Feature names for the report come from the node's dataFrame and featuresCol.
			String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, this.featuresCol);
			
			FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, ldaModel);
			
			OutputModel outputModel = new OutputModel();

			outputModel.algorithm = "Spark LDA";
			outputModel.model_path = "";
			outputModel.category = "Clustering";
			outputModel.features = outputModelFeatures(colNames);
			outputModel.model_summary = getModelSummary(ldaModel);
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.train_metrics = "";
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "LDA Model";
			outputModel.description = "Add description";

			jobContext.workflowctx().outModel(this, outputModel);

			// pass this dataFrame to next node and execute next node
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}

		else {
			// pass this dataFrame to next node and execute next node
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}

	/**
	 * Get LDAModel summary.
	 */

	public String getModelSummary(LDAModel model) {
		// Lists eleven model params as name/value strings and serialises them with toJSON.
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";

		ArrayList<StringString> content = new ArrayList<StringString>();
		content.add(new StringString("MaxIter", String.valueOf(model.getMaxIter())));
		content.add(new StringString("K", String.valueOf(model.getK())));
		content.add(new StringString("Seed", String.valueOf(model.getSeed())));
		content.add(new StringString("EffectiveTopicConcentration",
				String.valueOf(model.getEffectiveTopicConcentration())));
		content.add(new StringString("FeaturesCol", String.valueOf(model.getFeaturesCol())));
		content.add(new StringString("LearningDecay", String.valueOf(model.getLearningDecay())));
		content.add(new StringString("LearningOffset", String.valueOf(model.getLearningOffset())));
		content.add(new StringString("OldTopicConcentration", String.valueOf(model.getOldTopicConcentration())));
		content.add(new StringString("SubsamplingRate", String.valueOf(model.getSubsamplingRate())));
		content.add(new StringString("TopicConcentration", String.valueOf(model.getEffectiveTopicConcentration())));
		content.add(new StringString("TopicDistributionCol", String.valueOf(model.getTopicDistributionCol())));

		outputModelSummary.contentArray = content;

		return outputModelSummary.toJSON();

	}

	/**
	 * Joins names with ", " and a trailing space, e.g. {"a","b","c"} gives "a, b, c "; null gives
	 * "".
	 */
	public String outputModelFeatures(String[] colNames) {

		String featuresColumns = "";

		if (colNames != null) {

			for (int i = 0; i < colNames.length; i++) {
				if (i == colNames.length - 1) {
					featuresColumns += colNames[i] + " ";
				} else {
					featuresColumns += colNames[i] + ", ";
				}
			}
		}

		return featuresColumns;
	}

}
