/*
 * Spark SQL UDF that reports whether a string parses under one fixed date pattern, using strict
 * rather than lenient parsing.
 */
package fire.nodes.etl;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.spark.sql.api.java.UDF1;

class DateValidationUDF implements UDF1<String, Boolean> {

	private static final long serialVersionUID = 1L;

	SimpleDateFormat dateFormat = null;

	DateValidationUDF(String pattern) {
		dateFormat = new SimpleDateFormat(pattern);
		// Non-lenient parsing rejects out-of-range fields, such as a thirteenth month, instead of
		// rolling them over into the next field.
		dateFormat.setLenient(false);
	}

	@Override
	public Boolean call(String date) throws Exception {
		// Any failure, including a null input, yields false rather than an error; trailing text
		// after a matching prefix still returns true, since parse(String) need not consume the
		// whole string.
		try {
			dateFormat.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
