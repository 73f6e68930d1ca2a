/*
 * Stand-in for the application server's login loader for clients that do not cache code
 * (isClientCacheCode=N).
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

public class Loader2 {

	public Loader2(JApplet applet) {
		AppletContainer.showText(applet, "Loader2: login screen");
	}
}
