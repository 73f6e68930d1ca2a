/*
 * Stand-in for the application server's default login UI loader of program A.
 */
package nc.sfbase.client;

public class UILoader {

	public void appletInited() {
		System.out.println("UILoader: login screen");
	}
}
