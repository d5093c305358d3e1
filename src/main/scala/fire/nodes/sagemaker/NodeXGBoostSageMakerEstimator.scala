/*
 * Configures and trains an XGBoost model on SageMaker from this node's input DataFrame. Bean
 * properties hold the instance settings and XGBoost hyperparameters. execute first checks the
 * class count, then builds the estimator from the instance settings and IAM role. It copies over
 * only those hyperparameters that differ from their default or sentinel values, then fits. The
 * fitted model's endpoint name is reported, the model is passed on, and the unchanged DataFrame is
 * then passed to the next nodes, which are executed.
 */
package fire.nodes.sagemaker;

import fire.context.JobContext
import fire.nodes.ml.NodeEstimator

import com.amazonaws.services.sagemaker.sparksdk.algorithms
import com.amazonaws.services.sagemaker.sparksdk.IAMRole
import scala.beans.BeanProperty

/*
XGBoost training with Amazon SageMaker using Spark DataFrames
*/

class NodeXGBoostSageMakerEstimator() extends  NodeEstimator with Serializable {
  
/**
 * The IAM role ARN that SageMaker uses for training and hosting.
 */
  @BeanProperty var roleArn: String = "arn:aws:iam::ACCOUNT_NUMBER:role/ROLE_NAME"
  /**
   * The training instance type to use.
   */
  @BeanProperty var trainingInstanceType: String = "ml.c4.xlarge"
  /**
   * The number of instances to use in training.
   */
  @BeanProperty var trainingInstanceCount: Int = 1
  /**
   * The endpoint instance type
   */
  @BeanProperty var endpointInstanceType: String = "ml.c4.xlarge"
  /**
   * The initial number of endpoint ec2 instances.
   */
  @BeanProperty var endpointInitialInstanceCount: Int = 1
  
  // XGBoostEstimator supports the following parameters:
  // Booster parameters
  @BeanProperty var booster: String = "gbtree" // available booster parameters include gbtree, gblinear or dart
  /**
   * Verbose
   * 0 means printing of running messages, 1 means silent mode
   */
  @BeanProperty var silent : Int = 0
  /**
   * Here -1, like numClasses -1 below, means unset: execute forwards the value only when it
   * differs.
   */
  @BeanProperty var nthread : Int = -1
  @BeanProperty var eta : Double = 0.3
  @BeanProperty var minChildWeight : Int = 1
  @BeanProperty var maxDepth : Int = 6
  @BeanProperty var gamma : Int = 0
  @BeanProperty var maxDeltaStep : Int = 0
  @BeanProperty var subsample : Double = 1.0
  @BeanProperty var colsampleBytree : Double = 1.0
  @BeanProperty var colsampleBylevel : Double = 1.0
  @BeanProperty var lambda : Int = 1
  @BeanProperty var alpha : Int = 0
  @BeanProperty var scalePosWeight : Int = 1
  @BeanProperty var objective : String = "binary:logistic"
  @BeanProperty var numTrees : Int = 25 // num_round
  @BeanProperty var numClasses : Int = -1
  @BeanProperty var seed : Int = 0
  
  /**
   * Builds a node with a given id and name, and all settings keep the defaults above.
   */
  def this(i: Int, nm: String) {
    this()
    id=i
    name=nm
  }
  
  override def execute(jobContext: JobContext): Unit = {
    // numClasses may differ from -1 only when objective is multi:softmax; e.g. binary:logistic
    // with numClasses 3 throws before any estimator is built.
    if (objective != "multi:softmax" && !numClasses.equals(-1)) {
      throw new Exception(s"Number of classes should be -1 for $objective")
    }
    
    val xgboostEstimator = new algorithms.XGBoostSageMakerEstimator(
      trainingInstanceType=trainingInstanceType,
      trainingInstanceCount=trainingInstanceCount,
      endpointInstanceType=endpointInstanceType,
      endpointInitialInstanceCount=endpointInitialInstanceCount,
      sagemakerRole=new IAMRole(roleArn))
      
    // only values that differ from the defaults are passed on to the estimator
    if (booster != "gbtree") {
      xgboostEstimator.setBooster(booster)
    }
    if (!silent.equals(0)) {
      xgboostEstimator.setSilent(silent)
    }
    if (!nthread.equals(-1)) {
      xgboostEstimator.setNThread(nthread)
    }
    // This is an exact Double comparison, so any value other than 0.3 itself, such as 0.31, is
    // forwarded.
    if (!eta.equals(0.3)) {
      xgboostEstimator.setEta(eta)
    }
    if (!minChildWeight.equals(1)) {
      xgboostEstimator.setMinChildWeight(minChildWeight)
    }
    if (!maxDepth.equals(6)) {
      xgboostEstimator.setMaxDepth(maxDepth)
    }
    if (!gamma.equals(0)) {
      xgboostEstimator.setGamma(gamma)
    }
    if (!maxDeltaStep.equals(0)) {
      xgboostEstimator.setMaxDeltaStep(maxDeltaStep)
    }
    if (!subsample.equals(1.0)) {
      xgboostEstimator.setSubsample(subsample)
    }
    if (!colsampleBytree.equals(1.0)) {
      xgboostEstimator.setColSampleByTree(colsampleBytree)
    }
    if (!colsampleBylevel.equals(1.0)) {
      xgboostEstimator.setColSampleByLevel(colsampleBylevel)
    }
    if (!alpha.equals(0)) {
      xgboostEstimator.setAlpha(alpha)
    }
    if (!scalePosWeight.equals(1)) {
      xgboostEstimator.setScalePosWeight(scalePosWeight)
    }
    if (!lambda.equals(1)) {
      xgboostEstimator.setLambda(lambda)
    }

    
    // numRound is sent on every run, so the default of 25 trees is passed explicitly as num_round
    // 25.
    xgboostEstimator.setNumRound(numTrees)
    if (!numClasses.equals(-1)) {
      if (objective == "multi:softmax") {
        xgboostEstimator.setNumClasses(numClasses)
      }
    }

    // The check is against reg:linear rather than the field default, so the default
    // binary:logistic is always sent.
    if (objective != "reg:linear") {
      xgboostEstimator.setObjective(objective)
    }
    
    if (!seed.equals(0)) {
      xgboostEstimator.setSeed(seed)
    }
      
    
    // Trains on the input DataFrame with the settings applied above, and the returned model
    // supplies the endpoint name reported next.
    val xgboostModel = xgboostEstimator.fit(dataFrame)
    
    jobContext.workflowctx.out(this, "Endpoint Name is  " + xgboostModel.endpointName.get);
    
    passSageMakerModelToNextNodes(jobContext, xgboostModel)
    
    // The model is handed to the next nodes first; only then is the DataFrame passed on and
    // downstream execution started.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
  
}
