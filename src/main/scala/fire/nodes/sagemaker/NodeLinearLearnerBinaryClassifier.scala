/*
 * Trains a SageMaker linear learner binary classifier on the node's dataFrame, configured only by
 * the IAM role and the training and endpoint instance settings held in bean properties. execute
 * fits the estimator and reports the endpoint name. It then passes the fitted model to the
 * following nodes before passing the same dataFrame on.
 */
package fire.nodes.sagemaker

import com.amazonaws.services.sagemaker.sparksdk.algorithms
import com.amazonaws.services.sagemaker.sparksdk.IAMRole
import fire.context.JobContext
import fire.nodes.ml.NodeEstimator
import scala.beans.BeanProperty

/**
  * Node for linear learner binary classifier algorithm using the SageMaker Spark Algorithms
  */
class NodeLinearLearnerBinaryClassifier extends NodeEstimator with Serializable {
  @BeanProperty var roleArn: String = "arn:aws:iam::ACCOUNT_NUMBER:role/ROLE_NAME"
  @BeanProperty var trainingInstanceType: String = "ml.c4.xlarge"
  @BeanProperty var trainingInstanceCount: Int = 1
  @BeanProperty var endpointInstanceType: String = "ml.c4.xlarge"
  @BeanProperty var endpointInitialInstanceCount: Int = 1

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  override def canRunSynchronous(): Boolean = false

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // No hyperparameters are set on the estimator, so it runs with the library's own defaults;
    // IAMRole receives roleArn as its positional argument.
    val estimator = new algorithms.LinearLearnerBinaryClassifier(
      sagemakerRole = IAMRole(roleArn),
      trainingInstanceType = trainingInstanceType,
      trainingInstanceCount = trainingInstanceCount,
      endpointInstanceType = endpointInstanceType,
      endpointInitialInstanceCount = endpointInitialInstanceCount)

    val linearBinaryClassifierModel = estimator.fit(dataFrame)
    jobContext.workflowctx.out(this, "Endpoint Name is  " + linearBinaryClassifierModel.endpointName.get)
    passSageMakerModelToNextNodes(jobContext, linearBinaryClassifierModel)
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)

  }

}
