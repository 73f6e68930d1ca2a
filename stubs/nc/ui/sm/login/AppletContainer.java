/*
 * Stand-in for the application server's applet container (program B): points the framework at
 * the server its stub names, publishes the code-sync class loader under nc.classLoader and lets
 * the launcher's AppletViewer.loginToSystem choose the login loader. Once logged in it is the
 * desktop applet that opens nodes and logs out.
 */
package nc.ui.sm.login;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JLabel;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.codesync.client.NCClassLoader;
import nc.bs.framework.common.UserExit;
import nc.ui.sm.cmenu.Desktop;
import nc.uclient.starter.AppletViewer;

public class AppletContainer extends JApplet {

	private static final long serialVersionUID = 1L;

	@Override
	public void init() {
		connect(this);
		AppletViewer.loginToSystem(NCClassLoader.getNCClassLoader(), this);
	}

	/** Points the framework at the server the applet's stub names and publishes the class loader. */
	public static void connect(JApplet applet) {
		String base = applet.getParameter("SCHEME") + "://" + applet.getParameter("SERVER_IP") + ":" + applet.getParameter("SERVER_PORT");
		ServiceConfig.setFileBase(ClientInstallDirectory.initNCCodeBase(applet.getParameter("SERVER_IP"), "", applet.getParameter("SERVER_PORT")) + "/CODE");
		ServiceConfig.setBaseHttpURL(base);
		UserExit.getInstance().setServerBaseURL(base);
		System.getProperties().put("nc.classLoader", NCClassLoader.getNCClassLoader());
	}

	public void callNC(String opener, String tab, String nodecode) {
		openNode(nodecode);
	}

	public void openNode(String nodecode) {
		System.out.println("AppletContainer openNode " + nodecode);
		showText(this, "node: " + nodecode);
	}

	public void logout() {
		System.out.println("AppletContainer logout");
		Desktop.setApplet(null);
		Loader.showLoginUI(this, getParameter("LoginUIType"));
	}

	public static void showText(JApplet applet, String text) {
		System.out.println(text);
		applet.getContentPane().removeAll();
		applet.getContentPane().setLayout(new BorderLayout());
		applet.getContentPane().add(new JLabel(text), BorderLayout.CENTER);
		applet.getContentPane().validate();
		applet.repaint();
	}
}
