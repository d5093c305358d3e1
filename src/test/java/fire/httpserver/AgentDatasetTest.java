/*
 * Checks the agent's sample-data and schema functions on CSV files with and without a header row,
 * and on JSON, Parquet and Avro output written by Spark. It also checks a JDBC sample taken from a
 * subquery, and that a "stop" request ends the Spark session so that the next request builds a new
 * one. The `sample` and `schema` helpers post `getSampleDataForPath` and `schemaForPathJSON` with
 * a comma delimiter, then parse the replies with Gson and `HttpSerialization`. Every file lives in
 * the test's temporary folder.
 */
package fire.httpserver;

import static fire.httpserver.Agent.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import fire.TestUtil;
import fire.schema.FetchSampleData;
import fire.schema.SampleData;
import fire.spark.CreateSparkContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;

import java.io.File;
import java.nio.file.Files;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentDatasetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ConfigurationService cs = new ConfigurationService();

	/**
	 * `SampleData` holds the header names plus one `String[]` of cells per data row; the header
	 * line itself is not counted among the cells.
	 */
	private SampleData sample(String path, String header, String type) throws Exception {
		String json = post(cs, "getSampleDataForPath", "path", path, "delimiter", ",", "header", header, "datasetType", type);
		return new Gson().fromJson(json, SampleData.class);
	}

	private FireSchema schema(String path, String header, String type) throws Exception {
		return HttpSerialization.fromjson_fireschema(post(cs, "schemaForPathJSON", "path", path, "delimiter", ",",
				"header", header, "datasetType", type));
	}

	@Test
	public void csvWithAndWithoutHeader() throws Exception {
		File withHeader = tmp.newFile("h.csv");
		// The 1.5 makes column `a` a DOUBLE even though 2 and 3 are whole numbers, and `cells[2]`
		// is the third data row, "3,z".
		Files.writeString(withHeader.toPath(), "a,b\n1.5,x\n2,y\n3,z\n");
		SampleData data = sample(withHeader.getPath(), "true", "CSV");
		assertArrayEquals(new String[] { "a", "b" }, data.headers);
		assertArrayEquals(new String[] { "3", "z" }, data.cells[2]);
		FireSchema schema = schema(withHeader.getPath(), "true", "CSV");
		assertArrayEquals(new String[] { "a", "b" }, schema.colNames);
		assertArrayEquals(new Type[] { Type.DOUBLE, Type.STRING }, schema.colTypes);

		File noHeader = tmp.newFile("n.csv");
		// With `header` set to "false`, both lines are data rows and the columns get the generated
		// names C0 and C1.
		Files.writeString(noHeader.toPath(), "1,x\n2.5,y\n");
		assertEquals(2, sample(noHeader.getPath(), "false", "CSV").cells.length);
		schema = schema(noHeader.getPath(), "false", "CSV");
		assertArrayEquals(new String[] { "C0", "C1" }, schema.colNames);
		assertArrayEquals(new Type[] { Type.DOUBLE, Type.STRING }, schema.colTypes);
	}

	@Test
	public void jsonParquetAndAvro() throws Exception {
		// `coalesce(1)` leaves a single partition, so each format is written as one part file
		// under its own folder.
		Dataset<Row> df = CreateSparkContext.createSession(new String[] { "local" }).sql("SELECT 1 AS id, 'ann' AS name UNION ALL SELECT 2, 'bob'").coalesce(1);
		df.write().json(tmp.getRoot() + "/j");
		df.write().parquet(tmp.getRoot() + "/p");
		df.write().format("avro").save(tmp.getRoot() + "/a");
		for (String type : new String[] { "JSON", "PARQUET", "AVRO" }) {
			// The folder is the first letter of the lower-cased type, so JSON reads "j", PARQUET
			// reads "p" and AVRO reads "a", matching the three writes above.
			String path = tmp.getRoot() + "/" + type.toLowerCase().charAt(0);
			SampleData data = sample(path, "false", type);
			// The type is passed as the assertion message so that a failure names the format.
			assertEquals(type, 2, data.cells.length);
			assertArrayEquals(type, new String[] { "id", "name" }, data.headers);
			assertArrayEquals(type, new String[] { "2", "bob" }, data.cells[1]);
			assertEquals(type, Type.STRING, schema(path, "false", type).colTypes[1]);
		}
	}

	/** The JDBC table option as a parenthesised query with an alias (PostgreSQL, stubs/start-postgres.sh). */
	@Test
	public void jdbcSampleOfAQuery() throws Exception {
		// The table option is a parenthesised query with alias `q` over `generate_series(1, 30)`,
		// and `cells[4]`, the fifth row, is expected to hold 5.
		SampleData data = FetchSampleData.getJDBCSampleData(TestUtil.jobContext(), JDBCQueryTest.URL, "fire", "fire",
				"(select g from generate_series(1, 30) g) q", "org.postgresql.Driver");
		assertArrayEquals(new String[] { "5" }, data.cells[4]);
	}

	@Test
	public void stopEndsTheSessionAndTheNextRequestBuildsOne() throws Exception {
		File csv = tmp.newFile("s.csv");
		Files.writeString(csv.toPath(), "a\n1\n");
		assertEquals(1, sample(csv.getPath(), "true", "CSV").cells.length);
		// This is the session that served the first request.
		SparkSession before = SparkSession.getDefaultSession().get();
		// "stop" is sent with a null configuration; the agent answers "stopped".
		assertEquals("stopped", post(null, "stop"));
		assertTrue(before.sparkContext().isStopped());
		assertEquals(1, sample(csv.getPath(), "true", "CSV").cells.length);
		// `assertNotSame` shows that the second sample was served by a newly built session.
		assertNotSame(before, SparkSession.getDefaultSession().get());
	}
}
