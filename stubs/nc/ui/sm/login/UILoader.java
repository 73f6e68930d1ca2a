/*
 * Stand-in for the application server's loader that starts a named UI class in the applet.
 */
package nc.ui.sm.login;

import javax.swing.JApplet;

public class UILoader {

	public UILoader(JApplet applet, String clsUIName) {
		AppletContainer.showText(applet, "UILoader: " + clsUIName);
	}
}
