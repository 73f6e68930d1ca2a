/*
 * Launches a desktop window that downloads a serialized applet stub from a server, creates an
 * nc.sfbase.applet.NCApplet with it, and shows the applet once it has started. initialize parses
 * an optional query-style SSO key and shows a progress panel. A SwingWorker then fetches the stub
 * and runs the applet's init off the event thread; its done step swaps in the applet, sets inited
 * under initLock, and mirrors any replaced System.out or System.err to the original streams. Later
 * initialize calls reuse the running applet and defer enterDesktop through RunAfterInit until
 * inited is true, while login, logout and node opening reach the loaded code by reflection through
 * the "nc.classLoader" system property.
 */
package uclient;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import nc.bs.framework.common.UserExit;
import nc.starter.ui.AppletViewerProgressPanel;
import nc.uclient.starter.PostSetup;
import nc.uclient.starter.StubInputStream;

public class UClientAppletViewer extends JFrame{

    private static final long serialVersionUID = 6195829231526672595L;

    /**
     * Cleared by getAppletStub when the stub download fails; nothing in this class sets it back to
     * true.
     */
    public static boolean isConnectable = true;

    private String protocol = "http";

    private String server = null;

    private int port = 80;

    /**
     * Both constructors replace protocol, server and port, but only the four-argument one replaces
     * this servlet path.
     */
    private String file = "/service/ncstarterservlet";

    /**
     * Created reflectively in initialize's background worker; destroy sets it back to null.
     */
    protected JApplet applet = null;

    private AppletViewerProgressPanel progressPanel = null;

    /**
     * Latches true after the first successful isReady check, so later calls skip the probe.
     */
    private boolean ready;

	/**
	 * SSO key the current session was started with; enterDesktop compares a new key against it to
	 * decide whether a full re-login is needed, and logout clears it.
	 */
	protected String lastSSOKey = null;

	private Object logoutObj;

	/**
	 * Looked up once by logout from logoutObj and cached for later calls.
	 */
	private Method logoutMethod;

	private String baseURL;

	/**
	 * Stub that the applet reads its parameters from; login parameters are changed by calling its
	 * setParameter method reflectively.
	 */
	private AppletStub mas;

	private PrintStream originalOut;

	/**
	 * Captured at construction, before the applet can replace System.out and System.err, so done
	 * can tell whether a replacement happened.
	 */
	private PrintStream originalErr;

    /**
     * Unlike the three-argument form, this sets no close operation and adds no window listener, so
     * closing the window does not end the process.
     */
    public UClientAppletViewer(String protocol, String server, int port, String file) throws HeadlessException {
	super();
	this.protocol = protocol;
	this.server = server;
	this.port = port;
	this.file = file;

	this.baseURL = this.protocol + "://" + this.server + ":" + this.port;
	originalOut = System.out;
	originalErr = System.err;
    }

    public UClientAppletViewer(String protocol, String server, int port) throws HeadlessException {
	super();
	this.protocol = protocol;
	this.server = server;
	this.port = port;
	this.baseURL = this.protocol + "://" + this.server + ":" + this.port;
	originalOut = System.out;
	originalErr = System.err;
	// Closing disposes the frame, and the windowClosed listener then ends the JVM.
	this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	this.addWindowListener(new WindowAdapter() {
	    @Override
	    public void windowClosed(WindowEvent e) {
		System.exit(0);
	    }
	});
    }

    /**
     * Lookup order is map[key1], map[key2], system property key1, then system property key2, and
     * the first non-null value wins. For example, map {key=abc} with key1 "ssoKey" yields abc
     * before any property is read. A null key2 skips its two steps.
     */
    private String getValue(Map<String, String> map, String key1, String key2) {
	String tmp = map.get(key1);
	if (tmp == null && key2 != null) {
	    tmp = map.get(key2);
	}
	if (tmp == null) {
	    tmp = System.getProperty(key1);
	}
	if (tmp == null && key2 != null) {
	    tmp = System.getProperty(key2);
	}
	return tmp;
    }

    public String getFile() {
	return file;
    }

