package uclient;

/**
 * Opens a node in the workbench of the client that the given class loader runs.
 */
public class UClientOpenNode {

    public static void openNode(ClassLoader loader, String nodecode) throws Exception {
	Class<?> c = Class.forName("nc.desktop.ui.WorkbenchEnvironment", false, loader);
	Object wenv = c.getMethod("getInstance").invoke(null);
	Object workbench = c.getMethod("getWorkbench").invoke(wenv);
	if (workbench == null) {
	    throw new IllegalStateException(new StringBuilder("no workbench to open node ").append(nodecode).toString());
	}
	workbench.getClass().getMethod("openNode", String.class).invoke(workbench, nodecode);
    }
}
