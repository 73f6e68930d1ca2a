/*
 * Stand-in for the vendor client's install directory helper: one client code base under
 * user.home for each application server host and port.
 */
package nc.ui.sm.login;

import java.io.File;

public class ClientInstallDirectory {

	public static String initNCCodeBase(String host, String unused, String port) {
		File dir = new File(System.getProperty("user.home"), "NCCACHE/" + host + "_" + port);
		dir.mkdirs();
		return dir.getPath();
	}
}
