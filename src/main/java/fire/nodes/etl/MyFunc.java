/*
 * Spark row function that nests each input row beside a fixed two-string row and returns them
 * together as one two-field row.
 */
package fire.nodes.etl;

import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;

import scala.Array;
import scala.collection.Seq;

class MyFunc implements Function<Row, Row> {

	private static final long serialVersionUID = 1L;

	LookupServiceWrapper lookupServiceWrapper = null;

	MyFunc(String path) throws Exception {
		lookupServiceWrapper = new LookupServiceWrapper(path);
	}

	@Override
	public Row call(Row row) {
		Row row1 = RowFactory.create("aaa", "bbb");
		// The returned row holds the whole input row as field 0 and the fixed row of two strings
		// as field 1.
		Row row2 = RowFactory.create(row, row1);
		Seq<Object> seq = row.toSeq();
		RowFactory.create(seq.apply(0), null);
		Array<String> aa = new Array<String>(3);
		aa.update(0, "aaa");
		return row2;
	}
}
