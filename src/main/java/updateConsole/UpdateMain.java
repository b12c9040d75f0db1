/*
 * Runs the client side of a JSON-over-TCP update exchange and writes a downloaded executable into
 * the working directory. ConnectService opens the socket; the caller then calls StateSocket
 * repeatedly. Each call reads buffered bytes into the shared PacketStream, handles a decoded
 * command, and on a tick count resends the request for the current net_state. The state moves from
 * login to server list to info fetch and, when the server lists a newer version code, to a chunked
 * download. GetInfo and DownloadFile rebuild multi-chunk payloads in baos and request the next
 * chunk themselves.
 */
package updateConsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import updateConsole.function.CRC16;
import updateConsole.function.PacketStream;

public class UpdateMain {

	static final boolean CONFIG_DEBUG = true;
	// ///////////////////////////////////////////////////////////
	// 網路通訊common
	// ///////////////////////////////////////////////////////////

	public static boolean fDebugPort = false;
	public static final int TCPIP_CLIENT_MAX = 800;

	public static final int ETHERNET_DISCONNECT = -1;
	public static final int ETHERNET_DEVICE_NOT_FOUND = -2;
	public static final int ETHERNET_SERVER_TIMEOUT = -3;
	public static final int ETHERNET_SERVER_DISCONNECT = -4;
	public static final int ETHERNET_SERVER_UNBIND = -5;
	public static final int ETHERNET_REPEAT_SIGN = -6;
	public static final int ETHERNET_DEVICE_OFFLINE_RECONNECT = -7;
	public static final int ETHERNET_SERVER_AUTHORITY_DENIED = -8;
	public static final int ETHERNET_GET_DATA = 1;
	public static final int ETHERNET_OPEN_FILE = 2;
	public static final int ETHERNET_EXIT = 3;
	public static final int ETHERNET_NORMAL = 0;

	private static final int NET_STATE_LOGIN = 3;

	private static final int NET_STATE_IDLE = 1;
	private static final int NET_STATE_NONE = 0;
	private static final int NET_STATE_GET_INFO = 2;
	private static final int NET_STATE_DOWNLOAD_FILE_START = 4;
	private static final int NET_STATE_SERVER_LIST = 5;

	private static final int INFO_BLOCK_MAX = 1024;
	private static final int DOWNLOAD_BLOCK_MAX = 2048;

	public static final String SERVER_TABLE_0 = "updatea.vendor.example";
	public static final String SERVER_TABLE_1 = "updateb.vendor.example";

	Socket client;
	InputStream ins = null;
	OutputStream outs = null;
	PacketStream mPackStream = new PacketStream();
	byte writeBuffer[] = new byte[PacketStream.RECV_BUFFER_MAX];
	boolean isConnect = false;
	byte bytesRead[] = new byte[64];
	String uuid = "";

	int fileIndex, fileSize, deviceType, deviceNum;
	String strMAC;
	String strPacketName = "";
	String versionCode = "0";
	String strAppName = "";
	String strLanguage = "";

	String _appName;
	IRequest mIrequest;
	int intTransClock;

