/*
 * Starts a client window for a server named by system properties, with an optional hidden "warm"
 * start in which a loopback listener waits for commands that bring the window forward. main fills
 * in protocol, server and port defaults and passes them to startNC. startNC decides whether to
 * build the viewer now, starts the listener thread in ultraspeed mode, and schedules a daemon
 * thread that keeps re-checking that the server is reachable. The viewer, the connection fields
 * and viewLock are static state shared by the Swing thread, the checker thread and one thread per
 * accepted connection. waitForViewer blocks command threads until startView has published the
 * viewer.
 */
package nc.starter.test;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.swing.SwingUtilities;

import nc.starter.ui.NCLauncher;
import nc.uclient.starter.AppletViewer;

import uclient.UClientAppletViewer;

public class JStarterUClient {
	/**
	 * Template path; hasWarmableFile replaces $USER_HOME through substitute, once with each
	 * candidate home directory.
	 */
	public final static String U_TRUSTED_JSSE_CERTS_DEF = "$USER_HOME"
			+ File.separator + "security"
			+ File.separator + "trusted.jssecerts";
	/**
	 * True when uclient.startVisible is "true" or when ultraspeed is off, so only ultraspeed mode
	 * can start hidden.
	 */
	static boolean startVisible;
	static  boolean ultraspeed;
	static Thread checkServerThread;
	static long startTime;
	/**
	 * Volatile because startView writes it under viewLock while the checker and command threads
	 * read it without the lock.
	 */
	static volatile UClientAppletViewer viewer;
	/**
	 * Set by a command thread when a command arrives; makes a view built after that point show
	 * itself even if startVisible was false.
	 */
	static volatile boolean activeFromWait;
	static String _protocol;
	static String _server;
	static int _port;
	/**
	 * Guards creation of viewer and the deferred https start; startView notifies it and
	 * waitForViewer waits on it.
	 */
	static Object viewLock;
	/**
	 * Keeps waitForViewer from starting a second https view once the deferred start has run.
	 */
	static boolean httpsviewStarted;
	static {
		// Both properties must be "true", ignoring case.
		ultraspeed= "true".equalsIgnoreCase(System.getProperty("uclient.ultraSpeed"))&&"true".equalsIgnoreCase(System.getProperty("uclient"));
		startVisible ="true".equals(System.getProperty("uclient.startVisible"))||!ultraspeed;
		activeFromWait = false;
		viewLock = new Object();
		httpsviewStarted = false;
	}
	/**
	 * When uclient.procLabel is set, getWarmFile returns that same name, so this also removes the
	 * listener's port file before the JVM exits.
	 */
	private static void exitApp(int code) {
		String procLabel = System.getProperty("uclient.procLabel");
		if( procLabel != null ){
			File f = new File(procLabel);
			f.delete();
		}
		System.exit(code);
	}

