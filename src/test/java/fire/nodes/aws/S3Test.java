/*
 * Saves a two-row CSV to an s3a path through the save node, then reads it back through the CSV
 * read node with the right key, a wrong key and the right key again. It then writes the rows as
 * Avro with Spark and reads them through the Avro read node. Each read is a two-node workflow, and
 * the frame of its print node holds the result.
 */
package fire.nodes.aws;

import static fire.TestUtil.csv;
import static fire.TestUtil.node;
import static fire.TestUtil.readCsv;
import static fire.TestUtil.run;
import static fire.TestUtil.workflow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fire.Hosts;
import fire.nodes.util.NodePrintFirstNRows;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.Test;

/** Against s3proxy (stubs/start-s3proxy.sh); the pom's surefire settings point s3a at it. */
public class S3Test {

	@Test
	public void saveCsvThenReadCsvAndAvro() throws Exception {
		Hosts.ensure(8333, "bash", "stubs/start-s3proxy.sh");
		// The nanoTime suffix gives every run its own prefix. keys alternates field names and
		// values, in the order node() takes them.
		String dir = "s3a://fire/t" + System.nanoTime(), keys[] = { "awsAccessKeyId", "fireaccess",
				"awsSecretAccessKey", "firesecret" };
		run(workflow(new String[] { readCsv(1, csv("id,name\n1,ann\n2,bob\n"), "id name", "int string"),
				node(2, NodeSaveCSVS3.class, "path", dir + "/csv", keys[0], keys[1], keys[2], keys[3]) },
				new int[] { 1, 2 }));
		Dataset<Row> df = readS3Csv(dir, "fireaccess");
		// The read has no header row, so its columns are _c0 and _c1.
		assertEquals("[[1,ann], [2,bob]]", df.sort("_c0").collectAsList().toString());
		// each run uses its node's keys: a wrong key after good reads fails, the right one after it reads
		try {
			readS3Csv(dir, "wrong");
			fail("read with a wrong key");
		} catch (Exception expected) {
			assertTrue(expected.toString(), expected.toString().contains("403"));
		}
		assertEquals(2, readS3Csv(dir, "fireaccess").count());

		// The columns are renamed first so the Avro files carry id and name, which the sort below
		// uses.
		df.toDF("id", "name").write().format("avro").save(dir + "/avro");
		df = run(workflow(new String[] { node(1, NodeReadAvroS3.class, "path", dir + "/avro", keys[0], keys[1],
				keys[2], keys[3]), node(2, NodePrintFirstNRows.class) }, new int[] { 1, 2 })).getNode(2).dataFrame;
		assertEquals("[[1,ann], [2,bob]]", df.sort("id").collectAsList().toString());
	}

	static Dataset<Row> readS3Csv(String dir, String accessKey) throws Exception {
		return run(workflow(new String[] { node(1, NodeReadCSVS3.class, "path", dir + "/csv", "awsAccessKeyId",
				accessKey, "awsSecretAccessKey", "firesecret"), node(2, NodePrintFirstNRows.class) }, new int[] { 1, 2 }))
				.getNode(2).dataFrame;
	}
}
