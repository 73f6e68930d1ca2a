/*
 * Stand-in for the application server's holder of the applet container that the reporting
 * client runs in.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

public class NCAppletStub {

	private static final NCAppletStub instance = new NCAppletStub();

	private JApplet appletContainer;

	public static NCAppletStub getInstance() {
		return instance;
	}

	void setAppletContainer(JApplet applet) {
		appletContainer = applet;
	}
}
