package updateConsole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateConsole.function.CRC16;
import updateConsole.function.PacketStream;

class UpdateMainTest {

	@Test
	void consoleUpdaterDownloadsAndStartsApp(@TempDir Path dir) throws Exception {
		Process stub = Programs.stub(1235);
		try {
			Programs.oldApp(dir);
			assertEquals(0, Programs.exitOf(Programs.start(dir, "updateConsole.UpdateMain",
					Programs.PKT, "100")));
			assertArrayEquals(Programs.app, Files.readAllBytes(dir.resolve("App.exe")));
			assertTrue(Programs.eventually(() -> Files.exists(dir.resolve("started.txt"))));
		} finally {
			Programs.stop(stub);
		}
	}

	@Test
	void downloadWithWrongCrcWritesNoFile(@TempDir Path dir) throws Exception {
		byte[] file = "#!/bin/sh\n".getBytes();
		byte[] header = new JSONObject().put("AppName", "App").put("packetName", "p")
				.put("DeviceType", 1).put("DeviceNumber", 2).put("FileSize", file.length)
				.put("CRC", CRC16.doCRC16(file, 0, file.length) ^ 1).toString().getBytes();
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

		UpdateMain upMain = new UpdateMain(new UpdateMain.IRequest() {
			public void personPrintf(int n) {
			}

			public void message(String msg) {
			}
		}, false);
		upMain.deviceType = 1;
		upMain.deviceNum = 2;
		upMain.mPackStream.insert(packet, len);
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		try {
			assertEquals(0, upMain.DownloadFile(new JSONObject(upMain.mPackStream.checkPacket())));
		} finally {
			System.setProperty("user.dir", userDir);
		}
		assertFalse(Files.exists(dir.resolve("App.exe")));
	}
}
