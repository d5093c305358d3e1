/*
 * Drives the agent's `hdfs_*` file functions against local paths, and against cluster paths that
 * resolve under a home directory on the local disk. It also checks the replies for hello, a GET,
 * an unknown function and a failure, a multipart upload, dataset-type detection, and cluster
 * settings inferred from Hadoop and Hive site files. `exercise` runs one ordered sequence on a
 * single directory. Each step relies on the ones before it: create, upload, read, write a new
 * file, rename, move, change permissions, list, create with ownership and delete.
 */
package fire.httpserver;

import static fire.httpserver.Agent.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A default configuration, under which these tests send plain local file paths.
	 */
	private final ConfigurationService local = new ConfigurationService();

	@Test
	public void helloGetUnknownAndError() throws Exception {
		assertEquals("success", post(local, "hello"));
		// A GET to `echo` gets back a reply that ends with its own path and query.
		assertTrue(Agent.send(HttpRequest.newBuilder(URI.create(Agent.url() + "echo?x=1"))).endsWith("/echo?x=1"));
		// An unknown function name is answered with "<name> not found".
		assertEquals("nosuch not found", post(local, "nosuch"));
		// A failure is answered with text that starts with "Error : " and names the missing path.
		String error = post(local, "hdfs_openFile", "path", tmp.getRoot() + "/missing.txt");
		assertTrue(error, error.startsWith("Error : ") && error.contains("missing.txt"));
	}

	@Test
	public void filesOnLocalPaths() throws Exception {
		exercise(local, tmp.getRoot() + "/d", new File(tmp.getRoot(), "d"));
	}

	@Test
	public void filesOnClusterPathsUnderTheHome() throws Exception {
		ConfigurationService cs = new ConfigurationService();
		cs.app_runOnCluster = true;
		cs.hdfs_namenodeURI = "file://";
		cs.hdfs_homeDir = tmp.getRoot().getPath();
		File home = new File(tmp.getRoot(), Agent.USER);
		exercise(cs, "d", new File(home, "d"));
		assertEquals("true", post(cs, "hdfs_createDir", "path", "e"));
		// With no path, `hdfs_listEntries` lists the home directory, and its entries carry "file:"
		// URIs.
		assertTrue(post(cs, "hdfs_listEntries").contains("\"path\":\"file:" + home + "/e\""));
		// an empty path touches nothing: only hdfs_listEntries opens the home for it
		assertTrue(post(cs, "hdfs_deleteFile", "path", "").startsWith("Error : "));
		// A rename with no `newPath` is answered with an error, and the next line checks that
		// directory "e" is still there.
		assertTrue(post(cs, "hdfs_renameFile", "path", "e").startsWith("Error : "));
		assertTrue(new File(home, "e").isDirectory());
		// a full hdfs URI with a host gives its path under the namenode URI
		assertEquals("true", post(cs, "hdfs_isFileAvailable", "path", "hdfs://nn:8020" + home + "/e"));
	}

	/** Runs every hdfs_* function on the directory sent as dir, which is real on disk. */
	private void exercise(ConfigurationService cs, String dir, File real) throws Exception {
		// 30000 'x' characters plus " é€" is longer than the 25000-character partial read, and its
		// multi-byte characters check the UTF-8 round trip.
		String text = "x".repeat(30000) + " é€";
		assertEquals("true", post(cs, "hdfs_createDir", "path", dir));
		assertTrue(real.isDirectory());
		assertEquals("success", post(cs, "hdfs_uploadFile", "path", dir + "/a.txt", "content", text));
		assertEquals("true", post(cs, "hdfs_isFileAvailable", "path", dir + "/a.txt"));
		assertEquals("false", post(cs, "hdfs_isFileAvailable", "path", dir + "/none.txt"));
		// `partialContent` returns the first 25000 characters, which are all 'x'.
		assertEquals("x".repeat(25000), post(cs, "hdfs_openFile", "path", dir + "/a.txt", "action", "partialContent"));
		assertEquals(text, post(cs, "hdfs_openFile", "path", dir + "/a.txt", "action", "fullContent"));
		assertEquals(text, post(cs, "hdfs_downloadFile", "path", dir + "/a.txt"));

		// The reply is the path of a file the agent named; the text after the last '/' is its name
		// inside `real`.
		String created = post(cs, "hdfs_writeToNewFileInDir", "path", dir, "content", "new file");
		String createdName = created.substring(created.lastIndexOf('/') + 1);
		assertEquals("new file", Files.readString(new File(real, createdName).toPath()));

		assertEquals("true", post(cs, "hdfs_renameFile", "path", dir + "/a.txt", "newPath", dir + "/b.txt"));
		assertEquals("true", post(cs, "hdfs_createDir", "path", dir + "/sub"));
		// `path` carries a JSON array of sources, here b.txt and the created file, and `newPath`
		// is the directory they move into.
		assertEquals("true", post(cs, "hdfs_renameMultipleFile", "path", "[\"" + dir + "/b.txt\",\"" + created + "\"]",
				"newPath", dir + "/sub"));
		assertEquals(text, Files.readString(new File(real, "sub/b.txt").toPath(), StandardCharsets.UTF_8));
		// "640" is read as octal: owner read/write, group read, others nothing, which gives
		// rw-r-----.
		assertEquals("success", post(cs, "hdfs_changeFilePermission", "path", dir + "/sub/b.txt", "permission", "640"));
		assertEquals("rw-r-----",
				PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(real, "sub/b.txt").toPath())));
		String entries = post(cs, "hdfs_listEntries", "path", dir + "/sub");
		assertTrue(entries, entries.contains("\"name\":\"b.txt\"") && entries.contains("\"name\":\"" + createdName + "\""));

		assertEquals("true", post(cs, "hdfs_createDirAndSetOwnership", "path", dir + "/own"));
		assertEquals(Agent.USER, Files.getOwner(new File(real, "own").toPath()).getName());
		// Deleting `dir` removes it together with sub and own, which are inside it.
		assertEquals("true", post(cs, "hdfs_deleteFile", "path", dir));
		assertFalse(real.exists());
	}

	@Test
	public void multipartUpload() throws Exception {
		File target = new File(tmp.getRoot(), "up.txt");
		// The multipart body uses boundary XyZ with CRLF line ends; the CRLF before the closing
		// boundary belongs to the framing, so the file holds exactly "uploaded é".
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nuploaded é\r\n--XyZ--\r\n";
		// With a multipart body, `userName`, `configurationService` and `path` travel as request
		// headers instead of form fields.
		String result = Agent.send(HttpRequest.newBuilder(URI.create(Agent.url()))
				.header("Content-Type", "multipart/form-data; boundary=XyZ").header("userName", Agent.USER)
				.header("configurationService", HttpSerialization.tojson(local)).header("path", target.getPath())
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)));
		assertEquals("File generated successfully", result);
		assertEquals("uploaded é", Files.readString(target.toPath()));
	}

	@Test
	public void datasetTypeAndClusterConfig() throws Exception {
		File json = tmp.newFile("a.json");
		File parquet = tmp.newFolder("p.parquet");
		// A folder holding `_SUCCESS` and a `.parquet` part file is detected as PARQUET; replies
		// are JSON strings, hence the quotes.
		new File(parquet, "_SUCCESS").createNewFile();
		new File(parquet, "part-00000.snappy.parquet").createNewFile();
		assertEquals("\"JSON\"", post(local, "getDatasetTypeOfPath", "path", json.getPath()));
		assertEquals("\"PARQUET\"", post(local, "getDatasetTypeOfPath", "path", parquet.getPath()));
		// An empty `.csv` file is reported as CSV.
		assertEquals("\"CSV\"", post(local, "getDatasetTypeOfPath", "path", tmp.newFile("b.csv").getPath()));

		File conf = tmp.newFolder("conf");
		// `fs.defaultFS` becomes the namenode URI, and the kerberos authentication setting turns
		// on `kerberos_enabled`.
		Files.writeString(new File(conf, "core-site.xml").toPath(), "<configuration>"
				+ "<property><name>fs.defaultFS</name><value>hdfs://127.0.0.1:8020</value></property>"
				+ "<property><name>hadoop.security.authentication</name><value>kerberos</value></property></configuration>");
		Files.writeString(new File(conf, "hive-site.xml").toPath(), "<configuration>"
				+ "<property><name>hive.server2.thrift.bind.host</name><value>127.0.0.1</value></property>"
				+ "<property><name>hive.server2.thrift.port</name><value>10001</value></property></configuration>");
		ConfigurationService cs = new ConfigurationService();
		cs.hadoop_confDir = conf.getPath();
		// `inferClusterConfig` reads the files in `hadoop_confDir` and replies with a
		// configuration as JSON.
		ConfigurationService inferred = HttpSerialization.fromjson_configurationservice(post(cs, "inferClusterConfig"));
		assertTrue(inferred.app_runOnCluster && inferred.kerberos_enabled);
		assertEquals("hdfs://127.0.0.1:8020", inferred.hdfs_namenodeURI);
		assertEquals("jdbc:hive2://127.0.0.1:10001", inferred.hive_JDBC_DB_URL);
	}
}
