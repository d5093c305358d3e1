package fire.schemautil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.spark.ml.attribute.Attribute;
import org.apache.spark.ml.attribute.AttributeGroup;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;

import scala.collection.JavaConverters;
import scala.collection.Seq;

public class SchemaUtil {

	public static Seq<Column> getColumnsAsSeq(Dataset<Row> dataFrame, String[] cols) {
		List<Column> columns = new ArrayList<Column>();
		for (String col : cols)
			columns.add(dataFrame.col(col));
		return JavaConverters.asScalaBufferConverter(columns).asScala();
	}

	public static StructField getStructField(Dataset<Row> dataFrame, String col) {
		return dataFrame.schema().apply(col);
	}

	// Feature index -> feature name, from the ml_attr metadata VectorAssembler puts on its output column.
	public static HashMap<Integer, String> getColumnMapping(StructField field) {
		HashMap<Integer, String> mapping = new HashMap<Integer, String>();
		AttributeGroup group = AttributeGroup.fromStructField(field);
		if (group.attributes().isDefined()) {
			for (Attribute attribute : group.attributes().get()) {
				if (attribute.index().isDefined() && attribute.name().isDefined())
					mapping.put((Integer) attribute.index().get(), attribute.name().get());
			}
		}
		return mapping;
	}

	// The names of the features in vector order; a feature without a name is called featuresCol_index.
	public static String[] getColNamesForVectorAssembler(Dataset<Row> dataFrame, String featuresCol) {
		StructField field = getStructField(dataFrame, featuresCol);
		HashMap<Integer, String> mapping = getColumnMapping(field);
		int size = AttributeGroup.fromStructField(field).size();
		if (size < 0) {
			for (Integer idx : mapping.keySet())
				size = Math.max(size, idx + 1);
		}
		String[] colNames = new String[Math.max(size, 0)];
		for (int i = 0; i < colNames.length; i++)
			colNames[i] = mapping.containsKey(i) ? mapping.get(i) : featuresCol + "_" + i;
		return colNames;
	}
}
