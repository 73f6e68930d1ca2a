/*
 * Stand-in for the application server's login loader that logs in with a login key (the key
 * itself is never shown) and opens the desktop.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

import nc.ui.sm.cmenu.Desktop;

public class Loader3 {

	public Loader3(JApplet applet, String key) {
		Desktop.setApplet(applet);
		AppletContainer.showText(applet, "Loader3: logged in with key");
	}
}
