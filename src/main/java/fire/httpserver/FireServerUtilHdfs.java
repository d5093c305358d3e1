/*
 * Serves file-browser requests against the Hadoop FileSystem of a resolved path. Each public
 * function turns the request path into a Spark path, then hands a lambda to withFileSystem.
 * withFileSystem builds the Hadoop configuration, switches identity through UserUtil.doAs and
 * opens a FileSystem just for that action. readFile and writeFile do the byte transfers. Results
 * return as strings: JSON for listings, "true"/"false" from FileSystem calls, or "success".
 */
package fire.httpserver;

import com.google.gson.Gson;

import fire.constants.Constants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File functions on Hadoop's FileSystem API. Every function reads the request key Constants.PATH; a relative path
 * resolves like a dataset path (SparkPathUtil: hdfs_homeDir/userName/path on the cluster).
 */
public class FireServerUtilHdfs {

	private final static Logger logger = LoggerFactory.getLogger(FireServerUtilHdfs.class);

	// request keys besides Constants.PATH and Constants.ACTION
	public static final String CONTENT = "content";
	public static final String NEW_PATH = "newPath";
	public static final String PERMISSION = "permission";

	/** One entry of hdfs_listEntries. */
	public static class HdfsEntry {
		public String name;
		public String path;
		public boolean isDirectory;
		public long length;
		public long modificationTime;
		public String owner;
		public String group;
		public String permission;
	}

	/**
	 * Lets each public function pass its work to withFileSystem as a lambda that may throw checked
	 * exceptions.
	 */
	private interface FileSystemAction<T> {
		T run(FileSystem fs) throws Exception;
	}

	/** An empty path is an error: only hdfs_listEntries opens the user's home for it. */
	private static Path getPath(String userName, ConfigurationService configurationService, String path) {
		// A null path counts as empty.
		if (path == null || path.length() == 0) {
			throw new IllegalArgumentException("No path given");
		}
		return new Path(SparkPathUtil.getSparkPath(configurationService, path, userName));
	}

	private static <T> T withFileSystem(String userName, ConfigurationService configurationService, Path path,
			FileSystemAction<T> action) throws Exception {
		// Built outside doAs. On the cluster it includes the conf dir's core-site.xml and
		// hdfs-site.xml.
		Configuration conf = HadoopConfUtil.getHadoopConfiguration(configurationService);
		logger.info("File system action on : " + path + " : userName : " + userName);
		return UserUtil.doAs(configurationService, userName, () -> {
			try (FileSystem fs = FileSystem.newInstance(path.toUri(), conf)) {
				return action.run(fs);
			}
		});
	}

	private static String readFile(FileSystem fs, Path path, int maxBytes) throws Exception {
		try (InputStream in = fs.open(path)) {
			// readNBytes stops at maxBytes or end of file, so Integer.MAX_VALUE loads the whole
			// file into memory. The bytes are decoded as UTF-8.
			return new String(in.readNBytes(maxBytes), StandardCharsets.UTF_8);
		}
	}

	private static String writeFile(FileSystem fs, Path path, boolean overwrite, InputStream in) throws Exception {
		// With overwrite false, create throws when the file exists. The stream is closed before
		// "success" is returned, so the data is flushed first.
		try (OutputStream out = fs.create(path, overwrite)) {
			// Copies until the input ends and leaves in open for its owner.
			in.transferTo(out);
		}
		return "success";
	}

	/** JSON array of the entries of the directory `path` (the user's home when absent), sorted by path. */
	public static String hdfs_listEntries(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String dir = parameters.get(Constants.PATH);
		if (dir == null || dir.length() == 0) {
			// Off the cluster the local home directory is listed. On the cluster the empty string
			// is handed to SparkPathUtil.
			dir = configurationService.app_runOnCluster ? "" : System.getProperty("user.home");
		}
		// Skips getPath, whose empty-path check would reject the cluster case.
		Path path = new Path(SparkPathUtil.getSparkPath(configurationService, dir, userName));
		return withFileSystem(userName, configurationService, path, fs -> {
			FileStatus[] statuses = fs.listStatus(path);
			Arrays.sort(statuses);
			ArrayList<HdfsEntry> entries = new ArrayList<HdfsEntry>();
			for (FileStatus status : statuses) {
				HdfsEntry entry = new HdfsEntry();
				entry.name = status.getPath().getName();
				entry.path = status.getPath().toString();
				entry.isDirectory = status.isDirectory();
				entry.length = status.getLen();
				entry.modificationTime = status.getModificationTime();
				entry.owner = status.getOwner();
				entry.group = status.getGroup();
				entry.permission = status.getPermission().toString();
				entries.add(entry);
			}
			return HttpSerialization.tojson(entries);
		});
	}

