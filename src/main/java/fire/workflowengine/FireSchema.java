package fire.workflowengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.spark.ml.linalg.SQLDataTypes;
import org.apache.spark.ml.linalg.VectorUDT;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import com.google.gson.Gson;

/**
 * Column names, types, formats and ML types of a dataset, kept as parallel arrays. The field
 * names are the JSON the UI sends and reads.
 */
public class FireSchema implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {
		STRING, INTEGER, LONG, DOUBLE, FLOAT, DECIMAL, BOOLEAN, DATE, TIMESTAMP, ARRAY, VECTORUDT;

		public String getName() {
			return name().toLowerCase();
		}
	}

	public enum MLType {
		NUMERIC, TEXT
	}

	public String[] colNames = new String[0];
	public Type[] colTypes = new Type[0];
	public String[] colFormats = new String[0];
	public MLType[] colMLTypes = new MLType[0];

	public FireSchema() {
	}

	public FireSchema(StructType structType) {
		for (StructField field : structType.fields()) {
			Type type = getType(field.dataType());
			addColumn(field.name(), type, isNumeric(type) ? MLType.NUMERIC : MLType.TEXT);
		}
	}

	/**
	 * Space separated names, types, formats and ML types. Null formats give "", null ML types are
	 * derived from the types.
	 */
	public FireSchema(String names, String types, String formats, String mlTypes) {
		this(split(names), parseTypes(split(types)), formats == null ? null : split(formats));
		if (mlTypes != null) {
			String[] m = split(mlTypes);
			colMLTypes = new MLType[m.length];
			for (int i = 0; i < m.length; i++) {
				colMLTypes[i] = "numeric".equalsIgnoreCase(m[i]) ? MLType.NUMERIC : MLType.TEXT;
			}
		}
	}

	public FireSchema(String[] names, Type[] types) {
		this(names, types, null);
	}

	public FireSchema(String[] names, Type[] types, String[] formats) {
		colNames = names == null ? new String[0] : names;
		colTypes = types == null ? new Type[0] : types;
		if (formats == null) {
			formats = new String[colNames.length];
			Arrays.fill(formats, "");
		}
		colFormats = formats;
		setColMLTypes();
	}

	private static String[] split(String s) {
		return s == null || s.trim().length() == 0 ? new String[0] : s.trim().split("\\s+");
	}

	private static Type[] parseTypes(String[] names) {
		Type[] types = new Type[names.length];
		for (int i = 0; i < names.length; i++) {
			types[i] = parseType(names[i]);
		}
		return types;
	}

	private static Type parseType(String s) {
		try {
			return Type.valueOf(s.toUpperCase());
		} catch (IllegalArgumentException ex) {
			return getType(s);
		}
	}

	private static boolean isNumeric(Type type) {
		return type == Type.INTEGER || type == Type.LONG || type == Type.DOUBLE || type == Type.FLOAT
				|| type == Type.DECIMAL;
	}

	public void addColumn(String name, Type type, MLType mlType) {
		colNames = append(colNames, name);
		colTypes = append(colTypes, type);
		colFormats = append(Arrays.copyOf(colFormats, colNames.length - 1), "");
		colMLTypes = append(colMLTypes, mlType);
	}

	private static <T> T[] append(T[] array, T value) {
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = value;
		return result;
	}

	public void removeColumn(String name) {
		int idx = getColIdx(name);
		if (idx < 0) {
			return;
		}
		colNames = remove(colNames, idx);
		colTypes = remove(colTypes, idx);
		colFormats = remove(colFormats, idx);
		colMLTypes = remove(colMLTypes, idx);
	}

	private static <T> T[] remove(T[] array, int idx) {
		if (idx >= array.length) {
			return array;
		}
		ArrayList<T> list = new ArrayList<T>(Arrays.asList(array));
		list.remove(idx);
		return list.toArray(Arrays.copyOf(array, 0));
	}

	public int getColIdx(String name) {
		for (int i = 0; i < colNames.length; i++) {
			if (colNames[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public Type[] getColTypes() {
		return colTypes;
	}

	public String[] getColFormats() {
		return colFormats;
	}

	public FireSchema getSchemaForColumns(String[] cols) {
		FireSchema schema = new FireSchema();
		for (String col : cols) {
			int idx = getColIdx(col);
			if (idx >= 0) {
				schema.addColumn(colNames[idx], colTypes[idx],
						idx < colMLTypes.length ? colMLTypes[idx] : MLType.TEXT);
			}
		}
		return schema;
	}

	public void setColMLTypes() {
		colMLTypes = new MLType[colTypes.length];
		for (int i = 0; i < colTypes.length; i++) {
			colMLTypes[i] = isNumeric(colTypes[i]) ? MLType.NUMERIC : MLType.TEXT;
		}
	}

	/**
	 * The struct whose values DataFrameSerialized supplies: FLOAT columns hold doubles, and types
	 * it keeps as text are strings.
	 */
	public StructType toSparkSQLStructType() {
		StructField[] fields = new StructField[colNames.length];
		for (int i = 0; i < colNames.length; i++) {
			Type type = colTypes[i];
			DataType dataType = type == Type.FLOAT ? DataTypes.DoubleType
					: isNumeric(type) ? getSparkSQLType(type) : DataTypes.StringType;
			fields[i] = DataTypes.createStructField(colNames[i], dataType, true);
		}
		return DataTypes.createStructType(fields);
	}

	/**
	 * JDBC and Hive type names, in any case, such as INT, BIGINT, VARCHAR or DECIMAL(10,2).
	 */
	public static Type getType(String sqlTypeName) {
		String t = sqlTypeName.trim().toUpperCase();
		if (t.startsWith("INT") || t.equals("SMALLINT") || t.equals("TINYINT") || t.equals("SHORT")
				|| t.equals("BYTE")) {
			return Type.INTEGER;
		}
		if (t.equals("BIGINT") || t.equals("LONG")) {
			return Type.LONG;
		}
		if (t.equals("DOUBLE") || t.equals("REAL") || t.equals("DOUBLE PRECISION")) {
			return Type.DOUBLE;
		}
		if (t.equals("FLOAT")) {
			return Type.FLOAT;
		}
		if (t.startsWith("DECIMAL") || t.startsWith("NUMERIC")) {
			return Type.DECIMAL;
		}
		if (t.startsWith("BOOL")) {
			return Type.BOOLEAN;
		}
		if (t.equals("DATE")) {
			return Type.DATE;
		}
		if (t.startsWith("TIMESTAMP")) {
			return Type.TIMESTAMP;
		}
		if (t.startsWith("ARRAY")) {
			return Type.ARRAY;
		}
		return Type.STRING;
	}

	private static Type getType(DataType dataType) {
		if (dataType instanceof ArrayType) {
			return Type.ARRAY;
		}
		if (dataType instanceof DecimalType) {
			return Type.DECIMAL;
		}
		if (dataType instanceof VectorUDT) {
			return Type.VECTORUDT;
		}
		return getType(dataType.typeName());
	}

	public static DataType getSparkSQLType(Type type) {
		switch (type) {
		case INTEGER:
			return DataTypes.IntegerType;
		case LONG:
			return DataTypes.LongType;
		case DOUBLE:
			return DataTypes.DoubleType;
		case FLOAT:
			return DataTypes.FloatType;
		case DECIMAL:
			return DecimalType.SYSTEM_DEFAULT();
		case BOOLEAN:
			return DataTypes.BooleanType;
		case DATE:
			return DataTypes.DateType;
		case TIMESTAMP:
			return DataTypes.TimestampType;
		case ARRAY:
			return DataTypes.createArrayType(DataTypes.StringType);
		case VECTORUDT:
			return SQLDataTypes.VectorType();
		default:
			return DataTypes.StringType;
		}
	}

	public String toJSON() {
		return new Gson().toJson(this);
	}

	public static FireSchema fromJSON(String json) {
		return new Gson().fromJson(json, FireSchema.class);
	}
}
