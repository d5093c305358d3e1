/*
 * Runs one workflow that reads an eight-row CSV, turns it into label and features columns with an
 * R formula, and saves those columns in the sagemaker format. The same columns also feed six
 * SageMaker estimator nodes, each followed by a predict node, and the first five of those by a
 * print node. The assertions then check several things: the endpoint log lines, the model type and
 * output column each predict node hands on, the predictions on separable data, that settings reach
 * their estimators, and that LDA yields nothing. records counts the RecordIO records saved, before
 * and after a second save to the same path.
 */
package fire.nodes.sagemaker

import java.io.File
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files

import com.amazonaws.services.sagemaker.sparksdk.SageMakerModel
import fire.TestUtil
import fire.mlmodels.FireMLModel
import fire.nodes.ml.{NodePredict, NodeRFormula}
import fire.nodes.util.NodePrintFirstNRows
import org.apache.spark.ml.classification.GBTClassificationModel
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class SageMakerNodesTest {

  @Test
  def estimatorsHandTheirModelOnAndSaveWritesRecords(): Unit = {
    // Label 0 rows lie near the origin and label 1 rows around (5.5, 6), so a linear or tree
    // classifier can separate them without error and k-means with k 2 can split them.
    val csv = TestUtil.csv("y,x1,x2\n0,0.0,1.0\n0,0.5,1.2\n0,1.0,0.8\n0,0.2,0.1\n1,5.0,6.0\n1,6.0,5.5\n1,5.5,6.5\n1,6.2,6.1\n")
    val out = new File(System.getProperty("java.io.tmpdir"), "sagemaker-" + System.nanoTime).getPath
    val two = Int.box(2)
    val estimators = Seq(
      TestUtil.node(3, classOf[NodeKMeansSageMakerEstimator], "k", two, "featureDim", two),
      TestUtil.node(4, classOf[NodePCASageMakerEstimator], "featureDim", two, "numComponents", Int.box(1)),
      TestUtil.node(5, classOf[NodeLinearLearnerBinaryClassifier]),
      TestUtil.node(6, classOf[NodeLinearLearnerRegressor], "featureDim", two),
      TestUtil.node(7, classOf[NodeXGBoostSageMakerEstimator], "numTrees", Int.box(5), "subsample", Double.box(0.8)),
      TestUtil.node(8, classOf[NodeLDASageMakerEstimator], "numTopics", two))
    val nodes = Seq(TestUtil.readCsv(1, csv, "y x1 x2", "DOUBLE DOUBLE DOUBLE"),
      TestUtil.node(2, classOf[NodeRFormula], "formula", "y ~ x1 + x2", "featuresCol", "features", "labelCol", "label"),
      TestUtil.node(9, classOf[NodeSaveSagemaker], "path", out, "labelColumnName", "label",
        "featuresColumnName", "features")) ++ estimators ++
      (3 to 8).map(i => TestUtil.node(i + 10, classOf[NodePredict])) ++
      (3 to 7).map(i => TestUtil.node(i + 20, classOf[NodePrintFirstNRows], "n", two))
    // Node 2 feeds node 9 and each estimator i from 3 to 8, and each estimator feeds predict node
    // i+10. Only predict nodes 13 to 17 get a print node i+20, so LDA's predict node 18 has none.
    val edges = Seq(Array(1, 2), Array(2, 9)) ++ (3 to 8).flatMap(i => Seq(Array(2, i), Array(i, i + 10))) ++
      (3 to 7).map(i => Array(i + 10, i + 20))
    val wf = TestUtil.run(TestUtil.workflow(nodes.toArray, edges: _*))

    // One endpoint message per estimator 3 to 7 makes five; LDA (node 8) logs none.
    assertEquals(5, TestUtil.messages.asScala.count(_.contains("Endpoint Name is  endpoint-")))
    // PCA's predict node 14 adds a projection column, the others add prediction.
    for ((id, column) <- Seq(13 -> "prediction", 14 -> "projection", 15 -> "prediction", 16 -> "prediction",
      17 -> "prediction")) {
      assertEquals(FireMLModel.SAGEMAKER, wf.getNode(id).mlmodel.`type`)
      assertTrue(wf.getNode(id + 10).dataFrame.columns.contains(column))
    }
    // separable data: logistic regression and boosted trees predict every label
    for (id <- Seq(25, 27)) assertEquals(0, wf.getNode(id).dataFrame.filter("prediction != label").count())
    // K-means with k 2 must give exactly two distinct cluster values.
    assertEquals(2, wf.getNode(23).dataFrame.select("prediction").distinct().count())
    // a fractional sampling ratio reaches the trees
    assertEquals(0.8, wf.getNode(17).mlmodel.model.asInstanceOf[SageMakerModel].sparkModel
      .asInstanceOf[GBTClassificationModel].getSubsamplingRate, 0.0)
    // the regressor's featureDim reaches its estimator, which checks it against the features
    val wrongDim = TestUtil.node(6, classOf[NodeLinearLearnerRegressor], "featureDim", Int.box(3))
    // Node 6 is rebuilt with featureDim 3 while the feature vectors have two elements, so the run
    // must fail with IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => TestUtil.run(TestUtil.workflow(Array(nodes(0), nodes(1),
      wrongDim), Array(1, 2), Array(2, 6))))
    // LDA runs nothing and hands nothing on
    assertNull(wf.getNode(18).dataFrame)

    // One record per CSV row, so eight.
    assertEquals(8, records(out))
    // a second save to the path appends, its default saveMode
    TestUtil.run(TestUtil.workflow(nodes.take(3).toArray, Array(1, 2), Array(2, 9)))
    // The same eight rows appended again give 16.
    assertEquals(16, records(out))
  }

  /** RecordIO: magic, length, record padded to 4 bytes; one record per row */
  def records(out: String): Int = {
    // The bytes of all part files are joined into one buffer; this works because each file holds
    // only whole records.
    val bytes = new File(out).listFiles.filter(_.getName.endsWith(".pbr")).flatMap(f => Files.readAllBytes(f.toPath))
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var records = 0
    while (buf.hasRemaining) {
      // Every record must begin with this fixed header word, so a mismatch shows the offsets have
      // drifted.
      assertEquals(0xced7230a, buf.getInt)
      val length = buf.getInt
      // Skips the record body rounded up to a multiple of 4, e.g. length 5 skips (5+3)/4*4 = 8
      // bytes and length 8 also skips 8.
      buf.position(buf.position() + (length + 3) / 4 * 4)
      records += 1
    }
    records
  }
}
