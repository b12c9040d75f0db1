/*
 * Shows a small Swing window whose progress bar reports an update run, then starts a local
 * executable and ends the process. The constructor merges command-line arguments with names kept
 * in a properties file and saves any changed names. It also creates an UpdateMain whose callbacks
 * drive the progress bar. initialize builds the window and starts one of two threads: timeRestart
 * only relaunches the app, while timerCount polls UpdateMain until a download finishes, then runs
 * the app and waits for it. Both threads end with System.exit.
 */
package updateConsole;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

import updateConsole.function.HashMapFile;

public class UpdateActive {

	public static final String VERSION = "1.00";
	public static final String VERSION_CODE = "2011021112";

	public static final String KEY_PACKET_NAME = "packetName";
	public static final String KEY_VERSION_CODE = "versionCode";
	public static final String KEY_APP_LANGUAGE = "language";
	public static final String KEY_DEBUG_PORT = "debugPort";
	public static final String KEY_APP_NAME = "appName";

	private JFrame frame;
	UpdateMain upMain;
	JProgressBar progressBar;

	HashMapFile sysConfig;

	public static void main(final String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UpdateActive window = new UpdateActive(args);
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public UpdateActive(String[] args) {
		sysConfig = new HashMapFile("UpdateConfig.properties");
		// Callbacks run on the thread that calls UpdateMain, here timerCount, which starts only
		// after initialize has created progressBar. An "exit" message ends the process at once;
		// other text replaces the bar label. The debug flag is true only when debugPort is 1.
		upMain = new UpdateMain(new UpdateMain.IRequest() {

			public void percentPrintf(int n) {
				progressBar.setValue(n);
			}

			public void message(String msg) {
				if (msg.equals("exit")) {
					System.exit(0);
				} else {
					progressBar.setString(msg);
				}
			}

		}, sysConfig.getInt(KEY_DEBUG_PORT, 0) == 1);

		System.out.println("MSG:VersionCode:" + VERSION_CODE);
		// With arguments, the order is language, packet name, version code, app name. Without any,
		// fixed defaults are used, and the language "restart" selects the relaunch-only thread.
		if (args.length > 0) {
			upMain.strPacketName = args[1];
			upMain.versionCode = args[2];
			upMain.strAppName = args[3];
			upMain.strLanguage = args[0];
		} else {
			upMain.strPacketName = "com.kutai.fuliki.genoncall.for.pc";
			upMain.versionCode = "2105241507";
			upMain.strAppName = "GenOnCallForPC";
			upMain.strLanguage = "restart";
		}

		String appName = sysConfig.getString(KEY_APP_NAME, "");
		String packetName = sysConfig.getString(KEY_PACKET_NAME, "");
		// If no app name was given but one is stored, the stored names are used only when that
		// .exe is missing from the working directory. Version "0" then makes any server version
		// newer, which forces a fresh download.
		if (upMain.strAppName.length() == 0 && appName.length() > 0) {
			String _appNameExe = appName + ".exe";
			String currentPath = System.getProperty("user.dir");
			File fileDir = new File(currentPath);
			String[] fileList = fileDir.list();
			boolean fFile = false;

			for (String fileName : fileList) {
				if (fileName.equals(_appNameExe)) {
					fFile = true;
					System.out.println("finded app:" + _appNameExe);
					break;
				}
			}
			if (fFile == false) {
				System.out.println("預設值下載程式");

				upMain.strAppName = appName;
				upMain.strPacketName = packetName;
				upMain.versionCode = "0";
			}
		}
		// Saved names change only when they differ and both new names are nonempty, so an empty
		// argument never erases them.
		if ((!appName.equals(upMain.strAppName) || !packetName
				.equals(upMain.strPacketName))
				&& upMain.strAppName.length() > 0
				&& upMain.strPacketName.length() > 0) {
			sysConfig.putString(KEY_APP_NAME, upMain.strAppName);
			sysConfig.putString(KEY_PACKET_NAME, upMain.strPacketName);

			sysConfig.commit();
		}

		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setType(Window.Type.UTILITY);
		frame.setBounds(100, 100, 450, 111);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.getContentPane().setLayout(null);

		if (UpdateMain.fDebugPort) {
			frame.setTitle("Debug");
		} else {
			frame.setTitle("Release");
		}

		progressBar = new JProgressBar();
		progressBar.setBounds(10, 35, 414, 27);
		frame.getContentPane().add(progressBar);

		progressBar.setStringPainted(true);

		progressBar.setMaximum(100);
		progressBar.setValue(0);
		progressBar.setString("Check the update file");
		if (upMain.strLanguage.equals("restart")) {
			timeRestart.start();
		} else {
			timerCount.start();
		}
	}

	/**
	 * Polls every 100 ms and prints the download marker once or twice while elapsed time is
	 * between 1000 and 1200 ms. After 1500 ms it starts strAppName.exe and exits. SystemRun is
	 * cleared before exec, so a failed launch still ends the loop.
	 */
	Thread timeRestart = new Thread(new Runnable() {
		@Override
		public void run() {
			boolean SystemRun = true;
			long tTick = System.currentTimeMillis();
			long tTick1;
			while (SystemRun) {
				tTick1 = System.currentTimeMillis();

				if (tTick1 - tTick > 1000 && tTick1 - tTick < 1200) {
					System.out.println("MSG:Downloading file");
				}
				if (tTick1 - tTick > 1500) {
					try {
						SystemRun = false;

						Runtime.getRuntime().exec(upMain.strAppName + ".exe");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
			System.exit(0);
		}
	});

	/**
	 * fRun stays true while the socket exchange runs. When StateSocket reports open-file or exit,
	 * fRun drops and tTick marks the time, so the app starts a second later.
	 */
	Thread timerCount = new Thread(new Runnable() {
		int stateSocket = 0;
		int connectTimeout = 0;
		boolean fRun = true;

		public void run() {
			boolean SystemRun = false;
			long tTick = 0;

			if (upMain.strPacketName.length() > 0
					&& upMain.versionCode.length() > 0) {
				SystemRun = true;
			} else {
				progressBar.setString("unknow packetName & appNmae");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			while (SystemRun) {
				if (fRun) {
					if (upMain.isConnect) {
						stateSocket = upMain.StateSocket();
						switch (stateSocket) {
						case UpdateMain.ETHERNET_OPEN_FILE:
							fRun = false;
							upMain.closeSocket();
							tTick = System.currentTimeMillis();
							sysConfig.putString(KEY_APP_NAME, upMain._appName);
							sysConfig.commit();
							break;

						case UpdateMain.ETHERNET_EXIT:
							fRun = false;
							upMain.closeSocket();
							tTick = System.currentTimeMillis();
							break;

						case UpdateMain.ETHERNET_SERVER_AUTHORITY_DENIED:
						case UpdateMain.ETHERNET_SERVER_DISCONNECT:
						case UpdateMain.ETHERNET_SERVER_UNBIND:
						case UpdateMain.ETHERNET_DEVICE_NOT_FOUND:
						case UpdateMain.ETHERNET_REPEAT_SIGN:
						case UpdateMain.ETHERNET_NORMAL:
						case UpdateMain.ETHERNET_GET_DATA:
						case UpdateMain.ETHERNET_DISCONNECT:
							break;
						}
					} else {
						// connectTimeout is compared before incrementing: attempts one and two see
						// 0 and 1, and the third attempt ends the process whatever its result.
						upMain.isConnect = upMain.ConnectService();
						if ((connectTimeout++) > 1) {
							System.exit(0);
						}
					}
				} else if (System.currentTimeMillis() - tTick > 1000) {
					try {
						// The app's stderr is merged into stdout and read until the app closes it,
						// so the updater stays alive until the app ends, then prints the output
						// and exits. If the start fails, SystemRun stays set and the start is
						// retried 10 ms later.
						Process process = new ProcessBuilder(
								upMain._appName + ".exe").redirectErrorStream(true)
								.start();

						InputStreamReader inst = new InputStreamReader(
								process.getInputStream());
						BufferedReader br = new BufferedReader(inst);

						String res = null;
						StringBuilder sb = new StringBuilder();

						while ((res = br.readLine()) != null) {
							sb.append(res + "\n");
						}
						br.close();

						process.waitFor();
						process.destroy();
						System.out.print(sb);
						SystemRun = false;
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(10);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.exit(0);
		}
	});

}
