package fire.nodes.sftp;

import static fire.TestUtil.node;
import static fire.TestUtil.run;
import static fire.TestUtil.workflow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fire.Hosts;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class SftpTest {

	@Test
	public void uploadsFolderWithSubfolders() throws Exception {
		Hosts.ensure(2222, "bash", "stubs/start-sftp.sh");
		Path dir = Files.createTempDirectory("up");
		Files.createDirectories(dir.resolve("sub"));
		Files.write(dir.resolve("a.txt"), "a".getBytes());
		Files.write(dir.resolve("sub/b.txt"), "b".getBytes());
		Files.write(dir.resolve(".hidden"), "h".getBytes());
		run(workflow(new String[] { node(1, NodeSftp.class, "sftpHost", "127.0.0.1", "sftPort", 2222, "sftpUser",
				"firesftp", "sftpPass", "", "sftpUserDir", dir.toString(), "sftpDirectory", "/home/firesftp/upload",
				"pemKey", "/etc/fire-sftp/firesftp.pem") }));
		File up = new File("/home/firesftp/upload", dir.getFileName().toString());
		assertEquals("a", new String(Files.readAllBytes(new File(up, "a.txt").toPath())));
		assertEquals("b", new String(Files.readAllBytes(new File(up, "sub/b.txt").toPath())));
		assertFalse(new File(up, ".hidden").exists());
	}
}
