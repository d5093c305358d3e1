/*
 * Workflow node that appends up to six optional columns to the incoming data frame: the current
 * date, the current timestamp, two constant strings and two constant integers. Each column has a
 * flag, a name and, for the constants, a value. execute validates the enabled columns in a fixed
 * order and throws IllegalArgumentException when a name or value is missing. getOutputSchema adds
 * the same columns to the schema without throwing. Names and values are trimmed before use.
 */
package fire.nodes.etl;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.current_date;
import static org.apache.spark.sql.functions.current_timestamp;
import static org.apache.spark.sql.functions.lit;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

public class NodeAddColumns extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each add flag takes effect only with a name that has text; every name field is used in
	 * trimmed form.
	 */
	public boolean addCurrentDateCol = false;
	public String currentDateColName = "";

	public boolean addCurrentTimeCol = false;
	public String currentTimeColName = "";

	public boolean addConstantStringCol1 = false;
	public String constantStringColName1 = "";
	public String constantStringColValue1 = "";

	public boolean addConstantStringCol2 = false;
	public String constantStringColName2 = "";
	public String constantStringColValue2 = "";

	/**
	 * Integer values are kept as text and parsed with Integer.parseInt only when the column is
	 * added, so a value such as 3.5 throws NumberFormatException.
	 */
	public boolean addConstantIntCol1 = false;
	public String constantIntColName1 = "";
	public String constantIntColValue1 = "";

	public boolean addConstantIntCol2 = false;
	public String constantIntColName2 = "";
	public String constantIntColValue2 = "";

	public NodeAddColumns() {
	}

	public NodeAddColumns(int id, String name) {
		super(id, name);
	}

	/**
	 * Checks run in order, and each one throws before anything is passed on, so an error in a
	 * later column sends no partial result downstream. A flag set with a name made only of spaces
	 * fails both name tests, so for the date and time columns nothing is added and nothing is
	 * thrown.
	 */
	public void execute(JobContext jobContext) throws Exception {
		// current date
		if (addCurrentDateCol
				&& (currentDateColName != null && currentDateColName.trim().length() > 0)) {
			// A select with col("*") appends the new column even when a column of that name
			// already exists.
			dataFrame = dataFrame.select(col("*"),
					lit(current_date()).as(currentDateColName.trim()));
		} else if (addCurrentDateCol
				&& (currentDateColName == null || currentDateColName.isEmpty())) {
			throw new IllegalArgumentException("Please add currentDateColName");
		}
		// current time
		if (addCurrentTimeCol
				&& (currentTimeColName != null && currentTimeColName.trim().length() > 0)) {
			dataFrame = dataFrame.select(col("*"),
					lit(current_timestamp()).as(currentTimeColName.trim()));
		} else if (addCurrentTimeCol
				&& (currentTimeColName == null || currentTimeColName.isEmpty())) {
			throw new IllegalArgumentException("Please add currentTimeColName");
		}
		// constantStringCol1
		if (addConstantStringCol1
				&& (constantStringColName1 != null && constantStringColName1
						.trim().length() > 0)) {
			if (constantStringColValue1 != null
					&& constantStringColValue1.trim().length() > 0) {
				 // withColumn replaces an existing column of the same name instead of adding a
				 // second one; the value is trimmed, so " a " becomes "a".
				 dataFrame = dataFrame.withColumn(constantStringColName1.trim(),lit(constantStringColValue1.trim()));
			} else {
				throw new IllegalArgumentException(
						"Please add constantStringColValue1");
			}
		} else if (addConstantStringCol1
				&& (constantStringColName1 == null || constantStringColName1
						.isEmpty())) {
			throw new IllegalArgumentException(
					"Please add constantStringColName1");
		} else if (addConstantStringCol1
				&& (constantStringColValue1 == null || constantStringColValue1
						.isEmpty())) {
			// This branch is reached only when the name is non-empty but made only of spaces: an
			// empty value throws here, while a value with text adds no column and raises no error.
			throw new IllegalArgumentException(
					"Please add constantStringColValue1");
		}
		// constantStringCol2
		if (addConstantStringCol2
				&& (constantStringColName2 != null && constantStringColName2
						.trim().length() > 0)) {
			if (constantStringColValue2 != null
					&& constantStringColValue2.trim().length() > 0) {
				 dataFrame = dataFrame.withColumn(constantStringColName2.trim(),lit(constantStringColValue2.trim()));
			} else {
				throw new IllegalArgumentException(
						"Please add constantStringColValue2");
			}
		} else if (addConstantStringCol2
				&& (constantStringColName2 == null || constantStringColName2
						.isEmpty())) {
			throw new IllegalArgumentException(
					"Please add constantStringColName2");
		} else if (addConstantStringCol2
				&& (constantStringColValue2 == null || constantStringColValue2
						.isEmpty())) {
			throw new IllegalArgumentException(
					"Please add constantStringColValue2");
		}
		// constantIntCol1
		if (addConstantIntCol1
				&& (constantIntColName1 != null && constantIntColName1.trim()
						.length() > 0)) {
			if (constantIntColValue1 != null
					&& constantIntColValue1.trim().length() > 0) {
				// A value outside the int range, such as 3000000000, also fails to parse.
				dataFrame = dataFrame.withColumn(constantIntColName1.trim(),lit(Integer.parseInt(constantIntColValue1.trim())));
			} else {
				throw new IllegalArgumentException(
						"Please add constantIntColValue1");
			}
		} else if (addConstantIntCol1
				&& (constantIntColName1 == null || constantIntColName1
						.isEmpty())) {
			throw new IllegalArgumentException(
					"Please add constantIntColName1");
		} else if (addConstantIntCol1
				&& (constantIntColValue1 == null || constantIntColValue1
						.isEmpty())) {
			// The same name-of-only-spaces case applies here as for the string columns.
			throw new IllegalArgumentException(
					"Please add constantIntColValue1");
		}
		// constantIntCol2
		if (addConstantIntCol2
				&& (constantIntColName2 != null && constantIntColName2.trim()
						.length() > 0)) {
			if (constantIntColValue2 != null
					&& constantIntColValue2.trim().length() > 0) {
				dataFrame = dataFrame.withColumn(constantIntColName2.trim(),lit(Integer.parseInt(constantIntColValue2.trim())));
			} else {
				throw new IllegalArgumentException(
						"Please add constantIntColValue2");
			}
		} else if (addConstantIntCol2
				&& (constantIntColName2 == null || constantIntColName2
						.isEmpty())) {
			throw new IllegalArgumentException(
					"Please add constantIntColName2");
		} else if (addConstantIntCol2
				&& (constantIntColValue2 == null || constantIntColValue2
						.isEmpty())) {
			throw new IllegalArgumentException(
					"Please add constantIntColValue2");
		}
		// Only the final frame, carrying every enabled column, goes to the next nodes.
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	/**
	 * Adds the same columns under the same conditions as execute but skips an incomplete column
	 * instead of throwing; the given schema is changed in place and returned. Every added column,
	 * including the date, timestamp and string columns, is tagged NUMERIC.
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

		// currentDate
		if (addCurrentDateCol
				&& (currentDateColName != null && currentDateColName.trim().length() > 0)) {
			inputSchema.addColumn(currentDateColName.trim(),
					FireSchema.Type.DATE, FireSchema.MLType.NUMERIC);
		}
		// currentTime
		if (addCurrentTimeCol
				&& (currentTimeColName != null && currentTimeColName.trim().length() > 0)) {
			inputSchema.addColumn(currentTimeColName.trim(),
					FireSchema.Type.TIMESTAMP, FireSchema.MLType.NUMERIC);
		}
		// constantStringCol1
		if (addConstantStringCol1
				&& (constantStringColName1 != null && constantStringColName1
						.trim().length() > 0)) {
			if (constantStringColValue1 != null
					&& constantStringColValue1.trim().length() > 0) {
				inputSchema.addColumn(constantStringColName1.trim(),
						FireSchema.Type.STRING, FireSchema.MLType.NUMERIC);
			}

		}
		// constantStringCol2
		if (addConstantStringCol2
				&& (constantStringColName2 != null && constantStringColName2
						.trim().length() > 0)) {
			if (constantStringColValue2 != null
					&& constantStringColValue2.trim().length() > 0) {
				inputSchema.addColumn(constantStringColName2.trim(),
						FireSchema.Type.STRING, FireSchema.MLType.NUMERIC);
			}

		}
		// constantIntCol1
		if (addConstantIntCol1
				&& (constantIntColName1 != null && constantIntColName1.trim()
						.length() > 0)) {
			if (constantIntColValue1 != null
					&& constantIntColValue1.trim().length() > 0) {
				inputSchema.addColumn(constantIntColName1.trim(),
						FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
			}

		}
		// constantIntCol2
		if (addConstantIntCol2
				&& (constantIntColName2 != null && constantIntColName2.trim()
						.length() > 0)) {
			if (constantIntColValue2 != null
					&& constantIntColValue2.trim().length() > 0) {
				inputSchema.addColumn(constantIntColName2.trim(),
						FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
			}

		}
		return inputSchema;
	}
}
