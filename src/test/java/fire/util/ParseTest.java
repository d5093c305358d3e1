/*
 * Checks how comma- or space-separated number lists and "name=value" variable strings are parsed,
 * including null and blank input.
 */
package fire.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fire.execute.WorkflowExecuteUI;
import fire.util.parse.ParseDouble;
import fire.util.parse.ParseInt;

import java.util.Properties;

import org.junit.Test;

public class ParseTest {

	@Test
	public void parsesGridsAndVars() {
		// Null and whitespace-only input give an empty array rather than an error.
		assertEquals(0, ParseInt.toIntArray(null).length);
		assertEquals(0, ParseInt.toIntArray("  ").length);
		// Commas with surrounding spaces separate the values.
		assertArrayEquals(new int[] {5, 10, 20}, ParseInt.toIntArray(" 5, 10 ,20 "));
		// Spaces also separate values; a delta of 0.0 demands exact doubles.
		assertArrayEquals(new double[] {0.1, 0.5}, ParseDouble.toDoubleArray("0.1 0.5"), 0.0);
		assertEquals(0, ParseDouble.toDoubleArray("").length);

		assertEquals(0, WorkflowExecuteUI.varsStringtoProperties(null).size());
		// Tokens are split on whitespace and then on the first '=', so "url" keeps "x?y=2" and
		// "skip", which has no '=', is dropped.
		Properties p = WorkflowExecuteUI.varsStringtoProperties(" a=1  url=x?y=2 skip ");
		assertEquals(2, p.size());
		assertEquals("1", p.getProperty("a"));
		assertEquals("x?y=2", p.getProperty("url"));
	}
}