	/**
	 * Standalone runner taking packet name and version code as arguments. It mirrors the loop in
	 * UpdateActive but reconnects without a limit and does not wait for the launched app.
	 */
	public static void main(String[] args) {
		int stateSocket = 0;

		UpdateMain upMain = new UpdateMain(new IRequest() {

			public void percentPrintf(int n) {
			}

			public void message(String msg) {
				if (msg.equals("exit")) {
					System.exit(0);
				}
			}

		}, true);

		if (args.length > 0) {
			upMain.strPacketName = args[0];
			upMain.versionCode = args[1];
		}

		boolean fRun = true;
		boolean SystemRun = true;
		long tTick = 0;
		while (SystemRun) {
			if (fRun) {
				if (upMain.isConnect) {
					stateSocket = upMain.StateSocket();
					switch (stateSocket) {
					case ETHERNET_OPEN_FILE:
						fRun = false;
						upMain.closeSocket();
						tTick = System.currentTimeMillis();
						break;

					case ETHERNET_EXIT:
						fRun = false;
						upMain.closeSocket();
						tTick = System.currentTimeMillis();
						break;

					case ETHERNET_SERVER_AUTHORITY_DENIED:
					case ETHERNET_SERVER_DISCONNECT:
					case ETHERNET_SERVER_UNBIND:

					case ETHERNET_GET_DATA:
					case ETHERNET_DISCONNECT:
					case ETHERNET_NORMAL:
					case ETHERNET_DEVICE_NOT_FOUND:
					case ETHERNET_REPEAT_SIGN:
						break;
					}
				} else {
					upMain.isConnect = upMain.ConnectService();
				}

			} else if (System.currentTimeMillis() - tTick > 1000) {
				try {
					Runtime.getRuntime().exec(upMain._appName + ".exe");
					SystemRun = false;
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			try {
				Thread.sleep(10);

			} catch (InterruptedException e) {

				e.printStackTrace();
			}

		}
	}

	public interface IRequest {
		public void percentPrintf(int n);

		public void message(String msg);
	}

	public UpdateMain(final IRequest irequest, boolean fDebug) {
		// fDebugPort is static, so the most recently constructed instance decides the port for
		// every ConnectService call.
		fDebugPort = fDebug;
		mIrequest = irequest;

		try {
			InetAddress ip = InetAddress.getLocalHost();

			NetworkInterface network = NetworkInterface
					.getByInetAddress(ip);
			byte[] mac = network.getHardwareAddress();
			if (mac == null) mac = new byte[6];
			
			// The address bytes are filled with random values, then formatted as uppercase hex
			// pairs joined by dashes, e.g. 0A, FF, 3C becomes 0A-FF-3C.
			Random rand = new Random();
			rand.nextBytes(mac);

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%s%02X", (i > 0) ? "-" : "", mac[i]));
			}

			strMAC = sb.toString();

		} catch (UnknownHostException e) {

			e.printStackTrace();

		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	int timeoutCount = 0;
	/**
	 * Although the field starts at GET_INFO, ConnectService switches it to LOGIN on every
	 * successful connect.
	 */
	int net_state = NET_STATE_GET_INFO;

	/**
	 * Requires a prior successful ConnectService, which sets ins, outs and a nonzero
	 * intTransClock. Returns ETHERNET_OPEN_FILE only on the call that completes a verified
	 * download, ETHERNET_DISCONNECT when not connected, and ETHERNET_NORMAL otherwise.
	 */
	public int StateSocket() {
		int n, retValue = ETHERNET_NORMAL;
		if (isConnect) {
			try {
				n = ins.available();
				if (n > 0) {
					// Reads in 64-byte pieces until a short read or empty input, appending each to
					// mPackStream; an empty checkPacket result means no command is handled on this
					// call.
					do {
						n = ins.read(bytesRead);
						mPackStream.insert(bytesRead, n);
					} while (n == bytesRead.length && ins.available() > 0);

					String str_json = mPackStream.checkPacket();
					if (str_json.length() > 0) {
						System.out.printf("1:%s\n", str_json);

						JSONObject json = new JSONObject(str_json);

						String cmd = json.getString("cmd");

						if (cmd.equals("Login_scuessful")) {
							System.out.println("JSON_KEY_CMD_LOGIN_SCUESSFUL");
							uuid = json.getString("UUID");
							// The login reply carries the UUID sent with every later request.
							net_state = NET_STATE_SERVER_LIST;
						} else if (cmd.equals("Get_info")) {
							System.out.println("JSON_KEY_CMD_GET_INFO");
							// Resetting timeoutCount and using a 2000 clock delays the periodic
							// Get_info, which restarts at Index 0, to about 200 calls after the
							// last reply.
							timeoutCount = 0;
							intTransClock = 2000;

							if (GetInfo(json) == 0) {
								net_state = NET_STATE_NONE;

								System.out.println("get app file:"
										+ strPacketName);

								// Only the first entry whose packetName matches decides. A
								// numerically larger VersionCode, e.g. 2105241507 against a local
								// 0, starts the download; anything else sends "exit". With no
								// match the state stays NONE and nothing more is requested.
								if (jArrayInfo.length() > 0) {

									JSONObject jsonsub;
									for (int i = 0; i < jArrayInfo.length(); i++) {
										jsonsub = jArrayInfo.getJSONObject(i);

										if (strPacketName
												.equals(jsonsub
														.getString("packetName"))) {
											String _versionCode = jsonsub
													.getString("VersionCode");
											long _lVersionCode = Long
													.valueOf(_versionCode);
											long _lOldVersionCode = Long
													.valueOf(versionCode);
											if (_lVersionCode > _lOldVersionCode) {
												net_state = NET_STATE_DOWNLOAD_FILE_START;

												deviceType = jsonsub
														.getInt("deviceType");
												deviceNum = jsonsub
														.getInt("deviceNumber");
												// With timeoutCount at 0, a 500 clock makes the
												// periodic sender issue the first Download_data
												// request about 50 calls later.
												intTransClock = 500;

												fileIndex = 0;
												mIrequest
														.message("Downloading file");
												System.out
														.println("MSG:Downloading file");
											} else {
												mIrequest.message("exit");
												
											}
											break;
										}

									}
								}
							}
						} else if (cmd
								.equals("Download_data")) {
							timeoutCount = 0;
							intTransClock = 2000;
							int retDownload = DownloadFile(json);
							// DownloadFile returns 0 when the file was written, 1 when another
							// chunk was requested and -1 on failure; both 0 and -1 stop further
							// requests by moving to IDLE.
							if (retDownload == 0) {
								net_state = NET_STATE_IDLE;
								retValue = ETHERNET_OPEN_FILE;
								mIrequest.percentPrintf(100);
								mIrequest.message("Open " + _appName);
							} else if (retDownload < 0) {
								net_state = NET_STATE_IDLE;
								mIrequest.message("Download error");
							}
						} else if (cmd
								.equals("Get_server_list")) {
							// The server list is only printed; a 50 clock sends the info request
							// about 5 calls later.
							JSONArray jsonArrayServerList = json
									.getJSONArray("Get_server_list");
							System.out.println("jsonArrayServerList:"
									+ jsonArrayServerList.toString());

							net_state = NET_STATE_GET_INFO;
							timeoutCount = 0;
							intTransClock = 50;
						}

					}
				}
				// Fires every intTransClock/10 calls, e.g. a 1000 clock sends once per 100 calls,
				// about once a second with the callers' 10 ms sleep. Requests repeat until a reply
				// resets timeoutCount.
				if ((++timeoutCount % (intTransClock / 10)) == 0) {
					switch (net_state) {
					case NET_STATE_LOGIN:

						// 登入
						System.out.println("NET_STATE_LOGIN");
						JSONObject jsonlogin = new JSONObject();
						jsonlogin.put("cmd",
								"Login_table");
						jsonlogin.put("MAC", strMAC);
						WriteSocket(jsonlogin, null, 0);

						break;
					case NET_STATE_GET_INFO:
						// 請求app更新檔
						JSONObject jsonInfo = new JSONObject();
						jsonInfo.put("UUID", uuid);
						jsonInfo.put("cmd",
								"Get_info");
						jsonInfo.put("Block", INFO_BLOCK_MAX);
						fileIndex = 0;
						jsonInfo.put("Index", fileIndex);
						WriteSocket(jsonInfo, null, 0);
						break;
					case NET_STATE_DOWNLOAD_FILE_START:
						// 開始下載
						JSONObject jsonDownload = new JSONObject();
						jsonDownload.put("UUID", uuid);
						jsonDownload.put("cmd",
								"Download_data");
						jsonDownload.put(
								"DeviceType",
								deviceType);
						jsonDownload.put(
								"DeviceNumber",
								deviceNum);
						jsonDownload.put("Block",
								DOWNLOAD_BLOCK_MAX);
						// Uses the current fileIndex, so a resend asks again for the chunk that
						// has not arrived.
						jsonDownload.put("Index", fileIndex);
						WriteSocket(jsonDownload, null, 0);
						break;
					case NET_STATE_SERVER_LIST:
						JSONObject jsonSL = new JSONObject();
						jsonSL.put("UUID", uuid);
						jsonSL.put("cmd",
								"Get_server_list");
						WriteSocket(jsonSL, null, 0);
						break;

					case NET_STATE_IDLE:
						break;

					default:
						break;
					}
				}
			} catch (IOException e) {
				// A read failure closes the socket and clears isConnect, so the next call returns
				// ETHERNET_DISCONNECT and the caller reconnects.
				e.printStackTrace();
				closeSocket();
				isConnect = false;
			}
		} else {
			retValue = ETHERNET_DISCONNECT;
		}
		return retValue;
	}

	/**
	 * 把tcp/ip Connector轉換成連線狀態 (非結束狀態)
	 * 
	 * 回傳:是否連線
	 */
	public boolean ConnectService() {
		// This local shadows the field; callers store the returned value in isConnect themselves.
		boolean isConnect = false;
		String serverAddress = SERVER_TABLE_0;
		int serverport;

		if (fDebugPort) {
			serverport = 1235;
		} else {
			serverport = 1234;
		}

		// Connects to SERVER_TABLE_0 with a 5 s timeout, on port 1235 in debug mode and 1234
		// otherwise.
		client = new Socket();
		InetSocketAddress server_isa = new InetSocketAddress(serverAddress,
				serverport);

		try {
			client.connect(server_isa, 5000);
			if (client.isConnected()) {
				isConnect = true;
				System.out.println("connected:" + SERVER_TABLE_0);
				ins = client.getInputStream();
				outs = client.getOutputStream();
				// Every new connection starts with login, resent about once a second until
				// answered.
				intTransClock = 1000;
				net_state = NET_STATE_LOGIN;
			} else {
				System.out.println("unconnect:" + SERVER_TABLE_0);
			}

		} catch (IOException e) {

			e.printStackTrace();
		}

		return isConnect;
	}

	/**
	 * Frames the JSON, plus data when dataLen is nonzero, into writeBuffer and sends it on a new
	 * thread so the caller does not block on output; a failed write closes the socket and clears
	 * isConnect.
	 */
	void WriteSocket(JSONObject json, byte[] data, int dataLen) {
		final int len;

		if (dataLen == 0) {
			len = mPackStream.writePacket(json, writeBuffer);
		} else {
			len = mPackStream.writePacketData(json, data, dataLen, writeBuffer);
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					outs.write(writeBuffer, 0, len);
					outs.flush();
				} catch (IOException e) {
					try {
						client.close();
						client = null;
						isConnect = false;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	ByteArrayOutputStream baos = null;
	JSONArray jArrayInfo;

	/**
	 * Appends one Get_info chunk to baos, with Index 0 starting a new buffer. Returns 1 after
	 * requesting the next chunk, or 0 once jArrayInfo holds the parsed array, which is empty when
	 * FileSize is zero or less.
	 */
	int GetInfo(JSONObject json) {
		int _index, _len;
		try {
			fileSize = json.getInt("FileSize");
			_index = json.getInt("Index");
			if (_index == 0) {
				if (baos != null) {
					baos.close();
				}
				baos = new ByteArrayOutputStream();
				fileIndex = 0;
			}
			if (fileSize <= 0) {
				jArrayInfo = new JSONArray();
				return 0;
			}

			_index = 0;
			// Each chunk in recvData starts with a two-byte little-endian length, e.g. bytes 0x10,
			// 0x02 give 0x0210 = 528 payload bytes from offset 2.
			_len = mPackStream.recvData[_index++] & 0xff;
			_len = _len | ((mPackStream.recvData[_index++] & 0xff) << 8);

			baos.write(mPackStream.recvData, _index, _len);

			fileIndex = fileIndex + _len;

			// fileIndex counts received bytes: with FileSize 1500, a 1024-byte chunk leads to a
			// request at Index 1024, and the next 476 bytes complete the array.
			if (fileIndex >= fileSize) {
				byte[] filebytes = baos.toByteArray();
				jArrayInfo = new JSONArray(new String(filebytes));
				baos.close();
				return 0;
			} else {
				JSONObject jsonInfo = new JSONObject();
				jsonInfo.put("UUID", uuid);
				jsonInfo.put("cmd",
						"Get_info");
				jsonInfo.put("Index", fileIndex);
				jsonInfo.put("Block", INFO_BLOCK_MAX);
				WriteSocket(jsonInfo, null, 0);
				return 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Handles one Download_data chunk. A chunk with Index 0 and this device's type and number
	 * resets baos and reads FileSize; later chunks only append. Returns 1 after requesting the
	 * next chunk, 0 after the file is verified and written, and -1 otherwise.
	 */
	int DownloadFile(JSONObject jsondown) {
		int _devType = 0, _devNum = 0, index = 0;

		try {
			_devType = jsondown.getInt("DeviceType");
			_devNum = jsondown.getInt("DeviceNumber");

			index = jsondown.getInt("Index");
			if ((_devNum == deviceNum) && (_devType == deviceType) && index == 0) {
				if (baos != null) {
					baos.close();
				}
				baos = new ByteArrayOutputStream();
				fileIndex = 0;

				fileSize = jsondown.getInt("FileSize");
			}
			if (fileSize > 0) {

				int _len;

				index = 0;
				_len = mPackStream.recvData[index++] & 0xff;
				_len = _len | ((mPackStream.recvData[index++] & 0xff) << 8);

				baos.write(mPackStream.recvData, index, _len);
				fileIndex = fileIndex + _len;

				if (fileIndex >= fileSize) {

					// The assembled payload is a two-byte little-endian header length, a JSON
					// header of that length, then FileSize executable bytes checked against the
					// header's CRC.
					byte[] filebytes = baos.toByteArray();
					index = 0;
					_len = filebytes[index++] & 0xff;
					_len = _len
							| ((filebytes[index++] & 0xff) << 8);
					JSONObject jsonFile = new JSONObject(new String(filebytes,
							index, _len));
					// getName keeps only the last path element, so the file lands directly in the
					// working directory.
					_appName = new File(jsonFile.getString("AppName")).getName();
					jsonFile.getString("packetName");

					_devType = jsonFile.getInt("DeviceType");
					_devNum = jsonFile.getInt("DeviceNumber");

					int _fileSize = jsonFile.getInt("FileSize");
					int crc16 = jsonFile.getInt("CRC");
					int retValue = -1;
					if ((_devNum == deviceNum) && (_devType == deviceType)) {
						index = index + _len;
						int crcTmp = CRC16.doCRC16(filebytes, index, _fileSize);
						if (crc16 == crcTmp) {
							String path = System
									.getProperty("user.dir");

							File recordFile = new File(path + File.separator
									+ _appName + ".exe");
							try (FileOutputStream out = new FileOutputStream(
									recordFile)) {
								out.write(filebytes, index, _fileSize);
							}
							retValue = 0;
						} else {
							System.out.println("CRC Error");
						}
					} else {
						System.out.println("DeviceType:" + deviceType
								+ ",DeviceNum:" + deviceNum + ",Error DeviceType:"
								+ _devType + ",DeviceNum:" + _devNum);
					}
					baos.close();
					return retValue;
				}

				JSONObject jsonDownload = new JSONObject();
				jsonDownload.put("UUID", uuid);
				jsonDownload.put("cmd",
						"Download_data");
				jsonDownload.put("Index", fileIndex);
				jsonDownload.put("DeviceType",
						deviceType);
				jsonDownload.put("DeviceNumber",
						deviceNum);
				jsonDownload.put("Block",
						DOWNLOAD_BLOCK_MAX);

				WriteSocket(jsonDownload, null, 0);

				// Percent is fileIndex divided by one hundredth of fileSize, e.g. 20480 of 204800
				// bytes gives 20480 / 2048 = 10.
				mIrequest.percentPrintf(fileIndex / (fileSize / 100));

				return 1;
			} else {
				System.out.println("Error FileSize is zero");
			}
		} catch (IOException e) {

			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 
	 * 關閉socket連線
	 * 
	 * @return 無
	 */
	public void closeSocket() {
		// isConnect is left unchanged here; both loops stop calling StateSocket once they close
		// the socket.
		if (client != null && client.isConnected()) {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
