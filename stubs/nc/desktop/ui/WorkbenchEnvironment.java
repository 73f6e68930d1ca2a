/*
 * Stand-in for the application server's workbench environment of program A: the workbench of the
 * started client applet, which opens nodes and logs out.
 */
package nc.desktop.ui;

import nc.sfbase.applet.NCApplet;

public class WorkbenchEnvironment {

	private static final WorkbenchEnvironment instance = new WorkbenchEnvironment();

	private Workbench workbench;

	public static WorkbenchEnvironment getInstance() {
		return instance;
	}

	public Workbench getWorkbench() {
		return workbench;
	}

	public void setApplet(NCApplet applet) {
		workbench = new Workbench(applet);
	}

	public static class Workbench {

		private final NCApplet applet;

		Workbench(NCApplet applet) {
			this.applet = applet;
		}

		public void openNode(String nodecode) {
			System.out.println("Workbench openNode " + nodecode);
			applet.showText("Workbench node: " + nodecode);
		}

		public void logout() {
			System.out.println("Workbench logout");
			applet.login("nc.sfbase.client.UILoader");
		}
	}
}
