package uclient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the application server stand-in and the programs in child JVMs (on the
 * display of the tests), each in its own folder, which is also its user.home.
 */
public class Launch {

	static final String CP = new File("target/classes").getAbsolutePath() + File.pathSeparator
			+ new File("target/test-classes").getAbsolutePath();

	public static final String RES = "lang/simpchn/ccinterface/ccinterfaceres.properties";

	public final Process process;
	public final File dir;

	private Launch(File dir, List<String> cmd) throws IOException {
		this.dir = dir;
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
	}

	/** Starts java with the given system properties (-D...) and main class and arguments. */
	public static Launch java(File dir, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", CP,
				"-Duser.home=" + dir.getAbsolutePath()));
		cmd.addAll(Arrays.asList(args));
		return new Launch(dir, cmd);
	}

	/** Runs a program through {@link Probe}: props, then main class, text, action, arguments. */
	public static Launch probe(File dir, List<String> props, String main, String text, String action,
			String... programArgs) throws IOException {
		List<String> args = new ArrayList<String>(props);
		args.addAll(Arrays.asList("uclient.Probe", main, text, action));
		args.addAll(Arrays.asList(programArgs));
		return java(dir, args.toArray(new String[0]));
	}

	/** Starts the server stand-in on a free port, serving the given resource folder. */
	public static Launch server(File dir, File res) throws Exception {
		Launch l = java(dir, "appserver.AppServer", String.valueOf(freePort()), res.getPath());
		l.awaitOut("listening", 20);
		return l;
	}

	private static Launch shared;

	/**
	 * The server stand-in that the program tests share, serving one entry of PostSetup.res
	 * ({@link #RES}); it stops when the tests end.
	 */
	public static synchronized Launch sharedServer() throws Exception {
		if (shared == null) {
			File dir = Files.createTempDirectory("appserver").toFile();
			File res = new File(dir, "res/" + RES);
			res.getParentFile().mkdirs();
			Files.write(res.toPath(), "a=b".getBytes("UTF-8"));
			shared = server(dir, new File(dir, "res"));
			final Process p = shared.process;
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
		}
		return shared;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	public String port() throws IOException {
		return out().replaceAll("(?s).*listening on port (\\d+).*", "$1");
	}

	public String out() throws IOException {
		return new String(Files.readAllBytes(new File(dir, "out.log").toPath()), "UTF-8");
	}

	/** Checks every 100 ms until the check holds, for at most the given seconds. */
	private static boolean await(Callable<Boolean> check, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			if (check.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public boolean awaitOut(String text, int seconds) throws Exception {
		return await(() -> out().contains(text), seconds);
	}

	/** Repeats warm-mode command 3 until the program answers that its window is shown. */
	public boolean awaitShown(String portFile, int seconds) throws Exception {
		return await(() -> command(portFile, 3, null).readBoolean(), seconds);
	}

	/** The exit code, or -1 when the program still runs after a minute (it is then killed). */
	public int exitCode() throws InterruptedException {
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
			return -1;
		}
		return process.exitValue();
	}

	/** Sends a warm-mode command to the port the program wrote to the named file. */
	public DataInputStream command(String portFile, int cmd, Object arg) throws Exception {
		File f = new File(dir, portFile);
		await(() -> f.length() > 0, 20);
		Socket s = new Socket(InetAddress.getLoopbackAddress(),
				Integer.parseInt(new String(Files.readAllBytes(f.toPath()), "UTF-8")));
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(cmd);
		if (arg instanceof Integer) {
			out.writeInt((Integer) arg);
		} else if (arg != null) {
			out.writeUTF((String) arg);
		}
		out.flush();
		return new DataInputStream(s.getInputStream());
	}
}
