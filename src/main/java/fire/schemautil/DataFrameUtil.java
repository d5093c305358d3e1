package fire.schemautil;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class DataFrameUtil {

	// One dense vector per row of the given columns cast to double; a null value becomes NaN.
	public static JavaRDD<Vector> createVectorRDD(JavaSparkContext jsc, String[] cols, Dataset<Row> dataFrame) {
		String[] columns = cols == null ? new String[0] : cols;
		Column[] selected = new Column[columns.length];
		for (int i = 0; i < columns.length; i++)
			selected[i] = dataFrame.col(columns[i]).cast("double");

		return dataFrame.select(selected).toJavaRDD().map(row -> {
			double[] values = new double[row.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = row.isNullAt(i) ? Double.NaN : row.getDouble(i);
			return Vectors.dense(values);
		});
	}
}
