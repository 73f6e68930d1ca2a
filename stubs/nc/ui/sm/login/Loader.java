/*
 * Stand-in for the application server's login screen loader of program B.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

public class Loader {

	public Loader(JApplet applet, String loginUIType) {
		showLoginUI(applet, loginUIType);
	}

	public static void showLoginUI(JApplet applet, String loginUIType) {
		AppletContainer.showText(applet, "Loader: login screen " + loginUIType);
	}
}
