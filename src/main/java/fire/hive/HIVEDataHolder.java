/*
 * Holds a bounded JDBC result as string cells plus a FireSchema built from the column type names,
 * so it can be serialized and later rebuilt as a Spark DataFrame. fromResultSet fills both public
 * fields from the cursor. toDataFrame first builds an all-string DataFrame and then casts each
 * column to the schema's Spark type.
 */
package fire.hive;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Rows fetched over JDBC (as text) with their schema, turned back into a DataFrame.
 */
public class HIVEDataHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	public FireSchema fireSchema = new FireSchema();
	public String[][] rows = new String[0][];

	/** Reads at most maxRows rows of the result set. Column names lose a "table." prefix, as Hive gives them. */
	public static HIVEDataHolder fromResultSet(ResultSet rs, int maxRows) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		String[] names = new String[columnCount];
		FireSchema.Type[] types = new FireSchema.Type[columnCount];
		for (int i = 0; i < columnCount; i++) {
			String name = metaData.getColumnName(i + 1);
			// indexOf gives -1 when there is no dot, so the whole name is kept: "t.age" becomes
			// "age", "age" stays "age", and "a.b.c" becomes "b.c".
			names[i] = name.substring(name.indexOf('.') + 1);
			types[i] = FireSchema.getType(metaData.getColumnTypeName(i + 1));
		}
		List<String[]> result = new ArrayList<String[]>();
		// The size check runs before next(), so with maxRows 0 no row is consumed from the cursor.
		while (result.size() < maxRows && rs.next()) {
			String[] row = new String[columnCount];
			for (int i = 0; i < columnCount; i++) {
				row[i] = rs.getString(i + 1);
			}
			result.add(row);
		}
		HIVEDataHolder holder = new HIVEDataHolder();
		holder.fireSchema = new FireSchema(names, types);
		holder.fireSchema.setColMLTypes();
		holder.rows = result.toArray(new String[result.size()][]);
		return holder;
	}

	/** The rows as a DataFrame: read as strings, then cast to the schema's types. */
	public Dataset<Row> toDataFrame(JobContext jobContext) {
		String[] names = fireSchema.colNames;
		StructField[] fields = new StructField[names.length];
		Column[] columns = new Column[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = DataTypes.createStructField(names[i], DataTypes.StringType, true);
			// Backticks let names with dots or spaces be used, and an inner backtick is doubled.
			// The alias restores the plain name after the cast.
			columns[i] = functions.col("`" + names[i].replace("`", "``") + "`")
					.cast(FireSchema.getSparkSQLType(fireSchema.colTypes[i])).as(names[i]);
		}
		List<Row> list = new ArrayList<Row>();
		for (String[] row : rows) {
			list.add(RowFactory.create((Object[]) row));
		}
		return jobContext.session().createDataFrame(list, new StructType(fields)).select(columns);
	}
}
