package fire.schemautil

import org.apache.spark.sql.DataFrame

import scala.util.Try

object SchemaUtilScala {

  // true when the frame can resolve the column (nested "a.b" paths included)
  def hasColumn(df: DataFrame, path: String): Boolean = Try(df(path)).isSuccess
}
