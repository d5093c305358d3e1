/*
 * Runs NodeSftp workflows against an SFTP server that Hosts.ensure brings up on a local port, then
 * inspects /home/firesftp/upload directly. The checks only hold when that server writes to this
 * machine's filesystem. One test uploads a folder tree. The other chains two upload nodes, checks
 * that no file descriptor stays open on an uploaded file, and expects a JSchException when nothing
 * listens on the port.
 */
package fire.nodes.sftp;

import static fire.TestUtil.node;
import static fire.TestUtil.run;
import static fire.TestUtil.workflow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fire.Hosts;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.jcraft.jsch.JSchException;

public class SftpTest {

	/**
	 * Builds one upload node that logs in as firesftp with an empty password and the PEM key,
	 * sending localPath into /home/firesftp/upload. The port goes under the key "sftPort".
	 */
	static String sftp(int id, String localPath, int port) {
		return node(id, NodeSftp.class, "sftpHost", "127.0.0.1", "sftPort", port, "sftpUser", "firesftp", "sftpPass",
				"", "sftpUserDir", localPath, "sftpDirectory", "/home/firesftp/upload", "pemKey",
				"/etc/fire-sftp/firesftp.pem");
	}

	@Test
	public void uploadsFolderWithSubfolders() throws Exception {
		// Runs the start script unless something already serves port 2222.
		Hosts.ensure(2222, "bash", "stubs/start-sftp.sh");
		Path dir = Files.createTempDirectory("up");
		Files.createDirectories(dir.resolve("sub"));
		Files.write(dir.resolve("a.txt"), "a".getBytes());
		Files.write(dir.resolve("sub/b.txt"), "b".getBytes());
		// The dot file is created so the test can show that hidden entries are skipped.
		Files.write(dir.resolve(".hidden"), "h".getBytes());
		run(workflow(new String[] { sftp(1, dir.toString(), 2222) }));
		// A folder upload lands in a remote folder named after the local folder's last path part.
		File up = new File("/home/firesftp/upload", dir.getFileName().toString());
		assertEquals("a", new String(Files.readAllBytes(new File(up, "a.txt").toPath())));
		assertEquals("b", new String(Files.readAllBytes(new File(up, "sub/b.txt").toPath())));
		// Subfolder contents arrive under the same relative path, but the hidden file is not
		// uploaded.
		assertFalse(new File(up, ".hidden").exists());
	}

	/** Two uploads in a row: the second node runs, both files are closed; a refused connection fails the run. */
	@Test
	public void closesFilesRunsNextNodeAndFailsOnConnectError() throws Exception {
		Hosts.ensure(2222, "bash", "stubs/start-sftp.sh");
		File first = File.createTempFile("fire", ".txt");
		File second = File.createTempFile("fire", ".txt");
		run(workflow(new String[] { sftp(1, first.getPath(), 2222), sftp(2, second.getPath(), 2222) },
				new int[] { 1, 2 }));
		// The second file exists remotely only if the node after the first upload ran.
		assertTrue(new File("/home/firesftp/upload", second.getName()).exists());
		// /proc/self/fd links each open descriptor of this JVM to its file; none may still point
		// at the first upload after the run.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(first.getCanonicalPath(), fd.getCanonicalPath());
		}
		// Port 1 refuses the connection, and the JSch error reaches the caller of run.
		assertThrows(JSchException.class, () -> run(workflow(new String[] { sftp(1, first.getPath(), 1) })));
	}
}
