package nc.starter.test;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import nc.uclient.starter.AppletViewer;
import uclient.UClientAppletViewer;

/**
 * The warm-mode viewer: closing its window hides it and keeps the program running, ready for
 * the next start request.
 */
public class MyAppletViewer extends UClientAppletViewer {

    private static final long serialVersionUID = 4537818232447251402L;

    public MyAppletViewer(String protocol, String server, int port) {
	super(protocol, server, port, "/service/ncstarterservlet");
	this.addWindowListener(new WindowAdapter() {
	    @Override
	    public void windowClosing(WindowEvent e) {
		if (!"true".equalsIgnoreCase(System.getProperty("uclient.keepLast"))) {
		    logout();
		}
		AppletViewer.toBackground();
		JStarterUClient.notifyCheckServer();
	    }
	});
    }
}
