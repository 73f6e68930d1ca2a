/*
 * Stand-in for the vendor's serializable applet stub: the start parameters that the application
 * server sends the launcher.
 */
package nc.vo.starter;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MyAppletStub implements AppletStub, Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> params = new HashMap<String, String>();

	public void setParameter(String key, String value) {
		params.put(key, value);
	}

	public String getParameter(String key) {
		return params.get(key);
	}

	public void clear() {
		params.clear();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new URL(getParameter("SCHEME"), getParameter("SERVER_IP"), Integer.parseInt(getParameter("SERVER_PORT")), "/");
		} catch (MalformedURLException | NumberFormatException e) {
			return null;
		}
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
