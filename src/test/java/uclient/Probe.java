package uclient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Test helper run in a child JVM: starts a program's main, waits until a text shows in one of
 * its windows, prints every window (title, visibility, icons) and label, then acts:
 * "dump" exits with 77, "close" sends each frame a window-closing event, prints again and exits
 * with 77 unless the program ended itself, "hold" leaves the program running.
 * Arguments: main class, text, action, the program's arguments.
 */
public class Probe {

	public static void main(String[] args) throws Exception {
		Class.forName(args[0]).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOfRange(args, 3, args.length));
		for (int i = 0; i < 300 && !windows().contains(args[1]); i++) {
			Thread.sleep(100);
		}
		System.out.println(windows());
		if ("close".equals(args[2])) {
			for (final Frame f : Frame.getFrames()) {
				if (f instanceof JFrame) {
					SwingUtilities.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
				}
			}
			Thread.sleep(3000);
			System.out.println("AFTER CLOSE\n" + windows());
		}
		if (!"hold".equals(args[2])) {
			System.exit(77);
		}
	}

	static String windows() throws Exception {
		final StringBuilder sb = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				String title = w instanceof Frame ? ((Frame) w).getTitle()
						: w instanceof Dialog ? ((Dialog) w).getTitle() : "";
				sb.append("WINDOW ").append(title).append(" visible=").append(w.isVisible())
						.append(" icons=").append(w.getIconImages().size()).append('\n');
				labels(w, sb);
			}
		});
		return sb.toString();
	}

	public static void labels(Container c, StringBuilder sb) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel) {
				sb.append("LABEL ").append(((JLabel) child).getText()).append('\n');
			}
			if (child instanceof Container) {
				labels((Container) child, sb);
			}
		}
	}
}