    /**
     * Ready means the applet exists and UserExit reports this viewer's server; any exception from
     * that probe counts as not ready.
     */
    public boolean isReady() {
	if (ready) {
	    return true;
	}
	try {
	    ready =
		    this.getApplet() != null
			    && UserExit.getInstance().getServerBaseURL().trim().startsWith(this.baseURL);
	    if (!ready) {
		System.out.println("app is not ready now");
	    }
	    return ready;
	} catch (Throwable e) {
	    System.out.println("app is not ready: " + e);
	    ready = false;
	    return false;
	}
    }

    /**
     * Prefers the workbench's own logout method. If that method cannot be found or it throws,
     * logout falls back to destroying the applet and logging in again, but only when
     * initialization has finished and an applet exists.
     */
    public void logout() {
	if (!isReady()) {
	    return;
	}
	lastSSOKey = null;
	if (logoutObj == null) {
	    logoutObj = getWorkbenchObject();
	}
	if (logoutObj != null && logoutMethod == null) {
	    try {
		logoutMethod = logoutObj.getClass().getMethod("logout");
	    } catch (Throwable e1) {
		e1.printStackTrace();
	    }
	}
	if (logoutMethod == null) {
	    // Before inited is set, done may still be wiring in the applet, so no reset is attempted.
	    synchronized (initLock) {
		if (!inited) {
		    return;
		}
	    }
	    if (this.applet != null) {
		resetToLoginUI();
	    }
	    return;
	}
	try {
	    logoutMethod.invoke(logoutObj);
	} catch (Throwable e2) {
	    e2.printStackTrace();
	    synchronized (initLock) {
		if (!inited) {
		    return;
		}
	    }
	    if (this.applet != null) {
		resetToLoginUI();
	    }
	    return;
	}
    }

    /**
     * Blanking uiloader makes loginToSystem fall back to its default loader class, and blanking
     * the two keys starts it without a single sign-on key.
     */
    private void resetToLoginUI() {
	applet.destroy();
	setParameter(mas, "ssoKey", "");
	setParameter(mas, "key", "");
	setParameter(mas, "uiloader", "");
	ClassLoader loader = waitForReady();
	loginToSystem(loader, applet);
    }

    /**
     * Returns null when the class-loader property is absent or not a ClassLoader, and also after
     * printing the trace when any reflective step throws.
     */
    public static Object getWorkbenchObject() {
	try {
	    Object obj = System.getProperties().get("nc.classLoader");
	    if (obj == null) return null;
	    if (!(obj instanceof ClassLoader)) {
		return null;
	    }
	    ClassLoader loader = (ClassLoader) obj;
	    // Passing false loads the class without running its static initializers; the getInstance
	    // call runs them.
	    Class<?> c = Class.forName("nc.desktop.ui.WorkbenchEnvironment", false, loader);
	    Method m = c.getMethod("getInstance");
	    m.setAccessible(true);
	    Object wenv = m.invoke(null);
	    Method m1 = c.getMethod("getWorkbench");

	    return m1.invoke(wenv);
	} catch (Throwable e3) {
	    e3.printStackTrace();
	}
	return null;
    }

    /**
     * Polls the property up to 10 times with 200 ms pauses, so it blocks for about 2 seconds at
     * most before returning null.
     */
    public ClassLoader waitForReady() {
	for (int i = 0; i < 10; i++) {
	    Object obj = System.getProperties().get("nc.classLoader");
	    if (obj != null) {
		if (obj instanceof ClassLoader) {
		    return (ClassLoader) obj;
		}
	    }
	    try {
		Thread.sleep(200);
	    } catch (InterruptedException e) {

	    }
	}
	return null;
    }

    /**
     * Guards inited: done sets it and notifies waitForInited, RunAfterInit reads it, and
     * initialize clears it.
     */
    private Object initLock = new Object();

    private boolean inited = false;

    /**
     * Retries a task on the Swing event queue until inited is true, or drops it once limit
     * milliseconds have passed since the first attempt. For example, with limit 60000 and a first
     * try at time T, the task is re-queued on each pass and is dropped, printing message, on the
     * first pass after T+60000 that still finds inited false.
     */
    class RunAfterInit {

	Runnable r;

	int limit;

	/**
	 * -1 means no attempt has run yet; the first doit records the start time.
	 */
	long start = -1;

	/**
	 * The same wrapper is queued on every retry, so each retry calls doit on this instance and
	 * keeps its start time.
	 */
	Runnable wrapper;

	String message;

