package nc.starter.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JPanel;

/**
 * Shown while the applet loads: paints the server's waiting image, centered. An image that
 * cannot be read leaves the panel blank.
 */
public class AppletViewerProgressPanel extends JPanel {

    private static final long serialVersionUID = -3126745385297313342L;

    private Image image;

    public AppletViewerProgressPanel(URL url) {
	if (url != null) {
	    image = Toolkit.getDefaultToolkit().createImage(url);
	}
    }

    @Override
    protected void paintComponent(Graphics g) {
	super.paintComponent(g);
	if (image != null) {
	    int w = image.getWidth(this);
	    int h = image.getHeight(this);
	    if (w > 0 && h > 0) {
		g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, this);
	    }
	}
    }
}
