/*
 * Stand-in for the SageMaker Spark SDK (package com.amazonaws.services.sagemaker.sparksdk): the IAM
 * role, estimator and model classes that fire.nodes.sagemaker calls. No AWS host is reached: an
 * estimator trains the matching Spark ML estimator locally, and the model it returns transforms
 * with that fitted Spark model and carries an endpoint name in place of a hosted endpoint.
 */
package com.amazonaws.services.sagemaker.sparksdk

import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.spark.sql.types.StructType

abstract class IAMRoleResource

case class IAMRole(roleArn: String) extends IAMRoleResource

/** A fitted model; transform runs the Spark ML model trained by the estimator. */
class SageMakerModel(override val uid: String, val endpointName: Option[String], val sparkModel: Model[_])
  extends Model[SageMakerModel] {

  override def transform(dataset: Dataset[_]): DataFrame = sparkModel.transform(dataset)

  override def transformSchema(schema: StructType): StructType = sparkModel.transformSchema(schema)

  override def copy(extra: ParamMap): SageMakerModel =
    new SageMakerModel(uid, endpointName, sparkModel.copy(extra).asInstanceOf[Model[_]]).setParent(parent)
}

/** Trains on the "label" and "features" columns, as the SDK's default training data format does. */
abstract class SageMakerEstimator(val sagemakerRole: IAMRoleResource,
                                  val trainingInstanceType: String,
                                  val trainingInstanceCount: Int,
                                  val endpointInstanceType: String,
                                  val endpointInitialInstanceCount: Int,
                                  override val uid: String) extends Estimator[SageMakerModel] {

  /** feature_dim hyperparameter; checked against the features vectors when set (> 0). */
  protected var featureDim: Int = 0

  /** The Spark ML estimator trained in place of the SageMaker training job. */
  protected def sparkEstimator(): Estimator[_ <: Model[_]]

  override def fit(dataset: Dataset[_]): SageMakerModel = {
    if (featureDim > 0) {
      val size = dataset.select("features").head.getAs[Vector](0).size
      require(size == featureDim, s"feature_dim $featureDim does not match features of size $size")
    }
    val model = sparkEstimator().fit(dataset)
    new SageMakerModel(uid, Some(s"endpoint-$uid-${System.currentTimeMillis}"), model).setParent(this)
  }

  override def transformSchema(schema: StructType): StructType = sparkEstimator().transformSchema(schema)

  // settings are plain fields, not Spark params: there is nothing to copy
  override def copy(extra: ParamMap): SageMakerEstimator = this
}