	RunAfterInit(Runnable r, int limit, String message) {
	    this.limit = limit;
	    this.r = r;
	    this.message = message;
	    wrapper = new Runnable() {
		@Override
		public void run() {
		    doit();
		}
	    };
	}

	public void doit() {
	    if (start == -1) {
		start = System.currentTimeMillis();
	    }
	    synchronized (initLock) {
		if (inited) {
		    // The task runs while holding initLock, so it cannot overlap with initialize or done
		    // changing inited.
		    r.run();
		} else {
		    if (System.currentTimeMillis() - start > this.limit) {
			System.out.println("ignore: " + this.message);
			return;
		    } else {
			// Re-queuing instead of sleeping keeps the event thread free, and SwingWorker's done,
			// which sets inited, runs on that thread.
			SwingUtilities.invokeLater(this.wrapper);
		    }
		}
	    }
	}

    }

    /**
     * Synchronized so two calls cannot both start a worker. The first call builds the UI and loads
     * the applet; once both applet and mas exist, later calls only pass the new parameters to
     * enterDesktop.
     */
    public synchronized void initialize(String ssoKey) {
	final Map<String, String> map = new HashMap<String, String>();
	// Without a key the map stays empty, and every getValue call falls back to system properties.
	if (ssoKey != null && ssoKey.length() > 0) {
	    map.putAll(parseSSOKey(ssoKey));
	}
	final String sk = this.getValue(map, "ssoKey", "key");
	final String nodecode = this.getValue(map, "nodeid", "nodecode");
	final String uiloader = this.getValue(map, "uiloader", null);
	// the SSO key is a login secret, so only its presence is logged
	System.out.println("initialize with ssoKey: " + (isEmpty(sk) ? sk : "***") + ", nodeid: " + nodecode
		+ " uiloader: " + uiloader);

	if (applet != null && mas != null) {
	    RunAfterInit ri =
		    new RunAfterInit(new Runnable() {
			public void run() {
			    enterDesktop(map, sk, nodecode);
			}
		    }, 60000, "run app with ssoKey: " + (isEmpty(sk) ? sk : "***") + ", nodeid: " + nodecode);
	    ri.doit();
	    return;
	}
	synchronized (initLock) {
	    // Cleared before the worker starts, so deferred tasks and waitForInited wait for this run
	    // to finish.
	    this.inited = false;
	}
	this.getContentPane().removeAll();
	this.getContentPane().setLayout(new BorderLayout());
	JPanel panel = new JPanel();
	panel.setBackground(Color.white);

	URL url = null;
	try {
	    // The progress image comes from the same server under /logo/images, and getImageFileName
	    // picks it by screen width.
	    url =
		    new URL(this.protocol, this.server, this.port, "/logo/images/" + getImageFileName());
	} catch (MalformedURLException e1) {
	    e1.printStackTrace();
	}
	progressPanel = new AppletViewerProgressPanel(url);
	progressPanel.setOpaque(false);
	progressPanel.setPreferredSize(getScreenSize());
	progressPanel.setBounds(0, 0, progressPanel.getPreferredSize().width, progressPanel.getPreferredSize().height);
	panel.setLayout(new BorderLayout());
	panel.add(progressPanel, BorderLayout.CENTER);
	this.getContentPane().add(panel, BorderLayout.CENTER);

	SwingWorker<Object, Applet> worker = new SwingWorker<Object, Applet>() {

	    @Override
	    protected Object doInBackground() throws Exception {
		// Runs off the event thread; the applet is created and initialized here but is only added
		// to the window and started in done.
		Class<?> objCls = Class.forName("nc.sfbase.applet.NCApplet");

		applet = (JApplet) objCls.newInstance();
		applet.setPreferredSize(new Dimension(0, 0));
		try {
		    // A failed download leaves mas null, which done reports as a connection error; here
		    // the exception is only printed.
		    mas = getAppletStub(map);
		    if (mas != null) {
			applet.setStub(mas);
			applet.init();
			postSetup();
		    }
		} catch (Throwable e) {
		    e.printStackTrace();
		}
		return null;
	    }

	    @Override
	    protected void done() {
		try {
		    try {
			getContentPane().removeAll();
			// A null mas means no stub arrived, so the window shows a red error label instead of
			// the applet.
			if (mas == null) {
			    JLabel label = new JLabel("Error: can not connect to server");
			    label.setBorder(new EmptyBorder(0, 20, 0, 0));
			    label.setForeground(Color.RED);
			    getContentPane().add(label, BorderLayout.CENTER);
			    getContentPane().invalidate();
			    getContentPane().validate();
			    getContentPane().repaint();
			    return;
			}
			getContentPane().add(applet, BorderLayout.CENTER);
			applet.start();
			getContentPane().invalidate();
			getContentPane().validate();
			getContentPane().repaint();

			lastSSOKey = sk;
		    } finally {
			// Runs even after the error return, so deferred tasks and waiters are released whether
			// or not the applet started.
			synchronized (initLock) {
			    inited = true;
			    initLock.notify();
			    System.out.println("AppletViewer init success");
			}
		    }

		    // Makes the loaded class loader the event thread's context loader, both now and again
		    // from a queued task.
		    ClassLoader loader =
			    (ClassLoader) System.getProperties().get("nc.classLoader");
		    if (loader != null) {
			System.out.println("set content classloader to ncclassloader");
			Thread.currentThread().setContextClassLoader(loader);
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				Thread.currentThread().setContextClassLoader(loader);
			    }
			});
		    } else {
			System.out.println("ncclassloader is not ready");
		    }

		    PrintStream out = System.out;
		    PrintStream err = System.err;
		    // If the applet replaced System.out, the replacement is wrapped so output reaches both
		    // it and the original stream. The MyPrintStream check stops a later run from wrapping
		    // an existing wrapper again.
		    if (out != originalOut
			    && !MyPrintStream.class.isAssignableFrom(out.getClass())) {
			DualOutputStream o =
				new DualOutputStream(originalOut, System.out);
			System.setOut(new MyPrintStream(o));
		    }

		    if (err != originalErr
			    && !MyPrintStream.class.isAssignableFrom(err.getClass())) {
			DualOutputStream o =
				new DualOutputStream(originalErr, System.err);
			System.setErr(new MyPrintStream(o));
		    }

		    System.out.println("UClient UILoader: " + mas.getParameter("uiloader"));

		    // A non-empty SSO key means the applet should already be usable, so a missing applet
		    // ends the process with status -2. A node code then opens that node directly.
		    if (sk != null && sk.length() > 0) {
			if (applet == null) {
			    System.out.println("init applet error");
			    System.exit(-2);
			}

			if (nodecode != null && nodecode.length() > 0) {
			    callNC(nodecode);
			}
		    }
		} catch (Throwable e) {
		    e.printStackTrace();
		}

	    }
	};
	worker.execute();
    }

    /**
     * A new non-empty key triggers a full re-login: if the window is visible or a session key
     * exists, it logs out and clears the applet container map, then applies the parameters and
     * logs in again. Otherwise the parameters are only reapplied. For example, with lastSSOKey A,
     * key B gives logout, apply, login and lastSSOKey B, while a repeated A only reapplies the
     * parameters.
     */
    private void enterDesktop(Map<String, String> map, String sk, String nodecode) {
	boolean applyed = false;
	if (!isEmpty(sk) && !sk.equals(this.lastSSOKey)) {
	    if (this.isVisible() || !isEmpty(this.lastSSOKey)) {
		logout();
		Object aks = System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
		if (aks instanceof Map) {
		    ((Map) aks).clear();
		}
	    }

	    applyAppletParameters(map, mas);
	    applyed = true;
	    ClassLoader loader = waitForReady();
	    if (loader != null) {
		loginToSystem(loader, applet);
	    }
	    lastSSOKey = sk;
	}
	if (!applyed) {
	    applyAppletParameters(map, mas);
	}
	System.out.println("UClient UILoader: " + mas.getParameter("uiloader"));
	if (!isEmpty(nodecode)) {
	    callNC(nodecode);
	}
    }

    /**
     * Prefers UClientOpenNode with the loaded class loader. The applet's own callNC method is
     * invoked reflectively only when that loader does not appear within waitForReady's wait or
     * openNode throws.
     */
    public void callNC(String nodecode) {
	System.out.println("open node: " + nodecode);
	try {
	    ClassLoader loader = waitForReady();
	    if (loader != null) {
		UClientOpenNode.openNode(loader, nodecode);
		return;
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	try {
	    Method m = applet.getClass().getMethod("callNC", String.class, String.class, String.class);
	    m.invoke(applet, "nc.uap.lfw.applet.NCNodeOpener", "appletTabItem", nodecode);
	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }

    /**
     * Errors from the applet's destroy are ignored, so the reference is always cleared.
     */
    public void destroy() {
	if (applet != null) {
	    try {
		applet.destroy();
	    } catch (Throwable e) {

	    }
	    applet = null;
	}
    }

    /**
     * Strips an optional leading '?', splits on '&' and then on the first '=', and skips pairs
     * whose value is empty or only '=' characters. For example, "?ssoKey=ab==&nodeid=" yields
     * {ssoKey=ab==}. If no pair survives, as with a bare token "xyz" or "abc=", the whole trimmed
     * string becomes both ssoKey and key.
     */
    private Map<String, String> parseSSOKey(String ssoKey) {
	Map<String, String> map = new HashMap<String, String>();
	if (ssoKey == null || ssoKey.length() == 0) {
	    return map;
	}
	String sso = ssoKey.trim();
	if (sso.length() == 0) {
	    return map;
	}
	if (sso.charAt(0) == '?') {
	    sso = sso.substring(1);
	}
	String[] qs = sso.split("&");
	for (String s : qs) {
	    String[] kv = s.split("=", 2);
	    if (kv.length == 2 && !kv[1].matches("=*")) {
		map.put(kv[0], kv[1]);
	    }
	}
	if (map.size() == 0 && sso.length() > 0) {
	    map.put("ssoKey", sso);
	    map.put("key", sso);
	}
	return map;
    }

    /**
     * Appends every map entry to the servlet path as a query, writes the screen size as width and
     * height in the request body, and reads one serialized AppletStub through StubInputStream. Any
     * failure sets isConnectable to false and is rethrown.
     */
    public AppletStub getAppletStub(Map<String, String> map) throws Throwable {
	String param = this.file;
	String query = "";
	for (Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator(); entries.hasNext();) {
	    Map.Entry<String, String> e = entries.next();
	    query += e.getKey() + "=" + e.getValue() + "&";
	}
	if (query.endsWith("&")) {
	    query = query.substring(0, query.length() - 1);
	}
	if (!query.isEmpty()) {
	    param += "?" + query;
	}

	URL url = null;
	URLConnection con = null;
	PrintWriter pw = null;
	InputStream in = null;
	ObjectInputStream ois = null;
	AppletStub stub = null;
	try {
	    url = new URL(this.protocol, this.server, this.port, param);
	    con = url.openConnection();
	    con.setDoOutput(true);
	    con.setDoInput(true);
	    pw = new PrintWriter(con.getOutputStream());
	    Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
	    pw.print("width=" + size.width + "&height=" + size.height);
	    // The body must be closed before getInputStream so that the request is fully sent.
	    pw.close();
	    pw = null;
	    // in is assigned inline so the finally block can close the raw stream if the
	    // StubInputStream constructor throws.
	    ois = new StubInputStream(in = con.getInputStream());
	    stub = (AppletStub) ois.readObject();

	    this.applyAppletParameters(map, stub);
	} catch (Throwable t) {
	    isConnectable = false;
	    // the query carries the SSO key, so only the path is logged
	    System.out.println("getAppletStub error: " + this.protocol + "://" + this.server + ":" + this.port + this.file);
	    throw t;
	} finally {
	    if (pw != null) {
		pw.close();
	    }
	    if (ois != null) {
			ois.close();
	    } else if (in != null) {
		in.close();
	    }
	}
	return wrapperStub(stub);
    }

    /**
     * Wraps the stub in LauncherAppletStub when that class loads from this class's loader and has
     * a constructor taking an AppletStub; any failure returns the stub unchanged.
     */
    private AppletStub wrapperStub(AppletStub stub) {
	if (stub == null) {
	    return null;
	}
	try {
	    Class<?> c =
		    this.getClass()
			    .getClassLoader()
			    .loadClass("org.granite.launcher.applet.LauncherAppletStub");
	    Constructor<AppletStub> ctor = (Constructor<AppletStub>) c.getConstructor(AppletStub.class);
	    return ctor.newInstance(stub);
	} catch (Throwable e) {
	    return stub;
	}
    }

    /**
     * AppletStub declares no setter, so setParameter is found by name on the runtime class; errors
     * are printed and ignored.
     */
    private void setParameter(AppletStub stub, String key, String v) {
	try {
	    Method spMethod = stub.getClass().getMethod("setParameter", String.class, String.class);
	    spMethod.setAccessible(true);
	    spMethod.invoke(stub, key, v);
	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }

    /**
     * Translates known keys to the stub's parameter names and then copies every map entry as it
     * is. The key from ssoKey, key or the LOGINKEY property is written under LOGINKEY, key and
     * ssoKey.
     */
    private void applyAppletParameters(Map<String, String> map, AppletStub stub) {
	try {
	    Method spMethod = stub.getClass().getMethod("setParameter", String.class, String.class);
	    spMethod.setAccessible(true);
	    String v = this.getValue(map, "ssoKey", "key");
	    if (v == null) {
		v = System.getProperty("LOGINKEY");
	    }
	    if (v != null) {
		spMethod.invoke(stub, "LOGINKEY", v);
		spMethod.invoke(stub, "key", v);
		spMethod.invoke(stub, "ssoKey", v);
		// Switches an existing uiloader to the SSO loader; a uiloader from the map or a property
		// is written later and wins.
		if (stub.getParameter("uiloader") != null) {
		    spMethod.invoke(stub, "uiloader", "nc.login.sso.ui.SSOLoader");
		}
	    }
	    v = this.getValue(map, "CONTEXT_PATH", null);
	    if (v != null) {
		spMethod.invoke(stub, "CONTEXT_PATH", v);
	    }
	    v = this.getValue(map, "isAdmin", null);
	    if (v != null) {
		spMethod.invoke(stub, "isAdmin", v);
	    }
	    v = this.getValue(map, "nc.jstart.protocol", null);
	    if (v != null) {
		spMethod.invoke(stub, "SCHEME", v);
	    }
	    v = this.getValue(map, "nc.jstart.server", null);
	    if (v != null) {
		spMethod.invoke(stub, "SERVER_IP", v);
		spMethod.invoke(stub, "SERVER_HOST_NAME", v);
	    }
	    v = this.getValue(map, "nc.jstart.port", null);
	    if (v != null) {
		spMethod.invoke(stub, "SERVER_PORT", v);
	    }
	    // Written after CONTEXT_PATH, so nc.jstart.context wins when both are given.
	    v = this.getValue(map, "nc.jstart.context", null);
	    if (v != null) {
		spMethod.invoke(stub, "CONTEXT_PATH", v);
	    }
	    // A relative path, resolved against the working directory; listFiles returns null when the
	    // folder is missing, and the two values are then cleared.
	    File f = new File("nc_client_home/NCCAHCE");
	    File[] fs = f.listFiles();
	    if (fs == null || fs.length == 0) {
		spMethod.invoke(stub, "SERVER_WORKINGDIR", "");
		spMethod.invoke(stub, "ClientHome", "");
	    }
	    v = this.getValue(map, "clienttype", null);
	    if (v != null) {
		spMethod.invoke(stub, "clienttype", v);
	    }
	    v = this.getValue(map, "uiloader", null);
	    if (v != null) {
		spMethod.invoke(stub, "uiloader", v);
	    }

	    v = this.getValue(map, "nodeid", "nodecode");
	    if (v != null) {
		System.out.println("set nodeid:" + v);
		spMethod.invoke(stub, "nodeid", v);
	    }

	    // Copying the raw entries last makes them the final values, even for names already set
	    // above.
	    Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
	    while (itr.hasNext()) {
		Map.Entry<String, String> e = itr.next();
		spMethod.invoke(stub, e.getKey(), e.getValue());
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }

    public JApplet getApplet() {
	return applet;
    }

    private Dimension getScreenSize() {
	return Toolkit.getDefaultToolkit().getScreenSize();
    }

    private Dimension dimScr = null;

    /**
     * Caches the first screen size read, so later image choices ignore resolution changes.
     */
    private Dimension getDimScr() {
	if (dimScr == null) {
	    dimScr = getScreenSize();
	}
	return dimScr;
    }

    String fileName1280 = "waiting_background1280.gif";

    String fileName1600 = "waiting_background1600.gif";

    String fileName1920 = "waiting_background1920.gif";

    String notfound = "logo.gif";

    /**
     * The uclient.progress.image property overrides the choice. Otherwise a width up to 1280 picks
     * the 1280 image, up to 1600 the 1600 image, and anything wider the 1920 image; for example, a
     * 1440-pixel screen gets waiting_background1600.gif.
     */
    private String getImageFileName() {
	String fileName = System.getProperty("uclient.progress.image");
	if (fileName == null) {
	    fileName = fileName1280;
	    if (getDimScr().width <= 1280) {
		fileName = fileName1280;
	    } else if (getDimScr().width > 1280 && getDimScr().width <= 1600) {
		fileName = fileName1600;
	    } else {
		fileName = fileName1920;
	    }
	}
	return fileName;
    }

    /**
     * Whitespace-only strings count as empty.
     */
    public static boolean isEmpty(String s) {
	if (s == null || s.trim().length() == 0) {
	    return true;
	}
	return false;
    }

	/**
	 * Waits on initLock in up to 10 slices of 500 ms, about 5 seconds in total. It returns early
	 * when inited is true or the wait is interrupted, and callers cannot tell these cases apart.
	 */
	public void waitForInited() {
		int c = 0;
		while (c < 10) {
			synchronized (initLock) {
				if(inited)return;
				try {
					initLock.wait(500);
				} catch (Exception e) {
					return;
				}
				c++;
			}
		}
	}

	/**
	 * Sets the applet's loader and isInited fields while holding its monitor, then calls notifyAll
	 * so code waiting on the applet can continue. getDeclaredField searches only the runtime class
	 * itself. A loader that does not declare appletInited is accepted silently.
	 */
	public static void initApplet(JApplet applet, Object uiLoader) {
		try {
			synchronized (applet) {
				Field f = applet.getClass().getDeclaredField("loader");
				f.setAccessible(true);
				f.set(applet, uiLoader);
				f = applet.getClass().getDeclaredField("isInited");
				f.setAccessible(true);
				f.set(applet, true);
				applet.notifyAll();
			}
			Class<?> cls = uiLoader.getClass();
			// notice applet inited
			try {
				Method m = cls.getDeclaredMethod("appletInited");
				m.setAccessible(true);
				m.invoke(uiLoader);
			} catch (NoSuchMethodException e) {
				// do nothing;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the applet container map, then creates the applet's uiloader class, or
	 * nc.sfbase.client.UILoader when that is blank, through the given loader and installs it with
	 * initApplet; failures are only printed.
	 */
	public void loginToSystem(ClassLoader loader, JApplet applet) {
		Map aks = (Map) System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
		if (aks != null) {
			aks.clear();
		}
		String uiLoader = applet.getParameter("uiloader");
		if (isEmpty(uiLoader)) {
			uiLoader = "nc.sfbase.client.UILoader";
		}
		try {
			Class<?> c = Class.forName(uiLoader, true, loader);
			Object o = c.newInstance();
			initApplet(applet, o);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

    /**
     * Runs once per "true" setting of uclient.setup because it resets the property before starting
     * a thread that loads PostSetup.res through the shared class loader. An absent loader or any
     * error ends that thread silently.
     */
    private void postSetup() {
	if (!"true".equals(System.getProperty("uclient.setup"))) {
	    return;
	}
	System.setProperty("uclient.setup", "false");
	new Thread() {
	    @Override
	    public void run() {
		try {
		    ClassLoader loader = (ClassLoader) System.getProperties().get("nc.classLoader");
		    if (loader == null) {
			return;
		    }
		    PostSetup.loadResources(loader, PostSetup.res, true);
		} catch (Throwable e) {
		}
	    }
	}.start();
    }

    /**
     * Marker type that lets done recognise a stream it has already installed.
     */
    static class MyPrintStream extends PrintStream {

	public MyPrintStream(OutputStream out) {
	    super(out);
	}

    }

    /**
     * Copies each byte to o1 and then o2. Only the single-byte write is overridden, so inherited
     * bulk writes reach it one byte at a time.
     */
    static class DualOutputStream extends OutputStream {

	OutputStream o1;

	OutputStream o2;

	DualOutputStream(OutputStream o1, OutputStream o2) {
	    this.o1 = o1;
	    this.o2 = o2;
	}

	@Override
	public void write(int b) throws IOException {
	    o1.write(b);
	    o2.write(b);
	}

    }
}
