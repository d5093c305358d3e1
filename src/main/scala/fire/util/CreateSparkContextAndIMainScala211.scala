package fire.util

import java.io.ByteArrayOutputStream

import fire.spark.CreateSparkContext
import org.apache.spark.sql.SparkSession

import scala.tools.nsc.Settings
import scala.tools.nsc.interpreter.{IMain, JPrintWriter}

/**
 * Creates the session and the Scala interpreter that Scala nodes run their code in. The
 * interpreter writes to outputStream.
 */
object CreateSparkContextAndIMainScala211 {
  val outputStream = new ByteArrayOutputStream()
  private var interpreter: IMain = _

  def create(args: Array[String], appName: String): SparkSession = {
    val session = CreateSparkContext.createSession(args, appName)
    imain()
    session
  }

  def imain(): IMain = synchronized {
    if (interpreter == null) {
      val settings = new Settings()
      settings.usejavacp.value = true
      interpreter = new IMain(settings, new JPrintWriter(outputStream, true))
    }
    interpreter
  }
}
