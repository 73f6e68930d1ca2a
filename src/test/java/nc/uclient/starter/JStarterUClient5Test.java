/*
 * Runs program B's main class in child JVMs through Probe and checks windows, labels, exit codes
 * and the shared server's log. Unlike program A's tests, every run also names localhost as its
 * server, and a second probe overload lets a test pick the folder and port, for instance a port
 * with nothing listening on it.
 */
package nc.uclient.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uclient.Launch;

/** Program B: each job started as the README starts it, against the server stand-in. */
public class JStarterUClient5Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Launch server;
	static String port;
	static final String MAIN = "nc.uclient.starter.JStarterUClient5";
	static final String WARM1 = "-Duclient=true", WARM2 = "-Duclient.ultraSpeed=true";

	@BeforeClass
	public static void startServer() throws Exception {
		server = Launch.sharedServer();
		port = server.port();
	}

	/**
	 * The caller's properties come first, and the server and port properties are appended to each
	 * run.
	 */
	private Launch probe(File dir, String port, String text, String action, String arg, String... props) throws Exception {
		List<String> p = new ArrayList<String>(Arrays.asList(props));
		p.add("-Dnc.jstart.server=localhost");
		p.add("-Dnc.jstart.port=" + port);
		return Launch.probe(dir, p, MAIN, text, action, arg == null ? new String[0] : new String[] {arg});
	}

	private Launch probe(String text, String action, String arg, String... props) throws Exception {
		return probe(tmp.getRoot(), port, text, action, arg, props);
	}

	@Test
	public void startShowsTheAppletContainerInATitledWindow() throws Exception {
		Launch l = probe("Loader: login screen", "dump", null);
		assertEquals(77, l.exitCode());
		// The title is expected to carry both the server and the port.
		assertTrue(l.out(), l.out().contains("WINDOW Example Client - localhost:" + port + " visible=true"));
		assertTrue(l.out(), l.out().contains("LABEL Loader: login screen null"));
		assertTrue(server.out().contains("POST /service/jstarterservlet"));
		// A run with no Probe and no port property must end by itself with 6665, which arrives as
		// 9 once masked to its low byte.
		assertEquals(6665 & 0xff, Launch.java(tmp.newFolder(), "-Dnc.jstart.server=localhost", MAIN).exitCode());
	}

	@Test
	public void unreachableServerShowsTheErrorAndClosingExits9999() throws Exception {
		String dead = String.valueOf(Launch.freePort());
		// Nothing listens on this port, so the URL is reported as unavailable; closing must then
		// exit with 9999, whose low byte is 15.
		Launch l = probe(tmp.getRoot(), dead, "is not avaliable now", "close", null);
		assertEquals(9999 & 0xff, l.exitCode());
		assertTrue(l.out(), l.out().contains("LABEL Error: http://localhost:" + dead + " is not avaliable now"));
	}

	@Test
	public void ssoKeyLogsInAndOpensTheNode() throws Exception {
		Launch l = probe("node: N", "dump", "ssoKey=K==&nodecode=N");
		assertEquals(77, l.exitCode());
		// The key must keep its trailing ==, so only the first '=' of each pair may split the name
		// from the value.
		assertTrue(l.out(), l.out().contains("getAppletStub with ssoKey: K==,"));
		assertTrue(l.out(), l.out().contains("Loader3: logged in with key"));
		// once through UClient5OpenNode, once through the applet's own callNC
		assertEquals(l.out(), 3, l.out().split("AppletContainer openNode N").length);
	}

	@Test
	public void warmModeStartsHiddenAndObeysSocketCommands() throws Exception {
		// isAdmin=true must make the program write its port to admin_warm.port.
		Launch l = probe("Loader: login screen", "hold", null, WARM1, WARM2, "-DisAdmin=true");
		assertTrue(l.awaitOut("LABEL Loader: login screen", 30));
		assertFalse(l.command("admin_warm.port", 3, null).readBoolean());
		l.command("admin_warm.port", 2, "nodecode=M");
		assertTrue(l.out(), l.awaitOut("AppletContainer openNode M", 30));
		assertTrue(l.awaitShown("admin_warm.port", 30));
		l.command("admin_warm.port", 0, 42);
		assertEquals(42, l.exitCode());
	}

	@Test
	public void closingAsksFirstWhenTheSettingSaysSo() throws Exception {
		// With setting 1, closing shows a confirm prompt instead of exiting, so Probe's own exit
		// with 77 is reached.
		Launch l = probe("Loader: login screen", "close", null, "-Duclient.nc.needCloseprompt=1");
		assertEquals(77, l.exitCode());
		String after = l.out().substring(l.out().indexOf("AFTER CLOSE"));
		assertTrue(after, after.contains("LABEL Are you sure to exit the Application?"));
	}

	@Test
	public void closingInWarmModeLogsOutAroundTheDesktopHooksAndHides() throws Exception {
		// The ssoKey logs in through Loader3, so a close has a session to log out of; startVisible
		// gives a shown window to close.
		Launch l = probe("Loader3", "close", "ssoKey=K", WARM1, WARM2, "-Duclient.startVisible=true");
		assertEquals(77, l.exitCode());
		String out = l.out();
		// indexOf gives -1 for missing text; before >= 0 plus the chain of < checks proves all
		// three lines appear, in this order.
		int before = out.indexOf("Desktop beforeLogout"), logout = out.indexOf("AppletContainer logout"),
				afterLogout = out.indexOf("Desktop afterLogout");
		assertTrue(out, before >= 0 && before < logout && logout < afterLogout);
		assertTrue(out, out.substring(out.indexOf("AFTER CLOSE")).contains("visible=false"));
	}

	@Test
	public void closingOtherwiseEndsTheProgram() throws Exception {
		// Without warm mode or a close prompt, closing must exit with 0.
		assertEquals(0, probe("Loader: login screen", "close", null).exitCode());
	}

	@Test
	public void iufoLoaderGoesThroughTheLocalIufoLoader() throws Exception {
		// The IUFO loader named here is expected to end up showing the IUFO login screen label.
		Launch l = probe("IUFO Loader", "dump", "uiloader=nc.ui.iufo.applet.uclient.Loader");
		assertEquals(77, l.exitCode());
		assertTrue(l.out(), l.out().contains("LABEL IUFO Loader: login screen"));
	}
}
