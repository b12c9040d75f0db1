package updateConsole;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as a user does, as a process in a folder of its own, and the update server
 * stand-in from stubs/ that it talks to.
 */
class Programs {

	static final String PKT = "com.example.app";
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	static final String CLASS_PATH = System.getProperty("java.class.path");

	static final Path served;
	// App.exe as the stub serves it: a script bigger than one 2048-byte block
	static final byte[] app;

	static {
		StringBuilder sb = new StringBuilder("#!/bin/sh\necho \"App 200 started\" > started.txt\ncat started.txt\n");
		while (sb.length() <= 3000) {
			sb.append("# padding: the file takes more than one download block\n");
		}
		app = sb.toString().getBytes();
		try {
			served = Files.createTempDirectory("served");
			Files.write(served.resolve("App.exe"), app);
			Files.write(served.resolve("Other.exe"), "#!/bin/sh\necho other\n".getBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static boolean eventually(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	// the stub serving PKT at version 200 and a second app, on 127.0.0.1:port
	static Process stub(int port) throws Exception {
		Path log = served.resolve("stub" + port + ".log");
		Process stub = new ProcessBuilder(JAVA, "-cp", CLASS_PATH, new File("stubs/UpdateServer.java").getAbsolutePath(),
				String.valueOf(port), PKT, "200", served.resolve("App.exe").toString(),
				"com.example.other", "5", served.resolve("Other.exe").toString())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		assertTrue(eventually(() -> Files.readString(log).contains("listening")), "stub did not start");
		return stub;
	}

	static void stop(Process stub) throws InterruptedException {
		stub.destroy();
		stub.waitFor();
	}

	// the program in dir, with dir on PATH; what it prints goes to dir/out.txt
	static Process start(Path dir, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA,
				"-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath(), "-cp", CLASS_PATH, mainClass));
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
		pb.environment().put("PATH", dir + File.pathSeparator + System.getenv("PATH"));
		return pb.start();
	}

	static int exitOf(Process program) throws InterruptedException {
		assertTrue(program.waitFor(60, TimeUnit.SECONDS), "program did not exit");
		return program.exitValue();
	}

	static String output(Path dir) throws Exception {
		return Files.readString(dir.resolve("out.txt"));
	}

	static void oldApp(Path dir) throws Exception {
		Path exe = Files.write(dir.resolve("App.exe"), "#!/bin/sh\necho old\n".getBytes());
		assertTrue(exe.toFile().setExecutable(true));
	}
}
