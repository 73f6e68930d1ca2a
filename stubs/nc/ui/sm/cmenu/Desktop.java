/*
 * Stand-in for the application server's desktop of program B: the applet a user is logged in to,
 * and the hooks the launcher runs around a logout.
 */
package nc.ui.sm.cmenu;

import javax.swing.JApplet;

public class Desktop {

	private static JApplet applet;

	public static JApplet getApplet() {
		return applet;
	}

	public static void setApplet(JApplet a) {
		applet = a;
	}

	public static void beforeLogout() {
		System.out.println("Desktop beforeLogout");
	}

	public static void afterLogout() {
		System.out.println("Desktop afterLogout");
	}
}
