/*
 * Stand-in for the application server's single-sign-on UI loader of program A: logs in with the
 * key the applet was given (the key itself is never shown).
 */
package nc.login.sso.ui;

public class SSOLoader {

	public void appletInited() {
		System.out.println("SSOLoader: login with key");
	}
}