	/** The text of `path`: the whole file for action=fullContent, else its first Constants.MAX_BUFFER_SIZE bytes. */
	public static String hdfs_openFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		Path path = getPath(userName, configurationService, parameters.get(Constants.PATH));
		boolean full = Constants.FULL_CONTENT.equals(parameters.get(Constants.ACTION));
		return withFileSystem(userName, configurationService, path,
				fs -> readFile(fs, path, full ? Integer.MAX_VALUE : Constants.MAX_BUFFER_SIZE));
	}

	/** Writes the request's `content` text to `path` (overwriting). */
	public static String hdfs_uploadFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		Path path = getPath(userName, configurationService, parameters.get(Constants.PATH));
		// A missing content key writes an empty file.
		byte[] content = parameters.getOrDefault(CONTENT, "").getBytes(StandardCharsets.UTF_8);
		return withFileSystem(userName, configurationService, path,
				fs -> writeFile(fs, path, true, new ByteArrayInputStream(content)));
	}

	/** Streams an uploaded part to `path` (overwriting). */
	public static String hdfs_uploadFile(String userName, ConfigurationService configurationService, String path,
			InputStream in) throws Exception {
		Path hdfsPath = getPath(userName, configurationService, path);
		// The caller's stream is read to its end but not closed here.
		return withFileSystem(userName, configurationService, hdfsPath, fs -> writeFile(fs, hdfsPath, true, in));
	}

	public static String hdfsDownloadFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		Path path = getPath(userName, configurationService, parameters.get(Constants.PATH));
		return withFileSystem(userName, configurationService, path, fs -> readFile(fs, path, Integer.MAX_VALUE));
	}

	public static String hdfs_createDir(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		Path path = getPath(userName, configurationService, parameters.get(Constants.PATH));
		return withFileSystem(userName, configurationService, path, fs -> String.valueOf(fs.mkdirs(path)));
	}

	/** Creates `path` (e.g. a user's home) owned by userName; needs superuser rights. */
	public static String hdfs_createDirAndSetOwnership(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		Path path = getPath(userName, configurationService, parameters.get(Constants.PATH));
		return withFileSystem(userName, configurationService, path, fs -> {
			boolean created = fs.mkdirs(path);
			// A null group leaves the group unchanged. setOwner runs whatever mkdirs returned.
			fs.setOwner(path, userName, null);
			return String.valueOf(created);
		});
	}

	/** Deletes `path`, recursively. */
	public static String hdfs_deleteFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		Path path = getPath(userName, configurationService, parameters.get(Constants.PATH));
		// Recursive, so a non-empty directory goes with its contents.
		return withFileSystem(userName, configurationService, path, fs -> String.valueOf(fs.delete(path, true)));
	}

	/** Writes `content` to a new, uniquely named file in the directory `path` and returns that file's path. */
	public static String hdfs_writeToNewFileInDir(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String dir = parameters.get(Constants.PATH);
		// Adds a slash only when one is missing: "out" and "out/" both give "out/" followed by the
		// UUID.
		String newPath = (dir.endsWith("/") ? dir : dir + "/") + UUID.randomUUID().toString();
		Path path = getPath(userName, configurationService, newPath);
		byte[] content = parameters.getOrDefault(CONTENT, "").getBytes(StandardCharsets.UTF_8);
		withFileSystem(userName, configurationService, path,
				fs -> writeFile(fs, path, false, new ByteArrayInputStream(content)));
		// Returns the path in the form the request used, not the resolved Spark path.
		return newPath;
	}

	public static String hdfsIsFileAvailable(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		Path path = getPath(userName, configurationService, parameters.get(Constants.PATH));
		return withFileSystem(userName, configurationService, path, fs -> String.valueOf(fs.exists(path)));
	}

	/** Renames `path` to `newPath`. */
	public static String hdfsRenameFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		Path path = getPath(userName, configurationService, parameters.get(Constants.PATH));
		// Resolved like the source, so a relative newPath also lands under the user's home.
		Path newPath = getPath(userName, configurationService, parameters.get(NEW_PATH));
		return withFileSystem(userName, configurationService, path, fs -> String.valueOf(fs.rename(path, newPath)));
	}

	/** Moves every path of the JSON array `path` into the directory `newPath`; "true" when all moved. */
	public static String hdfsRenameMultipleFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		// Parses a JSON string array such as ["a.csv","/data/b.csv"]. Each entry is resolved like
		// any other path.
		String[] paths = new Gson().fromJson(parameters.get(Constants.PATH), String[].class);
		Path dir = getPath(userName, configurationService, parameters.get(NEW_PATH));
		return withFileSystem(userName, configurationService, dir, fs -> {
			boolean result = true;
			for (String p : paths) {
				Path path = getPath(userName, configurationService, p);
				// Each file keeps its own name under dir: a.csv moved into /tmp/x becomes
				// /tmp/x/a.csv. &= continues after a failed move, so later paths are still tried
				// and the result is "false" if any move failed.
				result &= fs.rename(path, new Path(dir, path.getName()));
			}
			return String.valueOf(result);
		});
	}

	/** Sets the permission of `path` to `permission`, octal ("750") or symbolic ("u=rwx,g=rx,o=") form. */
	public static String hdfsChangeFilePermission(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		Path path = getPath(userName, configurationService, parameters.get(Constants.PATH));
		// Parsed before the file system is opened, so a malformed value fails without a remote
		// call.
		FsPermission permission = new FsPermission(parameters.get(PERMISSION));
		return withFileSystem(userName, configurationService, path, fs -> {
			fs.setPermission(path, permission);
			return "success";
		});
	}
}
