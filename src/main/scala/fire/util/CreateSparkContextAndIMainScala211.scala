package fire.util

import java.io.ByteArrayOutputStream
import java.nio.file.Files

import fire.spark.CreateSparkContext
import org.apache.spark.sql.SparkSession

import scala.tools.nsc.Settings
import scala.tools.nsc.interpreter.{IMain, JPrintWriter}

/**
 * Creates the session and the Scala interpreter that Scala nodes run their code in. The
 * interpreter writes to outputStream, and its classes, class-based wrappers, to classOutputDir,
 * which the session serves to Spark's tasks (spark.repl.class.outputDir), so that functions
 * defined in a node's code run in them.
 */
object CreateSparkContextAndIMainScala211 {
  val outputStream = new ByteArrayOutputStream()
  private val classOutputDir = Files.createTempDirectory("fire-repl").toFile
  private var interpreter: IMain = _

  def create(args: Array[String], appName: String): SparkSession = {
    System.setProperty("spark.repl.class.outputDir", classOutputDir.getAbsolutePath)
    val session = CreateSparkContext.createSession(args, appName)
    imain()
    session
  }

  def imain(): IMain = synchronized {
    if (interpreter == null) {
      val settings = new Settings()
      settings.usejavacp.value = true
      settings.processArguments(List("-Yrepl-class-based", "-Yrepl-outdir", classOutputDir.getAbsolutePath), true)
      interpreter = new IMain(settings, new JPrintWriter(outputStream, true))
    }
    interpreter
  }
}
