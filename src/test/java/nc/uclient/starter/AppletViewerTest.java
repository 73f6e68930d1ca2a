/*
 * Calls AppletViewer.loginToSystem on a plain JApplet whose stub holds the given parameters, then
 * reads back the labels it puts into the applet's content pane; these name the loader that ran and
 * what it did.
 */
package nc.uclient.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JApplet;

import org.junit.Test;

import nc.vo.starter.MyAppletStub;
import uclient.Probe;

/** AppletViewer.loginToSystem: which login loader each set of applet parameters starts. */
public class AppletViewerTest {

	/**
	 * params are name and value pairs; an odd count throws ArrayIndexOutOfBoundsException at the
	 * last name.
	 */
	private static String login(ClassLoader loader, String... params) {
		JApplet applet = new JApplet();
		MyAppletStub stub = new MyAppletStub();
		for (int i = 0; i < params.length; i += 2) {
			stub.setParameter(params[i], params[i + 1]);
		}
		applet.setStub(stub);
		AppletViewer.loginToSystem(loader, applet);
		StringBuilder sb = new StringBuilder();
		Probe.labels(applet.getContentPane(), sb);
		return sb.toString().trim();
	}

	private static String login(String... params) {
		return login(AppletViewerTest.class.getClassLoader(), params);
	}

	@Test
	public void uiClassNameThenUiLoaderComeFirst() {
		// Values are expected trimmed: " a.B " is used as a.B, and a blank uiclsname falls through
		// to uiloader.
		assertEquals("LABEL UILoader: a.B", login("uiclsname", " a.B ", "uiloader", "nc.ui.sm.login.Loader2", "LOGINKEY", "K"));
		assertEquals("LABEL Loader2: login screen", login("uiclsname", " ", "uiloader", " nc.ui.sm.login.Loader2 "));
	}

	@Test
	public void cachedCodeLogsInWithTheClientKeyThenTheLoginKeyElseShowsTheLoginScreen() {
		// uclientKey is expected to win over LOGINKEY, and a blank uclientKey to fall back to
		// LOGINKEY.
		assertEquals("LABEL Loader4: logged in as u", login("uclientKey", "C", "usercode", "u", "LOGINKEY", "K"));
		assertEquals("LABEL Loader3: logged in with key", login("isClientCacheCode", "y", "uclientKey", " ", "LOGINKEY", "K"));
		assertEquals("LABEL Loader: login screen T", login("LoginUIType", "T"));
	}

	@Test
	public void uncachedCodeGoesToLoader2() {
		assertEquals("LABEL Loader2: login screen", login("isClientCacheCode", "N", "LOGINKEY", "K"));
	}

	@Test
	public void failuresAreShownInTheApplet() {
		String shown = login("uiloader", "no.such.Loader");
		assertTrue(shown, shown.startsWith("LABEL UILoader: 'no.such.Loader'  Exception: "));
		// A loader with no URLs and a null parent finds none of the login classes, so the error
		// path runs.
		shown = login(new URLClassLoader(new URL[0], null), "LOGINKEY", "K");
		assertTrue(shown, shown.startsWith("LABEL Login to system error, exception: "));
	}
}
