/*
 * Fits a SageMaker PCA estimator on the node's input DataFrame, configured from the bean
 * properties. It sends the fitted model, which is hosted on an endpoint, and the unchanged
 * DataFrame on to the next nodes. execute builds and fits the estimator, then logs the endpoint
 * name before handing both on.
 */
package fire.nodes.sagemaker

import com.amazonaws.services.sagemaker.sparksdk._
import com.amazonaws.services.sagemaker.sparksdk.algorithms.PCASageMakerEstimator
import fire.nodes.ml.NodeEstimator
import fire.context.JobContext
import scala.beans.BeanProperty

class NodePCASageMakerEstimator extends NodeEstimator with Serializable {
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
  @BeanProperty var featureDim:Int = 748
  /**
   * Number of principal components kept from featureDim inputs, for example 748 features reduced
   * to 50.
   */
  @BeanProperty var numComponents:Int = 50

  @Override
  override def execute (jobContext: JobContext) {
    val estimator = new PCASageMakerEstimator(
      new IAMRole(roleArn),
      trainingInstanceType,
      trainingInstanceCount,
      endpointInstanceType,
      endpointInitialInstanceCount)
      .setFeatureDim(featureDim)
      .setNumComponents(numComponents)
    val pcaModel = estimator.fit(dataFrame)
    jobContext.workflowctx.out(this, "Endpoint Name is  " + pcaModel.endpointName.get)
    // The model goes out before the DataFrame so downstream nodes hold it when they run.
    passSageMakerModelToNextNodes(jobContext, pcaModel)
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

}
