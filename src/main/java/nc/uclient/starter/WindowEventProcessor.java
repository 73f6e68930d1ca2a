package nc.uclient.starter;

import java.awt.event.WindowAdapter;

import nc.bs.framework.codesync.client.NCClassLoader;

/**
 * Window listener of the viewer that can run the desktop's static hooks, such as beforeLogout
 * and afterLogout. A hook that fails is printed and skipped, so closing goes on.
 */
public class WindowEventProcessor extends WindowAdapter {

  public void run(String name) {
    try {
      Class<?> c = NCClassLoader.getNCClassLoader().loadClass("nc.ui.sm.cmenu.Desktop");
      c.getMethod(name).invoke(null);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
