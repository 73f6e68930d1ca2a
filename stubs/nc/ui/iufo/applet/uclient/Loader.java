/*
 * Stand-in for the application server's reporting client login loader, started through the
 * launcher's IUFOLoader.
 */
package nc.ui.iufo.applet.uclient;

import javax.swing.JApplet;

import nc.ui.sm.login.AppletContainer;

public class Loader {

	public Loader(JApplet applet) {
		AppletContainer.showText(applet, "IUFO Loader: login screen");
	}
}
