/*
 * Runs UpdateActive as a separate process against the stub server started through Programs. Each
 * test checks the resulting files, the printed output and the saved settings. The cases covered
 * are a newer version on the server, an up-to-date version, a first run driven by a settings file,
 * no server at all, and the restart mode. Each test has its own temporary folder and stops the
 * stub in finally, so the port is free for the next test.
 */
package updateConsole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static updateConsole.Programs.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateConsole.function.HashMapFile;

// The window's jobs, each run as a user runs them (see Programs)
class UpdateActiveTest {

	@Test
	void newerVersionIsDownloadedAndStarted(@TempDir Path dir) throws Exception {
		Process stub = stub(1234);
		try {
			oldApp(dir);
			// The arguments are language, package, installed version and app name. The stub serves
			// 200, so version 100 must trigger a download.
			assertEquals(0, exitOf(start(dir, "updateConsole.UpdateActive", "en", PKT, "100", "App")));
			// The served file is larger than one 2048-byte block, so an exact match proves that a
			// download spanning several blocks was joined in order.
			assertArrayEquals(app, Files.readAllBytes(dir.resolve("App.exe")));
			assertTrue(output(dir).contains("MSG:Downloading file"));
			assertTrue(output(dir).contains("App 200 started"));
			HashMapFile config = new HashMapFile(dir.resolve("UpdateConfig.properties").toString());
			assertEquals("App", config.getString("appName", ""));
			assertEquals(PKT, config.getString("packetName", ""));
		} finally {
			stop(stub);
		}
	}

	@Test
	void upToDateExitsWithoutDownload(@TempDir Path dir) throws Exception {
		Process stub = stub(1234);
		try {
			// Version 200 equals the served one, so App.exe must never be created.
			assertEquals(0, exitOf(start(dir, "updateConsole.UpdateActive", "en", PKT, "200", "App")));
			assertTrue(output(dir).contains("get app file:" + PKT));
			assertFalse(Files.exists(dir.resolve("App.exe")));
		} finally {
			stop(stub);
		}
	}

	// with debugPort=1 it takes port 1235; the version given is passed over for 0
	@Test
	void firstRunDownloadsTheAppInTheSettings(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("UpdateConfig.properties"), "appName=App\npacketName=" + PKT + "\ndebugPort=1\n");
		Process stub = stub(1235);
		try {
			Process program = start(dir, "updateConsole.UpdateActive", "en", PKT, "300", "");
			Path exe = dir.resolve("App.exe");
			// The test polls because the program is still running; the file is made executable
			// only after it is complete.
			assertTrue(eventually(() -> Files.exists(exe) && Arrays.equals(app, Files.readAllBytes(exe))));
			// a file written here is not executable: as a user on Linux does, make it so, and it is started
			assertTrue(exe.toFile().setExecutable(true));
			assertEquals(0, exitOf(program));
			assertTrue(output(dir).contains("App 200 started"));
		} finally {
			stop(stub);
		}
	}

	@Test
	void noServerGivesUpAfterThirdTry(@TempDir Path dir) throws Exception {
		assertEquals(0, exitOf(start(dir, "updateConsole.UpdateActive", "en", PKT, "100", "App")));
		// Splitting with limit -1 keeps trailing empty strings, so length minus one counts every
		// occurrence. Exactly three refusals means three tries.
		assertEquals(3, output(dir).split("Connection refused", -1).length - 1);
	}

	@Test
	void restartStartsTheAppAndExits(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("App.exe"), app);
		assertTrue(dir.resolve("App.exe").toFile().setExecutable(true));
		assertEquals(0, exitOf(start(dir, "updateConsole.UpdateActive", "restart", PKT, "200", "App")));
		// This waits because the started app writes started.txt after the launcher may already
		// have exited.
		assertTrue(eventually(() -> Files.exists(dir.resolve("started.txt"))));
	}
}
