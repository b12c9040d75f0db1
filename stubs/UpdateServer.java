// Stand-in for the update server that UpdateMain connects to (the real one can't be had).
// It speaks UpdateMain's protocol for real through the project's own PacketStream, on 127.0.0.1 only,
// and serves the files named on its command line. stubs/hosts points the code's server name here.
// Start (after mvn package):
//   java -cp target/updateConsole-1.00.jar stubs/UpdateServer.java <port> <packetName> <versionCode> <file> [<packetName> <versionCode> <file> ...]

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import updateConsole.function.CRC16;
import updateConsole.function.PacketStream;

public class UpdateServer {

	static final int DEVICE_TYPE = 1;

	static int port;
	// the app list, a JSON array
	static byte[] appList;
	// a download for each app: 2 bytes header length (low first), JSON header, the file
	static final List<byte[]> downloads = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		port = Integer.parseInt(args[0]);
		JSONArray list = new JSONArray();
		for (int i = 1; i + 2 < args.length; i += 3) {
			Path path = Path.of(args[i + 2]);
			byte[] file = Files.readAllBytes(path);
			int number = downloads.size();
			byte[] header = new JSONObject()
					.put("AppName", path.getFileName().toString().replaceFirst("\\.exe$", ""))
					.put("packetName", args[i])
					.put("DeviceType", DEVICE_TYPE)
					.put("DeviceNumber", number)
					.put("FileSize", file.length)
					.put("CRC", CRC16.doCRC16(file, 0, file.length))
					.toString().getBytes();
			ByteArrayOutputStream download = new ByteArrayOutputStream();
			download.write(header.length & 0xff);
			download.write((header.length >> 8) & 0xff);
			download.write(header);
			download.write(file);
			downloads.add(download.toByteArray());
			list.put(new JSONObject()
					.put("packetName", args[i])
					.put("VersionCode", args[i + 1])
					.put("deviceType", DEVICE_TYPE)
					.put("deviceNumber", number));
		}
		appList = list.toString().getBytes();

		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("UpdateServer listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	static void serve(Socket client) {
		PacketStream stream = new PacketStream();
		String uuid = UUID.randomUUID().toString();
		byte[] buf = new byte[4096];
		byte[] packet = new byte[PacketStream.RECV_BUFFER_MAX];
		try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
			int n;
			while ((n = in.read(buf)) > 0) {
				stream.insert(buf, n);
				// one read may hold more than one packet
				for (String text = stream.checkPacket(); text.length() > 0; text = stream.checkPacket()) {
					System.out.println("request: " + text);
					out.write(packet, 0, answer(new JSONObject(text), uuid, stream, packet));
				}
			}
		} catch (IOException e) {
			System.out.println("connection: " + e);
		}
	}

	// the answer's packet in packet, its length returned (0: no answer)
	static int answer(JSONObject request, String uuid, PacketStream stream, byte[] packet) {
		String cmd = request.getString("cmd");
		switch (cmd) {
		case "Login_table":
			return stream.writePacket(new JSONObject().put("cmd", "Login_scuessful").put("UUID", uuid), packet);
		case "Get_server_list":
			JSONArray servers = new JSONArray().put(new JSONObject().put("Address", "127.0.0.1").put("Port", port));
			return stream.writePacket(new JSONObject().put("cmd", cmd).put(cmd, servers), packet);
		case "Get_info":
			return part(new JSONObject().put("cmd", cmd), appList, request, stream, packet);
		case "Download_data":
			int type = request.getInt("DeviceType");
			int number = request.getInt("DeviceNumber");
			if (type != DEVICE_TYPE || number < 0 || number >= downloads.size()) {
				return 0;
			}
			JSONObject reply = new JSONObject().put("cmd", cmd).put("DeviceType", type).put("DeviceNumber", number);
			return part(reply, downloads.get(number), request, stream, packet);
		default:
			return 0;
		}
	}

	// reply with Index and FileSize, and whole's bytes from Index, at most Block
	static int part(JSONObject reply, byte[] whole, JSONObject request, PacketStream stream, byte[] packet) {
		int index = request.getInt("Index");
		int len = Math.min(request.getInt("Block"), whole.length - index);
		reply.put("Index", index).put("FileSize", whole.length);
		return stream.writePacketData(reply, Arrays.copyOfRange(whole, index, index + len), len, packet);
	}
}
