package fire.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WriteFile {

	public static final String SCRIPTS_DIR = "/tmp/fire/scripts";

	public static void createScriptDirs() {
		new File(SCRIPTS_DIR).mkdirs();
	}

	// Writes the content to a new, uniquely named file in dir.
	public static File writeToNewFileInDir(String dir, String prefix, String suffix, String content) throws IOException {
		File directory = new File(dir);
		directory.mkdirs();
		File file = File.createTempFile(prefix, suffix, directory);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
