package net.dorrilin.rowland;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * Starts the stand-in district server (stubs/server) with the sample district, once per JVM,
 * and restarts it with fresh data for tests that change it.
 */
public final class StandInServer {
	private static final String MAIN = "DistrictServer";
	/** The server's access log, kept in a file so that every Robolectric sandbox of this JVM reads the same one. */
	private static final File LOG = new File(System.getProperty("java.io.tmpdir"), "stand-in-" + ProcessHandle.current().pid() + ".log");
	/** The server compiled once for this JVM. */
	private static final File CLASSES = new File(System.getProperty("java.io.tmpdir"), "stand-in-" + ProcessHandle.current().pid());

	private StandInServer() {
	}

	public static synchronized void start() throws Exception {
		if (running()) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		if (!new File(CLASSES, MAIN + ".class").exists()) {
			CLASSES.mkdirs();
			ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", CLASSES.getPath(), "stubs/server/" + MAIN + ".java");
			CLASSES.deleteOnExit();
			for (File f : CLASSES.listFiles()) {
				f.deleteOnExit();
			}
		}
		Process p = new ProcessBuilder(java, "-cp", CLASSES.getPath(), MAIN, "stubs/district")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("ready")) {
		}
		if (line == null) {
			throw new IllegalStateException("stand-in server did not start");
		}
		new Thread(() -> {
			try (Writer log = new FileWriter(LOG, true)) {
				String l;
				while ((l = out.readLine()) != null) {
					log.write(l + "\n");
					log.flush();
				}
			} catch (Exception e) {
			}
		}).start();
		LOG.deleteOnExit();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
	}

	/** Drops what earlier tests changed on the server (the one this JVM started, not other namespaces' servers). */
	public static synchronized void restart() throws Exception {
		stop();
		start();
	}

	/** Stops the server this JVM started: the app's requests then fail as they do without a server. */
	public static synchronized void stop() {
		ProcessHandle.current().children()
				.filter(h -> h.info().commandLine().orElse("").endsWith(MAIN + " stubs/district"))
				.forEach(h -> {
					h.destroy();
					h.onExit().join();
				});
	}

	/**
	 * The server's access log since this JVM started it, one line a request:
	 * "<method> <host><path?query> [form] [as <account>] -> <status>".
	 */
	public static List<String> log() throws Exception {
		Thread.sleep(200);
		return LOG.exists() ? Files.readAllLines(LOG.toPath()) : new ArrayList<String>();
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
