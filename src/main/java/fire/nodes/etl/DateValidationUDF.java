package fire.nodes.etl;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.spark.sql.api.java.UDF1;

class DateValidationUDF implements UDF1<String, Boolean> {

	private static final long serialVersionUID = 1L;

	SimpleDateFormat sdfrmt = null;

	DateValidationUDF(String dateformat) {
		sdfrmt = new SimpleDateFormat(dateformat);
		sdfrmt.setLenient(false);
	}

	@Override
	public Boolean call(String date) throws Exception {
		try {
			sdfrmt.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
