/*
 * Stand-in for the application server's login loader that logs a user in with a client key (the
 * key itself is never shown) and opens the desktop.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

import nc.ui.sm.cmenu.Desktop;

public class Loader4 {

	public Loader4(JApplet applet, String usercode, String uclientKey) {
		Desktop.setApplet(applet);
		AppletContainer.showText(applet, "Loader4: logged in as " + usercode);
	}
}
