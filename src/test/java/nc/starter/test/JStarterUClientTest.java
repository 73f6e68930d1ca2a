/*
 * Runs program A's main class in child JVMs through the Probe helper and checks exit codes, the
 * printed dump of windows and labels, and the request log of one server that startServer starts
 * once for the whole class. probe appends the port property after the caller's properties, and
 * each run uses the test's temporary folder as its working directory and user.home. Warm mode
 * needs both WARM1 and WARM2, and the warm-mode tests then talk to the program on the port it
 * writes to a file. Two tests call the class's own methods in this JVM, one of them through
 * reflection.
 */
package nc.starter.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import uclient.Launch;

/** Program A: each job started as the README starts it, against the server stand-in. */
public class JStarterUClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests of the class: both are set once in startServer, and port is the number
	 * parsed from the server's "listening on port" output line.
	 */
	static Launch server;
	static String port;
	static final String MAIN = "nc.starter.test.JStarterUClient";
	/**
	 * Wherever a test wants warm mode, both properties are passed together.
	 */
	static final String WARM1 = "-Duclient=true", WARM2 = "-Duclient.ultraSpeed=true";

	@BeforeClass
	public static void startServer() throws Exception {
		server = Launch.sharedServer();
		port = server.port();
	}

	private Launch probe(String text, String action, String arg, String... props) throws Exception {
		List<String> p = new ArrayList<String>(Arrays.asList(props));
		p.add("-Dnc.jstart.port=" + port);
		// A null arg passes no program argument at all, rather than an empty one.
		return Launch.probe(tmp.getRoot(), p, MAIN, text, action, arg == null ? new String[0] : new String[] {arg});
	}

	@Test
	public void startShowsTheServersAppletInAWindowWithIcon() throws Exception {
		Launch l = probe("NCApplet:", "dump", null);
		// 77 is the code Probe exits with after dump, so the program did not end the JVM first.
		assertEquals(77, l.exitCode());
		// (?s) lets .* span lines: some window line must end with visible=true icons=1 and be
		// followed by a newline.
		assertTrue(l.out(), l.out().matches("(?s).*WINDOW .* visible=true icons=1\n.*"));
		assertTrue(l.out(), l.out().contains("LABEL NCApplet: nc.sfbase.client.UILoader"));
		// The server log is shared by every test, so these checks pass if any run so far has made
		// the request.
		assertTrue(server.out().contains("GET /logo/images/waiting_background"));
		assertTrue(server.out().contains("POST /service/ncstarterservlet"));
	}

	@Test
	public void ssoKeyArgumentOpensTheNode() throws Exception {
		Launch l = probe("Workbench node: N", "dump", "ssoKey=K&nodecode=N");
		assertEquals(77, l.exitCode());
		assertTrue(l.out(), l.out().contains("Workbench openNode N"));
		assertTrue(l.out(), l.out().contains("LABEL Workbench node: N"));
		// The key must not appear in any label of the dump.
		assertFalse(l.out().contains("ssoKey: K"));
	}

	@Test
	public void unreachableServerShowsTheErrorLabel() throws Exception {
		// Calls Launch.probe directly so that the port is a free one with nothing listening on it,
		// not the shared server's.
		Launch l = Launch.probe(tmp.getRoot(), Arrays.asList("-Dnc.jstart.port=" + Launch.freePort()), MAIN,
				"can not connect", "dump");
		assertEquals(77, l.exitCode());
		assertTrue(l.out(), l.out().contains("LABEL Error: can not connect to server"));
	}

	@Test
	public void watchdogEndsTheProgramWhenTheServerIsUnreachable() throws Exception {
		String dead = "-Dnc.jstart.port=" + Launch.freePort();
		Launch hidden = Launch.java(tmp.newFolder(), dead, WARM1, WARM2, MAIN);
		// The hidden run has no Probe, so the program must end by itself; exitCode gives -1 if it
		// still runs after a minute. The expected code is masked with 0xff because a parent
		// process on POSIX systems sees only the low eight bits, so 5555 arrives as 179.
		assertEquals(5555 & 0xff, hidden.exitCode());
		assertTrue(hidden.out().contains("server is not connectable, exit for uclient warm"));
		// Same dead port over https and without warm mode; 4444 arrives as 92 after masking.
		Launch https = Launch.java(tmp.newFolder(), dead, "-Dnc.jstart.protocol=https", MAIN);
		assertEquals(4444 & 0xff, https.exitCode());
	}

	@Test
	public void warmModeStartsHiddenAndObeysSocketCommands() throws Exception {
		Launch l = probe("NCApplet:", "hold", null, WARM1, WARM2);
		assertTrue(l.awaitOut("LABEL NCApplet", 30));
		assertTrue(l.out().contains("start with hidden"));
		// Command 3 asks whether the window is shown; after the hidden start the answer must be
		// false.
		assertFalse(l.command("warm.port", 3, null).readBoolean());
		// Command 2 carries a query string that names the node to open.
		l.command("warm.port", 2, "nodecode=M");
		assertTrue(l.out(), l.awaitOut("Workbench openNode M", 30));
		// Repeats command 3 until it answers true, so opening the node must also bring the window
		// up.
		assertTrue(l.awaitShown("warm.port", 30));
		// Command 0 carries an int that the program must then exit with.
		l.command("warm.port", 0, 42);
		assertEquals(42, l.exitCode());
	}

	@Test
	public void closingTheWindowEndsTheProgram() throws Exception {
		// Without warm mode, the close event must end the JVM with 0 before Probe's 3-second wait
		// ends and its exit with 77 runs.
		assertEquals(0, probe("NCApplet:", "close", null).exitCode());
	}

	@Test
	public void closingInWarmModeLogsOutToTheLoginLoaderAndHides() throws Exception {
		Launch l = probe("NCApplet:", "close", null, WARM1, WARM2, "-Duclient.startVisible=true");
		// 77 means the program kept running after the close, as MyAppletViewer's listener logs out
		// and sends the viewer to the background instead of exiting.
		assertEquals(77, l.exitCode());
		// Only output after Probe's AFTER CLOSE marker shows the state that the close left behind.
		String after = l.out().substring(l.out().indexOf("AFTER CLOSE"));
		assertTrue(l.out(), l.out().contains("Workbench logout"));
		assertTrue(after, after.contains("visible=false"));
		assertTrue(after, after.contains("LABEL NCApplet: nc.sfbase.client.UILoader"));
	}

	@Test
	public void setupPreloadsTheResourceListThroughTheClassLoader() throws Exception {
		// hold keeps Probe from exiting, so the test ends the child itself with destroyForcibly
		// once the cache file appears.
		Launch l = probe("NCApplet:", "hold", null, "-Duclient.setup=true");
		// Expected cache location: NCCACHE/localhost_<port>/CODE/ under user.home, which is the
		// temporary folder root.
		File cached = new File(tmp.getRoot(), "NCCACHE/localhost_" + port + "/CODE/" + Launch.RES);
		// Polls up to 300 times at 100 ms, about 30 seconds.
		for (int i = 0; i < 300 && !cached.exists(); i++) {
			Thread.sleep(100);
		}
		l.process.destroyForcibly();
		assertTrue(cached.exists());
		assertTrue(server.out().contains("GET /CodeSynServlet/nc/vo/jcom/io/fileparse/IntellijFileReaderPool.class"));
	}

	@Test
	public void warmPortFileFollowsProcLabelThenIsAdmin() throws Exception {
		// getWarmFile is reached by reflection with setAccessible and runs in this JVM, so it
		// reads this JVM's system properties.
		Method m = JStarterUClient.class.getDeclaredMethod("getWarmFile");
		m.setAccessible(true);
		try {
			// Expected order: warm.port by default, isAdmin=Y adds the admin_ prefix, and
			// uclient.procLabel wins over isAdmin.
			assertEquals("warm.port", m.invoke(null));
			System.setProperty("isAdmin", "Y");
			assertEquals("admin_warm.port", m.invoke(null));
			System.setProperty("uclient.procLabel", "p.port");
			assertEquals("p.port", m.invoke(null));
		} finally {
			// System properties are process-wide, so they are cleared even when an assertion
			// fails.
			System.clearProperty("isAdmin");
			System.clearProperty("uclient.procLabel");
		}
	}

	@Test
	public void serverCheckFallsBackToTheDispatcherServlet() throws Exception {
		// Port 0 gives an ephemeral port; every path except /ServiceDispatcherServlet answers 404.
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Held in an array so the handler lambda sees the change the test makes later.
		final int[] dispatcherCode = {403};
		s.createContext("/", ex -> {
			// A length of -1 sends the status with no response body.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ServiceDispatcherServlet") ? dispatcherCode[0] : 404, -1);
			ex.close();
		});
		s.start();
		String p = String.valueOf(s.getAddress().getPort());
		try {
			// A 403 from the dispatcher servlet must count as available, even though the root path
			// answers 404.
			assertTrue(JStarterUClient.checkServerAvaliable("http", "localhost", p));
			dispatcherCode[0] = 404;
			// With every path answering 404, the server must be reported as unavailable.
			assertFalse(JStarterUClient.checkServerAvaliable("http", "localhost", p));
			// A null host must give false rather than an exception.
			assertFalse(JStarterUClient.checkServerAvaliable("http", null, p));
		} finally {
			s.stop(0);
		}
	}
}
