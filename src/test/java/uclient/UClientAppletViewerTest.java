/*
 * Tests UClientAppletViewer in this JVM. Two of its steps are reached by reflection with
 * setAccessible and fed hand-built input, and getAppletStub is pointed at a local HTTP server
 * whose reply is a serialized object that is not a stub.
 */
package uclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletStub;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import nc.vo.starter.MyAppletStub;

/** Program A's viewer: the start argument rules and the stub it accepts from the server. */
public class UClientAppletViewerTest {

	@SuppressWarnings("unchecked")
	@Test
	public void argumentIsAQueryOrABareKey() throws Exception {
		UClientAppletViewer viewer = new UClientAppletViewer("http", "localhost", 1);
		Method parse = UClientAppletViewer.class.getDeclaredMethod("parseSSOKey", String.class);
		parse.setAccessible(true);
		// The leading '?' and the spaces are dropped, and "bad" without '=' and "e=" with an empty
		// value are not kept, which leaves two entries; the key keeps its ==.
		Map<String, String> map = (Map<String, String>) parse.invoke(viewer, " ?ssoKey=K==&nodecode=N&bad&e= ");
		assertEquals(2, map.size());
		assertEquals("K==", map.get("ssoKey"));
		assertEquals("N", map.get("nodecode"));
		// A bare argument without '&' pairs is taken as the key and stored under both ssoKey and
		// key.
		map = (Map<String, String>) parse.invoke(viewer, "K2==");
		assertEquals("K2==", map.get("ssoKey"));
		assertEquals("K2==", map.get("key"));
		// A blank argument gives an empty map.
		assertTrue(((Map<String, String>) parse.invoke(viewer, "  ")).isEmpty());
	}

	@Test
	public void keyIsAppliedToTheStubAndSwitchesAGivenLoaderToSingleSignOn() throws Exception {
		UClientAppletViewer viewer = new UClientAppletViewer("http", "localhost", 1);
		Method apply = UClientAppletViewer.class.getDeclaredMethod("applyAppletParameters", Map.class, AppletStub.class);
		apply.setAccessible(true);
		Map<String, String> map = new HashMap<String, String>();
		map.put("key", "K");
		map.put("nodecode", "N");
		MyAppletStub plain = new MyAppletStub();
		// The key is copied to both LOGINKEY and ssoKey, and nodecode to nodeid; a stub without
		// uiloader is left without one.
		apply.invoke(viewer, map, plain);
		assertEquals("K", plain.getParameter("LOGINKEY"));
		assertEquals("K", plain.getParameter("ssoKey"));
		assertEquals("N", plain.getParameter("nodeid"));
		assertNull(plain.getParameter("uiloader"));
		MyAppletStub withLoader = new MyAppletStub();
		withLoader.setParameter("uiloader", "x");
		apply.invoke(viewer, map, withLoader);
		// Any uiloader already set is replaced by the single-sign-on loader.
		assertEquals("nc.login.sso.ui.SSOLoader", withLoader.getParameter("uiloader"));
	}

	@Test
	public void aReplyThatIsNoStubIsNotResolved() throws Throwable {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", ex -> {
			ex.getRequestBody().close();
			// A length of 0 sends a chunked body of any length.
			ex.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody())) {
				// java.io.File is serializable but matches none of the names StubInputStream
				// accepts, so a reader that uses it throws InvalidClassException naming that
				// class.
				out.writeObject(new File("reply"));
			}
		});
		s.start();
		try {
			new UClientAppletViewer("http", "localhost", s.getAddress().getPort()).getAppletStub(new HashMap<String, String>());
			fail();
		} catch (InvalidClassException e) {
			// classname holds the name of the rejected class.
			assertEquals("java.io.File", e.classname);
		} finally {
			s.stop(0);
		}
	}
}
