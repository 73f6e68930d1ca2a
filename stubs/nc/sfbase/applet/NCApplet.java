/*
 * Stand-in for the application server's client applet (program A): points the framework at the
 * server its stub names, publishes the code-sync class loader under the system property
 * nc.classLoader, then creates the UI loader that its uiloader parameter names and shows it.
 */
package nc.sfbase.applet;

import javax.swing.JApplet;

import nc.bs.framework.codesync.client.NCClassLoader;
import nc.desktop.ui.WorkbenchEnvironment;
import nc.ui.sm.login.AppletContainer;

public class NCApplet extends JApplet {

	private static final long serialVersionUID = 1L;

	private Object loader;

	private boolean isInited;

	@Override
	public void init() {
		AppletContainer.connect(this);
		WorkbenchEnvironment.getInstance().setApplet(this);
		String uiLoader = getParameter("uiloader");
		login(uiLoader == null || uiLoader.isEmpty() ? "nc.sfbase.client.UILoader" : uiLoader);
	}

	public synchronized void login(String uiLoader) {
		try {
			loader = Class.forName(uiLoader, true, NCClassLoader.getNCClassLoader()).newInstance();
			isInited = true;
			loader.getClass().getMethod("appletInited").invoke(loader);
			showText("NCApplet: " + uiLoader);
		} catch (Exception e) {
			e.printStackTrace();
			showText("NCApplet: cannot start " + uiLoader);
		}
	}

	public void callNC(String opener, String tab, String nodecode) {
		System.out.println("NCApplet callNC " + nodecode);
		showText("NCApplet node: " + nodecode);
	}

	public void showText(String text) {
		AppletContainer.showText(this, text);
	}
}
