package nc.starter.test;

/**
 * The warm-mode viewer for product version 6.0.
 */
public class MyAppletViewer6 extends MyAppletViewer {

    private static final long serialVersionUID = -1712360148934471529L;

    public MyAppletViewer6(String protocol, String server, int port) {
	super(protocol, server, port);
    }
}
