/*
 * Trains a SageMaker linear learner regressor on the node's input DataFrame, configured from the
 * bean properties, and hands on the fitted model and the unchanged DataFrame. execute builds the
 * estimator, fits it, logs the endpoint name, then passes the model on before running the next
 * nodes.
 */
package fire.nodes.sagemaker

import com.amazonaws.services.sagemaker.sparksdk._
import com.amazonaws.services.sagemaker.sparksdk.algorithms.LinearLearnerRegressor
import fire.nodes.ml.NodeEstimator
import fire.context.JobContext
import scala.beans.BeanProperty

class NodeLinearLearnerRegressor extends NodeEstimator with Serializable {
  /**
   * Returns false because fitting blocks on remote SageMaker training and endpoint hosting.
   */
  override def canRunSynchronous(): Boolean = false

  def this(i:Int, nm:String) {
    this()
    id = i
    name = nm
  }

  @BeanProperty var roleArn:String = "arn:aws:iam::ACCOUNT_NUMBER:role/ROLE_NAME"
  @BeanProperty var trainingInstanceType:String = "ml.c4.xlarge"
  @BeanProperty var trainingInstanceCount:Int = 1
  @BeanProperty var endpointInstanceType:String = "ml.c4.xlarge"
  @BeanProperty var endpointInitialInstanceCount:Int = 1
  @BeanProperty var k:Int = 10
  @BeanProperty var featureDim:Int = 748

  @Override
  override def execute (jobContext: JobContext) {
    val estimator = new LinearLearnerRegressor(
      new IAMRole(roleArn),
      trainingInstanceType,
      trainingInstanceCount,
      endpointInstanceType,
      endpointInitialInstanceCount)
      .setFeatureDim(featureDim)
    // Fitting trains on the training instances and hosts the model on an endpoint sized by the
    // endpoint settings.
    val linearRegressionModel = estimator.fit(dataFrame)
    jobContext.workflowctx.out(this, "Endpoint Name is  " + linearRegressionModel.endpointName.get)
    // The model is passed first so that the next nodes already hold it when they execute.
    passSageMakerModelToNextNodes(jobContext, linearRegressionModel)
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

}
