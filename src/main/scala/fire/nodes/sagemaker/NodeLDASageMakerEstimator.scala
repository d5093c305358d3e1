package fire.nodes.sagemaker

import fire.context.JobContext
import fire.nodes.ml.NodeEstimator
import scala.beans.BeanProperty

/**
  * Node for the Latent Dirichlet Allocation algorithm using the SageMaker Spark Algorithms
  */
class NodeLDASageMakerEstimator extends NodeEstimator with Serializable {

  /**
   * This is a placeholder ARN and only a template until a real IAM role is set.
   */
  @BeanProperty var roleArn: String = "arn:aws:iam::ACCOUNT_NUMBER:role/ROLE_NAME"
  @BeanProperty var trainingInstanceType: String = "ml.c4.xlarge"
  @BeanProperty var trainingInstanceCount: Int = 1
  @BeanProperty var endpointInstanceType: String = "ml.c4.xlarge"
  @BeanProperty var endpointInitialInstanceCount: Int = 1
  @BeanProperty var numTopics: Int = 10
  @BeanProperty var featureDim: Int = 748

  /**
   * Assigns id and name after the no-arg constructor has applied the property defaults above.
   */
  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  override def canRunSynchronous(): Boolean = false

  // no training is run and nothing is passed to the next nodes
  @Override
  override def execute(jobContext: JobContext): Unit = {

  }

}
