/*
 * Checks how SystemParam.init reads config.properties from the user.dir directory; restore resets
 * user.dir and reinitialises so other tests see the usual settings.
 */
package yq.unitrust.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class SystemParamTest {
	private final String workingDir = System.getProperty("user.dir");

	@After
	public void restore() {
		System.setProperty("user.dir", workingDir);
		SystemParam.init();
	}

	@Test
	public void workingDirectoryWinsOverClasspathAndAMissingKeyClearsAll() throws Exception {
		File dir = Files.createTempDirectory("config").toFile();
		System.setProperty("user.dir", dir.getPath());
		SystemParam.init();
		// An empty working directory still yields the asserted url.
		assertEquals("http://127.0.0.1:8089/", SystemParam.url);

		File config = new File(dir, "config.properties");
		Files.write(config.toPath(), "tsa.URL=http://localhost:1/\ntsa.PIN=p\ntsa.SD=s\ntsa.tmp_path=t\n".getBytes());
		SystemParam.init();
		assertEquals("http://localhost:1/", SystemParam.url);
		assertEquals("t", SystemParam.basePath);
		// timeout falls back to 3000 when tsa.timeout is absent.
		assertEquals(3000, SystemParam.timeout);

		Files.write(config.toPath(), "tsa.URL=http://localhost:1/\ntsa.PIN=p\ntsa.tmp_path=t\ntsa.timeout=5\n".getBytes());
		SystemParam.init();
		// Leaving out tsa.SD nulls url, pin, sd and basePath together, while timeout is still
		// read.
		assertNull(SystemParam.url);
		assertNull(SystemParam.pin);
		assertNull(SystemParam.sd);
		assertNull(SystemParam.basePath);
		assertEquals(5, SystemParam.timeout);
	}
}
