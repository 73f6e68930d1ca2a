package nc.uclient.starter;

import nc.bs.framework.codesync.client.NCClassLoader;

/**
 * Opens a node in the desktop the user is logged in to.
 */
public class UClient5OpenNode {

  public static void openNode(NCClassLoader loader, String nodecode) throws Exception {
    Object desktop = loader.loadClass("nc.ui.sm.cmenu.Desktop").getMethod("getApplet").invoke(null);
    if (desktop == null) {
      throw new IllegalStateException("not logged in, node " + nodecode + " is not opened");
    }
    desktop.getClass().getMethod("openNode", String.class).invoke(desktop, nodecode);
  }
}
