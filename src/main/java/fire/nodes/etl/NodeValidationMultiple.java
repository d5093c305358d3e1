/*
 * Runs a per-column validation over each row of the node's incoming dataframe and routes the
 * outcome. For every row, execute calls checkValidation once per entry of inputCols.
 * checkValidation runs up to three validate checks on that column's value and combines them with
 * the two configured logical operators. A row passes only when every column passes, and it is
 * copied with two extra fields: an integer flag and the joined failure reasons. The flagged rows
 * are split into good and bad datasets, counted into an OutputDataValidation summary, reported to
 * the workflow context and handed to the following nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.output.OutputDataValidation;
import fire.util.helperclasses.StringBoolean;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates each input column against up to three chained checks and splits
 * the rows into good (validation_result = 1) and bad (validation_result = 0) records.
 */
public class NodeValidationMultiple extends Node
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(NodeValidationMultiple.class);
 
 /**
  * Names of the columns to check, in the order their reasons are appended to each row's result
  * text.
  */
 public String[] inputCols = {"id", "fn", "age", "city"};
 
 /**
  * Parallel configuration arrays: position i of every functionsN, valuesN and conditionsN array
  * configures the column at inputCols[i], so each must be at least as long as inputCols when
  * execute runs. An empty string in a functions or conditions array means NONE.
  */
 public String[] functions1 = new String[0];
 public String[] values1 = {""};
 public String[] conditions1 = {""};
 
 public String[] functions2 = new String[0];
 public String[] values2 = {""};
 public String[] conditions2 = {""};
 
 public String[] functions3 = new String[0];
 public String[] values3 = {""};
 
 public int measure = 0;
 /**
  * Percentage threshold of good records: getDataValidation sets dataQualityStatus to 1 when the
  * good percentage falls below it, so the default 0.0 never sets it.
  */
 public double measureValue = 0.0;

 public NodeValidationMultiple()
 {

 }

 public NodeValidationMultiple(int id, String nm)
 {
 	super(id,nm);
 }

 public NodeValidationMultiple(int id, String nm, String sp) {
	this(id, nm);
 }
 
 public NodeValidationMultiple(int id, String nm, String sp, Long cp) {
	this(id, nm, sp);
 }
 
 
 /**
  * Compares using the boxed type of the row value and casts the configured value to that same
  * type, so an Integer column needs an Integer ovalue, which toValues produces from the column
  * schema. For example, age 35 against 30 returns a positive number. Row values of any other type,
  * including strings and null, throw.
  */
 public int compareValue(String inputCol, Object inputColValue, Object ovalue) throws Exception
 {
		if (ovalue == null) {
			throw new Exception("Value not specified for " + inputCol);
		}

		if (inputColValue instanceof Integer) {
			return ((Integer)inputColValue).compareTo( (Integer)ovalue);
		} else if (inputColValue instanceof Long) {
			return ((Long)inputColValue).compareTo( (Long)ovalue);
		} else if (inputColValue instanceof Double) {
			return ((Double)inputColValue).compareTo( (Double)ovalue);
		} else {
			throw new Exception("Cannot compare value for " + inputCol);
		}
 }
 
 
 
 // Returns "true" when the check passes, otherwise the reason it failed.
 public String validate(Object inputColValue, String inputCol, ValidationFunction function, String value, int ivalue, Object ovalue) throws Exception {

	String reason = "";
	int comparison= 0;
		
	switch (function) {
		case IS_NULL:
						if(inputColValue == null)
						{
							return "true";
						}
						else
						{
							return inputCol + " is not null";
						}
		case IS_NOT_NULL:
						if(inputColValue != null)
						{
							return "true";
						}
						else
						{
							return inputCol + " is null";
						}
		case VALUE_EQUALS:
						// Equality is type-sensitive: ovalue comes from toValues, so on an Integer
						// column the text "30" has become Integer 30 before it is compared with
						// the row's Integer.
						if(inputColValue.equals(ovalue))
						{
							return "true";
						}
						else
						{
							return inputCol + " is not equal to " + value;
						}
		case VALUE_GREATER_THAN:
						comparison = compareValue(inputCol, inputColValue, ovalue);
						if (comparison> 0)
						{
							return "true";
						}
						else
						{
							return inputCol + " is not greater than " + value;
						}
		case VALUE_LESS_THAN:
						comparison = compareValue(inputCol, inputColValue, ovalue);
						if (comparison< 0)
						{
							return "true";
						}
						else
						{
							return inputCol + " is not less than " + value;
						}
		case LENGTH_EQUALS:
						// Length checks use ivalue, the configured text parsed as an int (0 when
						// it isn't numeric), and pass only for String values, while the message
						// prints ovalue. For "Bob" with value "3", length 3 equals 3 and the check
						// passes.
						if(inputColValue instanceof String && inputColValue.toString().length() == ivalue)
						{
							return "true";
						}
						else
						{
							return inputCol + " value length is not equal to " + ovalue;
						}
		case LENGTH_GREATER_THAN:
						if(inputColValue instanceof String && inputColValue.toString().length() > ivalue)
						{
							return "true";
						}
						else
						{
							return inputCol + " value length is not greater than " + ovalue;
						}
		case LENGTH_LESS_THAN:
						if(inputColValue instanceof String && inputColValue.toString().length() < ivalue)
						{
							return "true";
						}
						else
						{
							return inputCol + " value length is not less than " + ovalue;
						}
		case IS_VALID_EMAIL_ADDRESS:
						String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
						// String.matches requires the whole value to fit the pattern, not just a
						// part of it.
						if(inputColValue.toString().matches(EMAIL_PATTERN))
						{
							return "true";
						}
						else
						{
							return inputColValue + " is not a valid email address";
						}
		case IS_VALID_DATE_FORMAT:
						// The configured value itself is the SimpleDateFormat pattern, so this
						// check relies on ovalue being the raw text, as toValues gives for a
						// StringType column.
						String DATE_TIME_FORMAT = ovalue.toString();
						SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
						// Non-lenient parsing rejects out-of-range fields such as month 13 instead
						// of rolling them over into the next year.
						dateFormat.setLenient(false);
						try {
						    // parse alone accepts a matching prefix, so the whole value must be used up.
						    ParsePosition position = new ParsePosition(0);
						    if (dateFormat.parse(inputColValue.toString(), position) == null
						    		|| position.getIndex() < inputColValue.toString().length())
						    	throw new ParseException(inputColValue.toString(), position.getIndex());
						    return "true";
						}
						catch (ParseException ex) {

						    return inputColValue.toString() + " is not a valid given date format " + DATE_TIME_FORMAT;
								
						}
		
	}
	// Reached only when no case matches, such as NONE, so the empty reason is returned.
	return reason;
 }
	
	public StringBoolean checkValidation(Row row, String inputCol, ValidationFunction function1, String value1, int ivalue1, Object ovalue1, 
																										LogicalOperator condition1,
																										ValidationFunction function2, String value2, int ivalue2, Object ovalue2,
																										LogicalOperator condition2,
																										ValidationFunction function3, String value3, int ivalue3, Object ovalue3) throws Exception {

		// fieldIndex throws IllegalArgumentException when the row's schema has no column with this
		// name.
		Object inputValue = row.get(row.schema().fieldIndex(inputCol));
		
		boolean  validation_result = false;
		String validation_result_reason = "";
		
		String reason1 = "";
		String reason2 = "";
		String reason3 = "";
		
		// A NONE function leaves its reason as "", which counts as failed in every combination
		// below; with function1 NONE and no operators, the column fails.
		if(function1 != ValidationFunction.NONE)
		{
			reason1 = validate(inputValue, inputCol, function1, value1, ivalue1, ovalue1);
		}
		if(function2 != ValidationFunction.NONE)
		{
			reason2 = validate(inputValue, inputCol, function2, value2, ivalue2, ovalue2);
		}
		
		if(function3 != ValidationFunction.NONE)
		{
			reason3 = validate(inputValue, inputCol, function3, value3, ivalue3, ovalue3);
		}
		
		
		// An operator is dropped when the check after it is absent, so AND with an empty second
		// function behaves like a single check.
		if(function2 == ValidationFunction.NONE)
		{
			condition1 = LogicalOperator.NONE;
		}
		if(function3 == ValidationFunction.NONE)
		{
			condition2 = LogicalOperator.NONE;
		}
		
		// Operators combine left to right: AND then OR is (1 and 2) or 3 by Java precedence, and
		// OR then AND is parenthesised to (1 or 2) and 3. With results true, false, true, both
		// give true. Pairs not listed here, such as a NONE first operator with a set second one,
		// leave the result false.
		if(condition1 == LogicalOperator.NONE && condition2 == LogicalOperator.NONE)
		{	
				if(reason1.equals("true"))
				{
								validation_result = true;
				}
		}
		else if(condition1 == LogicalOperator.AND && condition2 == LogicalOperator.NONE)
		{
						if(reason1 == "true" && reason2 == "true")
						{
								validation_result = true;
						}
		}
		else if(condition1 == LogicalOperator.OR  && condition2 == LogicalOperator.NONE)
		{	
						if(reason1 == "true" || reason2 == "true")
						{
								validation_result = true;
						}
		}
		else if(condition1 == LogicalOperator.AND  && condition2 == LogicalOperator.AND)
		{	
						if(reason1 == "true" && reason2 == "true" && reason3 == "true")
						{
								validation_result = true;
						}
		}
		else if(condition1 == LogicalOperator.AND  && condition2 == LogicalOperator.OR)
		{	
						if(reason1 == "true"  && reason2 == "true" || reason3 == "true")
						{
								validation_result = true;
						}
		}
		else if(condition1 == LogicalOperator.OR  && condition2 == LogicalOperator.AND)
		{	
						if((reason1 == "true" || reason2 == "true") && reason3 == "true")
						{
								validation_result = true;
						}
		}
		else if(condition1 == LogicalOperator.OR  && condition2 == LogicalOperator.OR)
		{	
						if(reason1 == "true" || reason2 == "true" || reason3 == "true")
						{
								validation_result = true;
						}
		}
		
		
			
		// Failure texts are joined with " , " in check order and are kept even when the combined
		// result passes under OR. For example, results "true", "age is not greater than 18" and
		// "age is not less than 65" give "age is not greater than 18 , age is not less than 65".
		if(reason1 != "true")
		{
					 validation_result_reason = validation_result_reason + reason1;
		}
			
		if(reason2 != "true" && !reason2.isEmpty())
		{
			if(validation_result_reason.isEmpty())
			{
							 validation_result_reason = validation_result_reason + reason2;
			}
			else
			{
							validation_result_reason = validation_result_reason + " , " + reason2;
			}
		}
		
		if(reason3 != "true" && !reason3.isEmpty())
		{
			if(validation_result_reason.isEmpty())
			{
							 validation_result_reason = validation_result_reason + reason3;
			}
			else
			{
							validation_result_reason = validation_result_reason + " , " + reason3;
			}
		}
		
		// execute reads the text as str and the pass flag as b.
		StringBoolean result = new StringBoolean(validation_result_reason, validation_result);
		return result;
	}

 /**
  * Standalone local run that appends placeholder values to both result columns, not the values that
  * execute computes.
  */
 public static void main(String[] args) 
 {
 	  SparkSession spark = SparkSession
  .builder()
  .appName("Java Spark SQL basic example")
  .master("local[2]")
  .config("spark.some.config.option", "some-value")
  .getOrCreate();

 		Dataset<Row> dataFrame = spark.read().json("data/people.json");
 		
 		StructType schema = dataFrame.schema();
 		schema = schema.add (DataTypes.createStructField("validation_result", DataTypes.IntegerType, true) );
 		schema = schema.add (DataTypes.createStructField("validation_result_reason", DataTypes.StringType, true) );
 		
 		// Each row's existing values are copied in order, then the two new fields are appended to
 		// match the two columns added to the schema above.
 		JavaRDD<Row> newRows = dataFrame.toJavaRDD().map( new Function<Row, Row>() {

 			public Row call(Row row) {
 				
 					int validation_result = 1;
 					String validation_result_reason= "bbb";
 					
 	 				ArrayList<Object> arrayList = new ArrayList<Object>();
 	 				for (int i=0; i < row.length(); i++) {
 	 						arrayList.add(row.get(i));
 	 				}
 	 				arrayList.add(validation_result);
 	 				arrayList.add(validation_result_reason);
 	 				
 	 				Row outRow = RowFactory.create(arrayList.toArray());
 	 				return outRow;
 			}

 		});
 		
 		

 		Dataset<Row> outDf = spark.sqlContext().createDataFrame(newRows, schema);
 		outDf.show();

 }
	
	
	/**
	 * Blank entries map to NONE. Any other text must be an exact ValidationFunction constant name,
	 * or valueOf throws IllegalArgumentException and execute fails before any row is mapped.
	 */
	private ValidationFunction[] toValidationFunction(String[] functions)
	{
			ValidationFunction[] result = new ValidationFunction[functions.length];			
			for (int i=0; i < functions.length; i++)
			{
					
					if (functions[i].length() == 0) {
							result[i] = ValidationFunction.NONE;
					} else {
					 result[i] = ValidationFunction.valueOf(functions[i]);
					}
			}
			return result;
	}
	
	/**
	 * Same mapping for the AND and OR operators: blank gives NONE, and unknown text throws from
	 * valueOf.
	 */
	private LogicalOperator[] toLogicalOperator(String[] operators)
	{
			LogicalOperator[] result = new LogicalOperator[operators.length];
			for (int i=0; i < operators.length; i++) {
				if (operators[i].length() == 0) {
							result[i] = LogicalOperator.NONE;
				} else {
						 result[i] = LogicalOperator.valueOf(operators[i]);
				}
			}
			return result;
	}
	
	
	/**
	 * Values are typed from the schema of their column, for example "30" on an IntegerType column
	 * gives Integer 30 and on a LongType column Long 30; other types, such as FloatType, or text that
	 * fails to parse give null.
	 */
	private Object[] toValues(StructType schema, String[] columns, String[] values)
	{
			Object[] result = new Object[values.length];			
			for (int i = 0; i < values.length; i++) {
				String colName = columns[i];
				String value = values[i];

				// schema.apply runs outside the try, so a column name missing from the schema
				// throws IllegalArgumentException instead of yielding null.
				StructField column = schema.apply(colName);
				DataType columnType = column.dataType();

				Object obj = null;
				try {
					if (columnType instanceof IntegerType) {
						obj = Integer.parseInt(value);
					} else if (columnType instanceof LongType) {
						obj = Long.parseLong(value);
					} else if (columnType instanceof DoubleType) {
						obj = Double.parseDouble(value);
					} else if (columnType instanceof StringType) {
						obj = value;
					}
				} catch (Exception ex) {
					obj = null;
				}

				result[i] = obj;
			}
			return result;
	}
	
	/**
	 * Parses every value as an int for the length checks, whatever the column type; text that
	 * isn't an integer, such as "" or "abc", becomes 0.
	 */
	private int[] toIntValues(StructType schema, String[] columns, String[] values)
	{
			int[] result = new int[values.length];			
			for (int i = 0; i < values.length; i++) {
				String colName = columns[i];
				String value = values[i];

				int intValue = 0;
				try {
					intValue = Integer.parseInt(values[i]);
				} catch (Exception ex) {
					intValue = 0;
				}

				result[i] = intValue;
			}
			return result;
	}
	
	@Override
 	public void execute(final JobContext jobContext) throws Exception
	{

		// The incoming schema plus the two result columns, in the same order in which each output
		// row appends them.
		StructType schema = dataFrame.schema();
		schema = schema.add (DataTypes.createStructField("validation_result", DataTypes.IntegerType, true) );
		schema = schema.add (DataTypes.createStructField("validation_result_reason", DataTypes.StringType, true) );
	
		// All configuration is converted once, before the row function is built, into final arrays
		// that the function captures; conversion errors therefore stop the node before any row is
		// processed.
		final ValidationFunction[] vfunctions1 = toValidationFunction(functions1);
		final ValidationFunction[] vfunctions2 = toValidationFunction(functions2);
		final ValidationFunction[] vfunctions3 = toValidationFunction(functions3);
		
		final LogicalOperator[] lconditions1 = toLogicalOperator(conditions1);
		final LogicalOperator[] lconditions2 = toLogicalOperator(conditions2);
		
		// The values are typed by the declared type of each input column, since the extended
		// schema still contains those columns.
		final Object[] ovalues1 = toValues(schema, inputCols, values1);
		final Object[] ovalues2 = toValues(schema, inputCols, values2);
		final Object[] ovalues3 = toValues(schema, inputCols, values3);
		
		final int[] ivalues1 = toIntValues(schema, inputCols, values1);
		final int[] ivalues2 = toIntValues(schema, inputCols, values2);
		final int[] ivalues3 = toIntValues(schema, inputCols, values3);
				
		JavaRDD<Row> newRows = dataFrame.toJavaRDD().map( new Function<Row, Row>() {

 			public Row call(Row row) throws Exception {
 					boolean validation_result = true;
 					String validation_result_reason= "";
 					
					 // A row passes only when every column passes, and each failing column adds "
					 // | " plus its reasons. Two failing columns give " | age is not greater than
					 // 18 | city is null".
					 for (int i =0; i < inputCols.length; i ++) {
						 StringBoolean result = checkValidation(row, inputCols[i], vfunctions1[i], values1[i], ivalues1[i], ovalues1[i], lconditions1[i],
						 																			vfunctions2[i], values2[i], ivalues2[i], ovalues2[i], lconditions2[i],
						 																			vfunctions3[i], values3[i], ivalues3[i], ovalues3[i]);
							if (result != null) {
			 							if (validation_result && result.b) {
											validation_result = true;
			 							} else {
			 								validation_result = false;
			 							}
										if (result.b==false) {
					 						validation_result_reason = validation_result_reason + " | " + result.str;
										}

							}
					 }
				
										
 	 				ArrayList<Object> arrayList = new ArrayList<Object>();
 	 				for (int i=0; i < row.length(); i++) {
 	 						arrayList.add(row.get(i));
 	 				}
 					// 1 marks a passing row and 0 a failing one, the two values that the good and
 					// bad filters below select on.
 					int validation_result_int = 1;
		      if (!validation_result) {
         	   validation_result_int = 0;
				}

 	 				arrayList.add(validation_result_int);
 	 				arrayList.add(validation_result_reason);
 	 				
 	 				Row outRow = RowFactory.create(arrayList.toArray());
 	 				
 	 				return outRow;
 			}

 		});
 		
 		

		Dataset<Row> outDf = jobContext.sqlctx().createDataFrame(newRows, schema);
 		// show evaluates the row mapping, and the two counts in getDataValidation evaluate it
 		// again, since outDf is not cached here.
 		outDf.show();

		Dataset<Row> goodRecords = outDf.filter("validation_result = 1");
		Dataset<Row> badRecords = outDf.filter("validation_result = 0");

		// Add output data validation.

	OutputDataValidation outputDataValidation = getDataValidation(jobContext, goodRecords, badRecords);
	
 		String outStr = "TotalRecords: " + outputDataValidation.totalRecords + " ,PercentOfBadRecords: " 
		 								+  outputDataValidation.percentBadRecords + ", PercentOfGoodRecords: "
										+ outputDataValidation.percentGoodRecords;

 		jobContext.workflowctx().out(this, outStr );
 		jobContext.workflowctx().outDataValidation(this, outputDataValidation);

 		// Both splits are passed to the following nodes, but execution continues only with the
 		// good records.
 		passDataFrameToNextNodes(jobContext, goodRecords, badRecords);
 		executeNextNodes(jobContext, goodRecords);
	}


	private OutputDataValidation getDataValidation(JobContext jobContext, Dataset<Row> goodRecords, Dataset<Row> badRecords) {

		// Percentages use the combined count: 3 good and 1 bad give a total of 4, formatted as
		// "75.00" and "25.00".
		long numGood = goodRecords.count();
		long numBad = badRecords.count();

		long total = numGood + numBad;
		
		double percentGood = ((int)numGood)/(double)total*100;
		double percentBad = ((int)numBad)/(double)total*100;

		OutputDataValidation outputDataValidation = new OutputDataValidation();
		
		outputDataValidation.numGoodRecords = numGood;
		outputDataValidation.numBadRecords = numBad;
		outputDataValidation.totalRecords = total;

		outputDataValidation.percentGoodRecords = String.format("%.2f", percentGood);
		outputDataValidation.percentBadRecords = String.format("%.2f", percentBad);
		outputDataValidation.dataQualityUuid = jobContext.getOrCreateDataQualityUuid();

		if (percentGood < measureValue) {
			outputDataValidation.dataQualityStatus = 1;
		}


		return outputDataValidation;
	}
 	
 	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema)
	{

		// Mirrors execute by appending the same two columns to the schema that is passed in, which
		// is changed in place and returned.
		inputSchema.addColumn("validation_result", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		inputSchema.addColumn("validation_result_reason", FireSchema.Type.STRING, FireSchema.MLType.TEXT);

		return inputSchema;
	}

}
