/*
 * Trains a SageMaker K-means clustering model on the node's dataFrame when the node executes. The
 * bean properties supply the IAM role, the training and endpoint instance settings, the cluster
 * count and the feature dimension. execute builds the estimator, fits it and reports the model's
 * endpoint name to the workflow context. It then hands the model, and after it the unchanged
 * dataFrame, to the following nodes.
 */
package fire.nodes.sagemaker

import com.amazonaws.services.sagemaker.sparksdk.algorithms
import com.amazonaws.services.sagemaker.sparksdk.IAMRole
import fire.context.JobContext
import fire.nodes.ml.NodeEstimator
import scala.beans.BeanProperty

/**
  * Node for the K-means clustering algorithm using the SageMaker Spark Algorithms
  */
class NodeKMeansSageMakerEstimator extends NodeEstimator with Serializable {
  @BeanProperty var roleArn: String = "arn:aws:iam::ACCOUNT_NUMBER:role/ROLE_NAME"
  @BeanProperty var trainingInstanceType: String = "ml.c4.xlarge"
  @BeanProperty var trainingInstanceCount: Int = 1
  @BeanProperty var endpointInstanceType: String = "ml.c4.xlarge"
  @BeanProperty var endpointInitialInstanceCount: Int = 1
  @BeanProperty var k: Int = 10
  @BeanProperty var featureDim: Int = 748

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  override def canRunSynchronous(): Boolean = false

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val kmeansEstimator = new algorithms.KMeansSageMakerEstimator(
      sagemakerRole = IAMRole(roleArn = roleArn),
      trainingInstanceType = trainingInstanceType,
      trainingInstanceCount = trainingInstanceCount,
      endpointInstanceType = endpointInstanceType,
      endpointInitialInstanceCount = endpointInitialInstanceCount)
      .setK(k)
      .setFeatureDim(featureDim)

    // train
    val kmeansModel = kmeansEstimator.fit(dataFrame)
    // Option.get here needs fit to have produced an endpoint name; if it is empty the call throws
    // before anything is passed on.
    jobContext.workflowctx.out(this, "Endpoint Name is  " + kmeansModel.endpointName.get)
    passSageMakerModelToNextNodes(jobContext, kmeansModel)
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

}
