/*
 * Stand-in for the SageMaker Spark SDK algorithm estimators (package
 * com.amazonaws.services.sagemaker.sparksdk.algorithms) that fire.nodes.sagemaker calls. Each one
 * trains a Spark ML estimator locally: KMeans, PCA, LogisticRegression, LinearRegression, or
 * gradient-boosted trees chosen by the XGBoost objective.
 */
package com.amazonaws.services.sagemaker.sparksdk.algorithms

import com.amazonaws.services.sagemaker.sparksdk.{IAMRoleResource, SageMakerEstimator}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.ml.classification.{GBTClassifier, LogisticRegression, OneVsRest}
import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.ml.feature.PCA
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.regression.{GBTRegressor, LinearRegression}
import org.apache.spark.ml.util.Identifiable

import scala.collection.mutable

class KMeansSageMakerEstimator(sagemakerRole: IAMRoleResource, trainingInstanceType: String,
                               trainingInstanceCount: Int, endpointInstanceType: String,
                               endpointInitialInstanceCount: Int)
  extends SageMakerEstimator(sagemakerRole, trainingInstanceType, trainingInstanceCount, endpointInstanceType,
    endpointInitialInstanceCount, Identifiable.randomUID("kmeans")) {

  private var k = 2

  def setK(value: Int): this.type = { k = value; this }

  def setFeatureDim(value: Int): this.type = { featureDim = value; this }

  /**
   * The SDK's fit runs a SageMaker training job and deploys the model to an endpoint. This stub
   * fits a local Spark KMeans and passes on only k.
   */
  override protected def sparkEstimator(): Estimator[_ <: Model[_]] = new KMeans().setK(k)
}

class PCASageMakerEstimator(sagemakerRole: IAMRoleResource, trainingInstanceType: String,
                            trainingInstanceCount: Int, endpointInstanceType: String,
                            endpointInitialInstanceCount: Int)
  extends SageMakerEstimator(sagemakerRole, trainingInstanceType, trainingInstanceCount, endpointInstanceType,
    endpointInitialInstanceCount, Identifiable.randomUID("pca")) {

  private var numComponents = 1

  def setFeatureDim(value: Int): this.type = { featureDim = value; this }

  def setNumComponents(value: Int): this.type = { numComponents = value; this }

  override protected def sparkEstimator(): Estimator[_ <: Model[_]] =
    new PCA().setInputCol("features").setOutputCol("projection").setK(numComponents)
}

class LinearLearnerBinaryClassifier(sagemakerRole: IAMRoleResource, trainingInstanceType: String,
                                    trainingInstanceCount: Int, endpointInstanceType: String,
                                    endpointInitialInstanceCount: Int)
  extends SageMakerEstimator(sagemakerRole, trainingInstanceType, trainingInstanceCount, endpointInstanceType,
    endpointInitialInstanceCount, Identifiable.randomUID("linearlearner")) {

  override protected def sparkEstimator(): Estimator[_ <: Model[_]] = new LogisticRegression()
}

class LinearLearnerRegressor(sagemakerRole: IAMRoleResource, trainingInstanceType: String,
                             trainingInstanceCount: Int, endpointInstanceType: String,
                             endpointInitialInstanceCount: Int)
  extends SageMakerEstimator(sagemakerRole, trainingInstanceType, trainingInstanceCount, endpointInstanceType,
    endpointInitialInstanceCount, Identifiable.randomUID("linearlearner")) {

  def setFeatureDim(value: Int): this.type = { featureDim = value; this }

  override protected def sparkEstimator(): Estimator[_ <: Model[_]] = new LinearRegression()
}

/**
 * binary:* objectives train a GBTClassifier, multi:* a one-vs-rest of GBTClassifiers, any other
 * (default reg:linear) a GBTRegressor. Hyperparameters with no Spark GBT counterpart are only kept.
 */
class XGBoostSageMakerEstimator(sagemakerRole: IAMRoleResource, trainingInstanceType: String,
                                trainingInstanceCount: Int, endpointInstanceType: String,
                                endpointInitialInstanceCount: Int)
  extends SageMakerEstimator(sagemakerRole, trainingInstanceType, trainingInstanceCount, endpointInstanceType,
    endpointInitialInstanceCount, Identifiable.randomUID("xgboost")) {

  private var objective = "reg:linear"
  private var numRound = 20
  private var eta = 0.3
  private var maxDepth = 6
  private var gamma = 0.0
  private var minChildWeight = 1.0
  private var subsample = 1.0
  private var colSampleByTree = 1.0
  private var seed = 0
  private val unmapped = mutable.Map[String, Any]()

  def setObjective(value: String): this.type = { objective = value; this }
  def setNumRound(value: Int): this.type = { numRound = value; this }
  def setEta(value: Double): this.type = { eta = value; this }
  def setMaxDepth(value: Int): this.type = { maxDepth = value; this }
  def setGamma(value: Double): this.type = { gamma = value; this }
  def setMinChildWeight(value: Double): this.type = { minChildWeight = value; this }
  def setSubsample(value: Double): this.type = { subsample = value; this }
  def setColSampleByTree(value: Double): this.type = { colSampleByTree = value; this }
  def setSeed(value: Int): this.type = { seed = value; this }
  def setBooster(value: String): this.type = { unmapped("booster") = value; this }
  def setSilent(value: Int): this.type = { unmapped("silent") = value; this }
  def setNThread(value: Int): this.type = { unmapped("nthread") = value; this }
  def setMaxDeltaStep(value: Double): this.type = { unmapped("max_delta_step") = value; this }
  def setColSampleByLevel(value: Double): this.type = { unmapped("colsample_bylevel") = value; this }
  def setLambda(value: Double): this.type = { unmapped("lambda") = value; this }
  def setAlpha(value: Double): this.type = { unmapped("alpha") = value; this }
  def setScalePosWeight(value: Double): this.type = { unmapped("scale_pos_weight") = value; this }
  def setNumClasses(value: Int): this.type = { unmapped("num_class") = value; this }

  /**
   * The SDK trains XGBoost itself in SageMaker; this stub maps the settings onto Spark GBT params
   * instead. numRound becomes maxIter, eta stepSize, gamma minInfoGain, and colSampleByTree's text
   * (1.0 gives "1.0") featureSubsetStrategy. minChildWeight is truncated with a floor of 1 into
   * minInstancesPerNode, so 0.5 becomes 1 and 3.7 becomes 3.
   */
  override protected def sparkEstimator(): Estimator[_ <: Model[_]] = {
    val classify = objective.startsWith("binary:") || objective.startsWith("multi:")
    val gbt: Estimator[_ <: Model[_]] = if (classify) new GBTClassifier() else new GBTRegressor()
    val params = Seq("maxIter" -> numRound, "stepSize" -> eta, "maxDepth" -> maxDepth, "minInfoGain" -> gamma,
      "minInstancesPerNode" -> math.max(1, minChildWeight.toInt), "subsamplingRate" -> subsample,
      "featureSubsetStrategy" -> colSampleByTree.toString, "seed" -> seed.toLong)
    val tuned = gbt.copy(ParamMap(params.map { case (n, v) => gbt.getParam(n) -> v }: _*))
    if (objective.startsWith("multi:")) new OneVsRest().setClassifier(tuned.asInstanceOf[GBTClassifier]) else tuned
  }
}
