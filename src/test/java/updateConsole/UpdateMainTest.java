/*
 * Tests UpdateMain in two ways: the console updater as a full process against the stub, and
 * in-process calls. The in-process tests cover DownloadFile fed a hand-built download packet, and
 * StateSocket reading a packet already waiting in a pipe. QUIET discards progress and messages, so
 * the in-process tests print nothing.
 */
package updateConsole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateConsole.function.CRC16;
import updateConsole.function.PacketStream;

class UpdateMainTest {

	static final UpdateMain.IRequest QUIET = new UpdateMain.IRequest() {
		public void percentPrintf(int n) {
		}

		public void message(String msg) {
		}
	};

	@Test
	void consoleUpdaterDownloadsAndStartsApp(@TempDir Path dir) throws Exception {
		Process stub = Programs.stub(1235);
		try {
			Programs.oldApp(dir);
			assertEquals(0, Programs.exitOf(Programs.start(dir, "updateConsole.UpdateMain",
					Programs.PKT, "100")));
			assertArrayEquals(Programs.app, Files.readAllBytes(dir.resolve("App.exe")));
			assertTrue(Programs.eventually(() -> Files.exists(dir.resolve("started.txt"))));
			// up to date: it ends
			Path current = Files.createDirectory(dir.resolve("current"));
			// A second run in a fresh folder, with the served version 200, must still exit with 0.
			assertEquals(0, Programs.exitOf(Programs.start(current, "updateConsole.UpdateMain", Programs.PKT, "200")));
		} finally {
			Programs.stop(stub);
		}
	}

	// DownloadFile as the update loop calls it, on a whole download of file, with user.dir at dir
	static int download(Path dir, String appName, byte[] file, int crc) throws Exception {
		// Builds the download as the stub does: a 2-byte header length (low byte first), the JSON
		// header with name, size and CRC, then the file. For example, a 100-byte header is
		// preceded by the bytes 100 and 0.
		byte[] header = new JSONObject().put("AppName", appName).put("packetName", "p")
				.put("DeviceType", 1).put("DeviceNumber", 2).put("FileSize", file.length)
				.put("CRC", crc).toString().getBytes();
		ByteArrayOutputStream download = new ByteArrayOutputStream();
		download.write(header.length & 0xff);
		download.write(header.length >> 8);
		download.write(header);
		download.write(file);
		byte[] data = download.toByteArray();
		JSONObject reply = new JSONObject().put("cmd", "Download_data").put("DeviceType", 1)
				.put("DeviceNumber", 2).put("Index", 0).put("FileSize", data.length);
		byte[] packet = new byte[4096];
		int len = new PacketStream().writePacketData(reply, data, data.length, packet);

		UpdateMain upMain = new UpdateMain(QUIET, false);
		// Set to the DeviceType and DeviceNumber that the reply carries.
		upMain.deviceType = 1;
		upMain.deviceNum = 2;
		upMain.mPackStream.insert(packet, len);
		String userDir = System.getProperty("user.dir");
		// user.dir is pointed at dir so the file lands there. It is restored in finally so later
		// tests in the same JVM see the original value.
		System.setProperty("user.dir", dir.toString());
		try {
			return upMain.DownloadFile(new JSONObject(upMain.mPackStream.checkPacket()));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	void downloadIsWrittenOnlyWithItsCrcAndInItsFolder(@TempDir Path dir) throws Exception {
		byte[] file = "#!/bin/sh\n".getBytes();
		int crc = CRC16.doCRC16(file, 0, file.length);
		Path work = Files.createDirectory(dir.resolve("work"));
		// Flipping the low bit makes the CRC wrong: the result must be nonzero and nothing may be
		// written.
		assertNotEquals(0, download(work, "App", file, crc ^ 1));
		assertFalse(Files.exists(work.resolve("App.exe")));
		// a name with a parent reference still writes in the folder
		assertEquals(0, download(work, "../App", file, crc));
		assertArrayEquals(file, Files.readAllBytes(work.resolve("App.exe")));
		assertFalse(Files.exists(dir.resolve("App.exe")));
	}

	// what the server sent waits in a pipe that stays open, as on a connection
	@Test
	void pendingDataIsReadWithoutWaitingForMore() throws Exception {
		UpdateMain upMain = new UpdateMain(QUIET, false);
		PipedOutputStream server = new PipedOutputStream();
		upMain.ins = new PipedInputStream(server);
		upMain.outs = OutputStream.nullOutputStream();
		upMain.isConnect = true;
		upMain.intTransClock = 1000;
		// an app list of size 0 is an empty list
		byte[] packet = new byte[256];
		JSONObject info = new JSONObject().put("cmd", "Get_info").put("Index", 0).put("FileSize", 0);
		// Get_info with FileSize 0 and no data bytes.
		server.write(packet, 0, new PacketStream().writePacket(info, packet));
		assertEquals(UpdateMain.ETHERNET_NORMAL, upMain.StateSocket());
		server.write(new byte[64]);
		// 64 zero bytes do not form a packet. The preemptive timeout fails the test if StateSocket
		// blocks waiting for input beyond what is already pending.
		assertTimeoutPreemptively(Duration.ofSeconds(5), upMain::StateSocket);
	}
}