	public static void main(final String[] args) {

        startTime = System.currentTimeMillis();
		try {
			System.setProperty("sun.swing.enableImprovedDragGesture", "");

			String protocol = System.getProperty("nc.jstart.protocol");
			String server = System.getProperty("nc.jstart.server");

			String port = System.getProperty("nc.jstart.port");
			if (isNullString(protocol))
				protocol = "http";
			if (isNullString(server))
				server = "localhost";
			if (isNullString(port))
				port = "80";
			String arg = null;
			if (args.length > 0)
				arg = args[0];
			// Only the first command-line argument is passed on; further arguments are ignored.
			startNC(protocol, server, port,arg);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}
	private static boolean isNullString(String str) {
        if (str == null || str.trim().length() == 0)
        	return true;
		return false;
	}

	public static boolean checkServerAvaliable(String protocol, String server,
			String port) {
		if (protocol == null)
			protocol = "http";
		if (server == null)
			return false;
		// A blank port is dropped so the URL gets no trailing ":".
		if (port != null) {
			port = port.trim();
			if (port.length() == 0)
				port = null;
		}
		String defaultURL = protocol + "://" + server
				+ (port == null ? "" : (":" + port));
		String sdURL = defaultURL + "/ServiceDispatcherServlet";
		try {

			URL url = new URL(defaultURL);
			URLConnection conn = url.openConnection();
			InputStream in = conn.getInputStream();
			try {
				// Reading one byte forces the request to be sent and the response status to be
				// checked.
				in.read();
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {

			try {
				HttpURLConnection connection = (HttpURLConnection) (new URL(sdURL)
						.openConnection());
				connection.setRequestMethod("GET");

				int responseCode = connection.getResponseCode();

				if ((responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
						|| (HttpURLConnection.HTTP_OK <= responseCode && responseCode <= 399)
						|| (responseCode == HttpURLConnection.HTTP_FORBIDDEN)) {

					return true;
				}
				return false;
			} catch (IOException e1) {
				return false;
			}
		}
	}
	/**
	 * Notifies on the thread object because that object is the monitor the checker loop waits on,
	 * which ends its wait early.
	 */
	public static void notifyCheckServer(){
		if(checkServerThread!=null){
			synchronized (checkServerThread) {
				checkServerThread.notifyAll();
			}
		}
	}
	/**
	 * Integer.valueOf throws NumberFormatException on a non-numeric port; main catches and prints
	 * it.
	 */
	private static void startNC(final String protocol, final String server,
			String portStr, String arg) {
		_protocol = protocol;
		_server = server;
		_port = Integer.valueOf(portStr);
		// Checker loop. Under https it only probes when the warm markers exist. If the server is
		// unreachable and a window is showing, it marks the viewer as not connectable instead of
		// exiting. Otherwise it exits the app. It then waits 60 * 3 * 1000 = 180000 ms, or less if
		// notified, and an interrupt ends the loop.
		Runnable r = new Runnable() {
			public void run() {
				while (true) {
					boolean tocheck =true;
					if("https".equalsIgnoreCase(protocol)){
						tocheck = hasWarmableFile();
					}
					if(tocheck){
						boolean available = checkServerAvaliable(protocol, server, portStr);
						if (!available) {
							if(viewer!=null&&viewer.isVisible()){
								UClientAppletViewer.isConnectable = false;
							}else{
								System.out.println("server is not connectable, exit for uclient warm");
								exitApp(5555);
							}
						}
					}
					// checkServerThread is assigned before this runnable is started, so it is set
					// by the time this line runs.
					if(checkServerThread!=null){
						synchronized (checkServerThread) {
							try {
								checkServerThread.wait(60 * 3 * 1000);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				}
			};
		};
		int port = _port;
		// The listener needs its own thread because waitForActive accepts connections in an
		// endless loop; it only returns when the listener fails, and then the port file is deleted
		// again.
		if (ultraspeed) {
			Thread waitThread = new Thread() {
				public void run() {
					waitForActive();
					new File(getWarmFile()).delete();
				};
			};

			waitThread.start();
		}
		boolean warmever = hasWarmableFile();
		// The view is built at once for http, when the warm markers exist, or when a visible start
		// is wanted. A hidden https start without markers defers building until waitForViewer
		// handles the first command.
		if ("http".equalsIgnoreCase(protocol) || warmever || startVisible) {
			// An https start without markers must confirm that the server is reachable first, and
			// exits otherwise.
			if("https".equalsIgnoreCase(protocol)&&!warmever){
				boolean available = checkServerAvaliable(_protocol, _server, ""+_port);
				if(!available){
					System.out.println("server is not connectable for https");
					exitApp(4444);
				}
			}
			startView(protocol, server, port, arg,startVisible);
		}
		checkServerThread = new Thread(r);
		// A daemon thread, so the checker alone does not keep the JVM running.
		checkServerThread.setDaemon(true);
		// started after the view runnable queued above, so a visible start is shown before the first check
		SwingUtilities.invokeLater(checkServerThread::start);

	}
	/**
	 * True only when a trusted-certs file exists under either the plain user home or the client
	 * home, and a ".warmable" file exists in the working directory.
	 */
	private static boolean hasWarmableFile() {
		String userHome = getUserHome(false);
		String f1 = substitute(U_TRUSTED_JSSE_CERTS_DEF, userHome,
				"$USER_HOME");
		userHome = getUserHome(true);
		String f2 = substitute(U_TRUSTED_JSSE_CERTS_DEF, userHome,
				"$USER_HOME");
		boolean warmever;
		if (new File(f1).exists() || new File(f2).exists()) {
			 File f = new File(".warmable");
			 if(f.exists())
				 warmever = true;
			 else
				 warmever = false;
		} else
			warmever = false;
		return warmever;
	}

	/**
	 * A productVersion of exactly "6.0" selects MyAppletViewer6; any other value, including null,
	 * selects MyAppletViewer.
	 */
	private static UClientAppletViewer newMyAppletViewer(String p, String s,
			int port) {
		String productVersion = System.getProperty("uclient.productVersion");
		if ("6.0".equals(productVersion)) {

			return new MyAppletViewer6(p, s, port);
		}
		return new MyAppletViewer(p, s, port);
	}
	/**
	 * Relative file name for the listener port: procLabel when it is set; otherwise
	 * "admin_warm.port" when isAdmin is "y" or "true"; otherwise "warm.port".
	 */
	private static String getWarmFile() {
		String portName = null;
		String procLabel = System.getProperty("uclient.procLabel");
		if (procLabel == null) {
			String adminProp = System.getProperty("isAdmin");
			if (!"y".equalsIgnoreCase(adminProp)
					&& !"true".equalsIgnoreCase(adminProp)) {
				portName = "warm.port";
			} else {
				portName = "admin_warm.port";
			}
		} else {
			portName = procLabel;
		}
		return portName;
	}

	private static void startView(final String protocol, final String server,
			final int port, final String arg,final boolean visible) {
		String productVersion = System.getProperty("uclient.productVersion");

		// This is a lexicographic string comparison: "6.0" sorts before "6.5" and qualifies, but
		// "6.x" sorts after it because 'x' is greater than '5', so it is matched explicitly.
		if (productVersion != null)
			if ("6.5".compareTo(productVersion) > 0
					|| productVersion.equals("6.x")) {
				System.setProperty("uclient.progress.image", "logo.gif");
			}
		// Assigning and notifying under the lock wakes any command thread waiting in
		// waitForViewer.
		synchronized (viewLock) {
			viewer = (ultraspeed) ? newMyAppletViewer(protocol, server,
					port) : new UClientAppletViewer(protocol, server, port);
			viewLock.notifyAll();
		}
			// Frame setup runs on the event thread. The window shows when asked to, or when a
			// command has already arrived; otherwise it stays hidden.
			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				initializeView(arg);
				if (visible||activeFromWait) {
					AppletViewer.toForeground();
					viewer.setVisible(true);
					AppletViewer.setDockImage();
					viewer.toFront();

				} else {
					AppletViewer.toBackground();
					System.out.println("start with hidden: "
							+ System.currentTimeMillis());
					viewer.setVisible(false);
				}
			}
		});
	}

	/**
	 * Runs on the event thread. It sets a full-screen preferred size, and pack is applied only
	 * when os.name contains "win".
	 */
	private static void initializeView(String arg) {
		viewer.setState(Frame.NORMAL);
		if (Toolkit.getDefaultToolkit().isFrameStateSupported(
				Frame.MAXIMIZED_BOTH)) {
			viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
		}
		viewer.setPreferredSize(new Dimension((int) Toolkit.getDefaultToolkit()
				.getScreenSize().getWidth(), (int) Toolkit
				.getDefaultToolkit().getScreenSize().getHeight()));
		viewer.initialize(arg);
		setLogoIcon(viewer);
		String str = System.getProperty("os.name");
		if (str != null && str.toLowerCase().contains("win")) {
			viewer.pack();
		}
		System.out.println("Init view spend timme: "
				+ (System.currentTimeMillis() - startTime));

	}

	/**
	 * Under viewLock, an https start with no viewer yet and no earlier deferred start checks the
	 * server (exiting if it is unreachable), builds a visible view and wakes the checker. It then
	 * polls up to 10 times with 1 s waits, so it returns after about 10 s even if viewer is still
	 * null.
	 */
	static void waitForViewer() {
		int count;
		synchronized (viewLock) {
			if(viewer == null&&"https".equalsIgnoreCase(_protocol)&&!httpsviewStarted){
				boolean available = checkServerAvaliable(_protocol, _server, ""+_port);
				if(!available){
					System.out.println("server is not connectable for https(2)");
					exitApp(4444);
				}
				startView(_protocol, _server, _port, null,true);
				httpsviewStarted = true;
				if(checkServerThread!=null){
					synchronized(checkServerThread){
						checkServerThread.notify();
					}
				}
			}
				count = 0;
		}
		while (viewer == null&&count<10) {
			count++;
			synchronized (viewLock) {
				try {
					viewLock.wait(1000);
				} catch (InterruptedException e) {

				}
			}
		}

	}

	/**
	 * Deletes any stale port file, binds a random loopback port, writes the port number into the
	 * file as UTF-8 decimal text, then accepts connections forever with one thread per connection.
	 * An IOException closes the listener and removes the file; any other throwable closes the
	 * listener and is rethrown.
	 */
	private static void waitForActive() {
		ServerSocket ss = null;
		String portName = getWarmFile();
		File f = new File(portName);
		f.delete();
		FileOutputStream fout = null;
		try {
			ss = newServerSocket();
			int p = ss.getLocalPort();
			System.out.println(p);
			try {
				fout = new FileOutputStream(f);
				fout.write(String.valueOf(p).getBytes("utf-8"));
				fout.flush();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(fout);
			}
			System.out.println("After listener spend timme: "
					+ (System.currentTimeMillis() - startTime));
			while (true) {
				final Socket clientSocket = ss.accept();
				final ServerSocket serverSocket = ss;
				// Per-connection thread, so a slow command or a wait for the viewer does not block
				// later accepts.
				final Thread t = new Thread(new Runnable() {
					public void run() {
	                    final Cmd cmd = processClientCommand(serverSocket,
                            clientSocket);
						System.out.println("accept process command: " + cmd);
						// 3: visibility query, already answered
						if (cmd != null && cmd.cmd == 3)
							return;
						if (viewer == null)
							System.out
									.println("wait for viewer ready to process command: "
											+ cmd);
						waitForViewer();
						if (viewer == null)
							System.out
									.println("viewer is not ready to process command: "
											+ cmd);
						if (viewer != null) {
	                        // Set before the UI runnable is queued, so a view that startView
	                        // builds later also comes up visible.
	                        activeFromWait = true;
	                        Runnable r = new Runnable(){
	                            @Override
	                            public void run() {
	                                // The context class loader comes from the system properties
	                                // under key nc.classLoader, if something has placed it there.
	                                ClassLoader loader = (ClassLoader) System
	                                        .getProperties().get("nc.classLoader");
	                                if (loader != null) {
	                                    Thread.currentThread().setContextClassLoader(
	                                            loader);
	                                } else
		                    			System.out.println("ncclassloader is not ready");
	                                // 2: forward request carrying an argument
	                                if (cmd != null && cmd.cmd == 2) {
	                                    if (cmd.arg != null && cmd.arg.trim().length() > 0) {
	                                        viewer.initialize(cmd.arg);
	                                    }
	                                }
	                                AppletViewer.setDockImage();
	                                viewer.setVisible(true);
	                                viewer.invalidate();
	                                viewer.doLayout();
	                                // Turning always-on-top on and back off raises the window
	                                // above others without leaving it pinned there.
	                                viewer.setAlwaysOnTop(true);
	                                // Clearing only the ICONIFIED bit restores the window from
	                                // minimized and keeps any maximized bits; for example
	                                // ICONIFIED|MAXIMIZED_BOTH (1|6 = 7) becomes 6.
	                                viewer.setExtendedState(viewer.getExtendedState()
	                                        & ~Frame.ICONIFIED);
	                                AppletViewer.toForeground();
	                                viewer.toFront();
	                                viewer.setAlwaysOnTop(false);
	                            }
							};
							SwingUtilities.invokeLater(r);
							// Wakes the checker so it re-checks the server right after activation.
							if(checkServerThread!=null){
								synchronized (checkServerThread) {
									checkServerThread.notify();
								}
							}
						}
						close(clientSocket);
					}
				});
				t.start();
			}
		} catch (IOException e) {
			close(ss);
			f.delete();
		} catch (Throwable e) {
			close(ss);
			throw e;
		}
	}
	/**
	 * A parsed command code and its optional string argument; arg is set only for code 2.
	 */
	static class Cmd {
		public int cmd;
		public String arg;

		public Cmd(int cmd) {
			this(cmd, null);
		}

		public Cmd(int cmd, String arg) {
			this.cmd = cmd;
			this.arg = arg;
		}

		public String toString() {
			return "[" + cmd + ", " + arg + "]";
		}
	}

	// Commands: 0 = exit, 2 = forward with argument, 3 = query visibility
	static Cmd processClientCommand(ServerSocket ss, Socket s) {
		// The wire format is a big-endian int code. Exit reads a second int as the exit code,
		// forward reads a modified-UTF-8 string with a 2-byte length prefix, and query writes one
		// boolean back. Other codes yield a Cmd with a null arg. An IOException returns null,
		// which the caller handles like a non-query command, so the window is still brought
		// forward.
		int cmd = -1;
		InputStream si = null;
		try {
			si = s.getInputStream();
			DataInputStream din = new DataInputStream(si);
			cmd = din.readInt();
			String arg = null;
			if (cmd == 0) {
				int exitCode = din.readInt();
				System.out.println("Acccept exit request with exitcode: "
						+ exitCode);
				close(ss);
				close(s);
				exitApp(exitCode);
				return new Cmd(0);
			}else if(cmd==2){
				arg = din.readUTF();
			}else if(cmd==3){
				DataOutputStream os = new DataOutputStream(s.getOutputStream());
				os.writeBoolean(viewer!=null?viewer.isVisible():false);
				os.flush();
			}
			// Closing a socket's input stream also closes the socket.
			si.close();
			return new Cmd(cmd, arg);
		} catch (IOException e) {

			if (si != null) {
				try {
					si.close();
				} catch (IOException e1) {
				}
			}
			return null;
		}
	}

	private static void close(Socket fc) {
		try {
			if (fc != null)
				fc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void close(ServerSocket fc) {
		try {
			if (fc != null)
				fc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks for the icon in order: logo.png, then app.png in the working directory, then the
	 * bundled resource. On macOS it also sets the dock icon through reflection. Any failure in
	 * this block leaves the icon unset and is ignored.
	 */
	private static void setLogoIcon(UClientAppletViewer viewer) {
		URL resource = null;
		Image icon = null;
		try {
			File f = new File("logo.png");
			if (f.exists())
				icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
			if (icon == null) {
				f = new File("app.png");
				if (f.exists())
					icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
			}
			;
			if (icon == null) {
				resource = NCLauncher.class.getClassLoader().getResource(
						"nc/starter/ui/logo.png");
				if (resource != null) {
					icon = Toolkit.getDefaultToolkit().createImage(resource);
				}

			}
			if (icon != null)
				viewer.setIconImage(icon);

			String os = System.getProperty("os.name");

			if (os.startsWith("Mac OS")) {
				Object curApplication = Class
						.forName("com.apple.eawt.Application")
						.getMethod("getApplication").invoke(null);
				Class.forName("com.apple.eawt.Application").getMethod(
						"setDockIconImage", Image.class).invoke(curApplication,
						icon);

			}

		} catch (Exception e) {

		}
		// When nc.jstart.server is set, the title gets a " - host" suffix, or " - host:port" when
		// the port property is also set.
		String sp= System.getProperty("nc.jstart.server");
		if (sp != null) {
			String port = System.getProperty("nc.jstart.port");
			if (port != null) {
				sp += ":" + port;
			}
		}
		String title = "Yonyou NC"+(sp == null ? "" : " - " + sp);
		try {
			// If TitleConfigParser can be loaded and getTitle returns non-null, that value
			// replaces the base title; any failure keeps the default.
			Class<?> c = Class.forName("nc.starter.ui.TitleConfigParser");
			Object o = c.newInstance();
			Method m = c.getMethod("getTitle");
			Object o1 = m.invoke(o);

			if (o1 != null) {

				title = o1 + (sp == null ? "" : " - " + sp);

			}

		} catch (Throwable e) {

		}
		viewer.setTitle(title);

	}

	private static void close(Closeable fc) {
		try {
			if (fc != null)
				fc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	static ServerSocket newServerSocket() {
		ServerSocket ss = null;
		Random rand = new Random();
		int v = -1;
		while (ss == null) {
			try {
				v = rand.nextInt();
				if (v < 0) {
					v = -v;
				}
				v = v % 65535;
				if (v <= 1024)
					v = v + 1024;
				byte[] bs = new byte[4];
				bs[0] = 127;
				bs[3] = 1;
				ss = new ServerSocket(v, 50, InetAddress.getByAddress(bs));
			} catch (Exception e) {

				ss = null;
			}
		}
		return ss;
	}
	/**
	 * With foruclient true and uclient true, it returns uclient.home if set; otherwise it returns
	 * the grandparent of user.dir when that path ends with "uclient", ignoring case. For example,
	 * user.dir "/a/UClient/b/c" gives "/a/UClient". In all other cases it returns user.home.
	 */
	public static String getUserHome(boolean foruclient) {
		if (foruclient) {
			String uclient = System.getProperty("uclient");
			if(Boolean.valueOf(uclient)){
				String s = System.getProperty("uclient.home");
				if(s!=null)
					return s;
				s =	System.getProperty("user.dir");
				File f = new File(s);
				f = f.getParentFile();
				s = (f==null?null:f.getParent());
				if(s!=null){
					String s1 = s.toLowerCase();
					if(s1.endsWith("uclient"))
						return s;
				}
			}

		}
		return System.getProperty("user.home");
	}

	/**
	 * Replaces only the first occurrence of p; v must contain p, since indexOf returning -1 would
	 * make substring throw. For example, substitute("$USER_HOME/x", "/h", "$USER_HOME") gives
	 * "/h/x".
	 */
	public static String substitute(String v, String r, String p) {
		int i = v.indexOf(p);
		StringBuilder sb = new StringBuilder(v.substring(0, i));
		sb.append(r);
		sb.append(v.substring(i + p.length()));

		return sb.toString();
	}

}
