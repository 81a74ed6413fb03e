package net.dorrilin.rowland;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in district server (stubs/server) with the sample district, once per JVM,
 * and restarts it with fresh data for tests that change it.
 */
public final class StandInServer {
	private static final String MAIN = "DistrictServer";

	private StandInServer() {
	}

	public static synchronized void start() throws Exception {
		if (running()) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "stubs/server/" + MAIN + ".java", "stubs/district")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("ready")) {
		}
		if (line == null) {
			throw new IllegalStateException("stand-in server did not start");
		}
		new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
			}
		}).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
	}

	/** Drops what earlier tests changed on the server. */
	public static synchronized void restart() throws Exception {
		ProcessHandle.allProcesses()
				.filter(h -> h.info().commandLine().orElse("").contains(MAIN + ".java"))
				.forEach(h -> {
					h.destroy();
					h.onExit().join();
				});
		start();
	}

	private static boolean running() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
