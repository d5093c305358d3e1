/*
 * Stand-in for the SageMaker Spark SDK "sagemaker" data source (package
 * com.amazonaws.services.sagemaker.sparksdk.protobuf), as fire.nodes.sagemaker.NodeSaveSagemaker
 * calls it: writes each row's label and features columns (options labelColumnName and
 * featuresColumnName) as Amazon RecordIO-wrapped protobuf Records to the path. Writing only.
 */
package com.amazonaws.services.sagemaker.sparksdk.protobuf

import java.io.{ByteArrayOutputStream, OutputStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.StandardCharsets

import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.hadoop.mapreduce.{Job, TaskAttemptContext}
import org.apache.spark.ml.linalg.{DenseVector, SparseVector, Vector}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.{FileFormat, OutputWriter, OutputWriterFactory}
import org.apache.spark.sql.sources.DataSourceRegister
import org.apache.spark.sql.types.{StructType, UserDefinedType}

class SageMakerProtobufFileFormat extends FileFormat with DataSourceRegister {

  override def shortName(): String = "sagemaker"

  override def inferSchema(sparkSession: SparkSession, options: Map[String, String],
                           files: Seq[FileStatus]): Option[StructType] =
    // The SDK's sagemaker source can also read RecordIO protobuf files back into columns; this
    // stub only writes and throws on any read.
    throw new UnsupportedOperationException("the sagemaker data source only writes")

  override def prepareWrite(sparkSession: SparkSession, job: Job, options: Map[String, String],
                            dataSchema: StructType): OutputWriterFactory = {
    val label = options.getOrElse("labelColumnName", "label")
    val features = options.getOrElse("featuresColumnName", "features")
    require(dataSchema.fieldNames.contains(features), s"no features column $features")
    new OutputWriterFactory {
      override def getFileExtension(context: TaskAttemptContext): String = ".pbr"

      override def newInstance(path: String, schema: StructType, context: TaskAttemptContext): OutputWriter =
        new RecordIOWriter(path, schema, label, features, context)
    }
  }
}

class RecordIOWriter(filePath: String, schema: StructType, label: String, features: String,
                     context: TaskAttemptContext) extends OutputWriter {
  private val file = new Path(filePath)
  private val out: OutputStream = file.getFileSystem(context.getConfiguration).create(file)
  private val featuresIdx = schema.fieldIndex(features)
  private val featuresType = schema(featuresIdx).dataType.asInstanceOf[UserDefinedType[Vector]]
  private val labelIdx = if (schema.fieldNames.contains(label)) schema.fieldIndex(label) else -1

  override def write(row: InternalRow): Unit = {
    val vector = featuresType.deserialize(row.getStruct(featuresIdx, featuresType.sqlType.asInstanceOf[StructType].size))
    val record = new ByteArrayOutputStream()
    mapEntry(record, 1, vector) // Record.features
    if (labelIdx >= 0 && !row.isNullAt(labelIdx)) {
      val value = row.get(labelIdx, schema(labelIdx).dataType).asInstanceOf[Number].doubleValue
      mapEntry(record, 2, new DenseVector(Array(value))) // Record.label
    }
    val bytes = record.toByteArray
    val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0xced7230a).putInt(bytes.length)
    out.write(header.array())
    out.write(bytes)
    out.write(new Array[Byte]((4 - bytes.length % 4) % 4)) // pad to 4 bytes
  }

  override def close(): Unit = out.close()

  override def path(): String = filePath

  // map<string, Value> entry {1: "values", 2: Value {2: Float32Tensor {1: values, 2: keys, 3: shape}}}
  private def mapEntry(out: ByteArrayOutputStream, field: Int, vector: Vector): Unit = {
    val tensor = new ByteArrayOutputStream()
    vector match {
      case v: SparseVector =>
        packed(tensor, 1, v.values.map(floatBytes))
        packed(tensor, 2, v.indices.map(i => varint(i.toLong)))
        packed(tensor, 3, Array(varint(v.size.toLong)))
      case v => packed(tensor, 1, v.toArray.map(floatBytes))
    }
    val value = new ByteArrayOutputStream()
    delimited(value, 2, tensor.toByteArray)
    val entry = new ByteArrayOutputStream()
    delimited(entry, 1, "values".getBytes(StandardCharsets.UTF_8))
    delimited(entry, 2, value.toByteArray)
    delimited(out, field, entry.toByteArray)
  }

  private def packed(out: ByteArrayOutputStream, field: Int, items: Array[Array[Byte]]): Unit =
    if (items.nonEmpty) delimited(out, field, items.flatten)

  private def delimited(out: ByteArrayOutputStream, field: Int, bytes: Array[Byte]): Unit = {
    out.write(varint((field << 3 | 2).toLong))
    out.write(varint(bytes.length.toLong))
    out.write(bytes)
  }

  private def floatBytes(d: Double): Array[Byte] =
    ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(d.toFloat).array()

  private def varint(value: Long): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    var v = value
    while ((v & ~0x7FL) != 0) { out.write(((v & 0x7F) | 0x80).toInt); v >>>= 7 }
    out.write(v.toInt)
    out.toByteArray
  }
}
