/*
 * Writes the node's input DataFrame to path, by default an S3 prefix, through the sagemaker data
 * source, naming its label and features columns. It passes nothing on to further nodes.
 */
package fire.nodes.sagemaker
import fire.nodes.save.NodeSave
import fire.context.JobContext
import org.apache.spark.sql.SaveMode
import scala.beans.BeanProperty

class NodeSaveSagemaker extends NodeSave with Serializable {

  def this(i:Int, nm:String) {
    this()
    id = i
    name = nm
  }

  @BeanProperty var path:String = "s3://my-s3-bucket/my-s3-prefix"
  /**
   * Append adds to whatever already sits under path instead of failing or overwriting.
   */
  @BeanProperty var saveMode:SaveMode = SaveMode.Append
  @BeanProperty var labelColumnName:String ="myLabelColumn" //sagemaker calls it label not target!
  @BeanProperty var featuresColumnName:String ="myFeaturesColumn"

  @Override
  override def execute (jobContext: JobContext) {
    dataFrame.write
      .mode(saveMode)
      .format("sagemaker")
      .option("labelColumnName", labelColumnName)
      .option("featuresColumnName", featuresColumnName)
      .save(path)
  }
}
