/*
 * Starts a desktop client that hosts a downloaded applet container in an AppletViewer window. main
 * reads the server and port from system properties and calls startNC. startNC may open the window
 * right away and starts a daemon thread that checks the server and exits when it cannot be
 * reached. In ultraspeed mode, another thread listens on a random loopback port, recorded in a
 * warm file, for commands that exit, report visibility, or re-initialize and raise the window.
 * initialize performs the first setup once; later calls go through enterApp to log in again or
 * open a node, and they wait on the ready flag guarded by readyLock, while viewLock guards
 * creation of the viewer.
 */
package nc.uclient.starter;

import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Random;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import nc.bs.framework.codesync.client.NCClassLoader;
import nc.vo.starter.MyAppletStub;

public class JStarterUClient5 {
  /**
   * Path template of a trusted certificate store; hasWarmableFile replaces the "$USER_HOME"
   * placeholder with each of two candidate home directories.
   */
  public static final String U_TRUSTED_JSSE_CERTS_DEF = "$USER_HOME" + File.separator + "security"
      + File.separator + "trusted.jssecerts";

  private static final String USER_HEIGHT = "USER_HEIGHT";

  private static final String USER_WIDTH = "USER_WIDTH";

  private static final String NODECODE = "nodecode";

  private static final String NODEID = "nodeid";

  private static final String UILOADER = "uiloader";

  private static final String CLIENTTYPE = "clienttype";

  private static final String CLIENT_HOME = "ClientHome";

  private static final String SERVER_WORKINGDIR = "SERVER_WORKINGDIR";

  private static final String IS_CLIENT_CACHE_CODE = "isClientCacheCode";

  private static final String LOGIN_UI_TYPE = "LoginUIType";

  private static final String UICLSNAME = "uiclsname";

  private static final String IS_ADMIN = "isAdmin";

  private static final String LOGINKEY = "LOGINKEY";

  private static final String KEY = "key";

  private static final String SSO_KEY = "ssoKey";

  private static final String CONTEXT_PATH = "CONTEXT_PATH";

  private static final String NC_JSTART_CONTEXT = "nc.jstart.context";

  private static final String SERVER_PORT = "SERVER_PORT";

  private static final String NC_JSTART_PORT = "nc.jstart.port";

  private static final String SERVER_HOST_NAME = "SERVER_HOST_NAME";

  private static final String SERVER_IP = "SERVER_IP";

  private static final String SCHEME = "SCHEME";

  private static final String NC_JSTART_SERVER = "nc.jstart.server";

  private static final String NC_JSTART_PROTOCOL = "nc.jstart.protocol";

  /**
   * Public list of the launch keys (the nc.jstart.* properties) together with the stub parameter
   * names they are mapped to, plus the environment keys the stub setup writes.
   */
  public static final String[] BASIC_PARAM_KEYS = new String[] {SCHEME, NC_JSTART_PROTOCOL,
      NC_JSTART_SERVER, SERVER_IP, SERVER_HOST_NAME, NC_JSTART_PORT, SERVER_PORT,
      NC_JSTART_CONTEXT, CONTEXT_PATH, SERVER_WORKINGDIR, IS_CLIENT_CACHE_CODE, CLIENT_HOME,
      UILOADER, USER_HEIGHT, USER_WIDTH};

  /**
   * Applet container created by the first initialize; applet and mas both being non-null is what
   * marks the client as already initialized.
   */
  private JApplet applet;

  /**
   * Parameter source for the applet; its static type is AppletStub, so setParameter,
   * recoverParameter and applyAppletParameters reach its extra methods by reflection.
   */
  AppletStub mas;

  /**
   * Main window, created under viewLock by startViewer; waitForViewer and the warm-port handler
   * poll it for null.
   */
  private AppletViewer viewer;

  /**
   * Monitor guarding creation of the viewer; startViewer notifies it so that threads waiting in
   * waitForViewer wake up.
   */
  Object viewLock = new Object();

  private String baseURL;

  // 是否开启了超级加速器
  static boolean ultraspeed = "true".equalsIgnoreCase(System.getProperty("uclient.ultraSpeed"))
      && "true".equalsIgnoreCase(System.getProperty("uclient"));

  /**
   * When true in ultraspeed mode, closing the window only hides it and skips the logout, so the
   * session survives until the next activation.
   */
  private boolean keepLast = "true".equalsIgnoreCase(System.getProperty("uclient.keepLast"));

  // 强制显示窗口
  static boolean startVisible = "true".equals(System.getProperty("uclient.startVisible"))
      || !ultraspeed;

  // 服务器是否可以连通
  private boolean isConnectable = true;

  /**
   * Daemon server-check thread; its own object also serves as the monitor that its loop waits on
   * for up to three minutes, and notifyCheckServer and activations notify it to force an earlier
   * check.
   */
  Thread checkServerThread;

  /**
   * Time at which startNC began, used only to log how long opening the warm port took.
   */
  static long now;

  // 是否主动激活的
  volatile boolean activeFromWait = false;

  // 登录SSOKEY
  String lastSSOKey = null;

  // 参数hash，不同每次都初始化
  int lastHash = 0;

  /**
   * Becomes true only at the end of a successful first initialize; RunAfterInit and waitForReady
   * read it while holding readyLock.
   */
  volatile boolean ready;

  Object readyLock = new Object();

  /**
   * Set once waitForViewer has started the https viewer, so that several incoming commands cannot
   * create a second window.
   */
  boolean httpsviewStarted = false;

  /**
   * Opens the node twice. First it goes through UClient5OpenNode with the shared NC class loader,
   * then it reflectively invokes a three-string callNC on the applet, if the applet has one. A
   * failure in either step is printed and does not stop the other step.
   */
  public void callNC(final String nodecode) {
    System.out.println("open node: " + nodecode);
    try {
      UClient5OpenNode.openNode(NCClassLoader.getNCClassLoader(), nodecode);
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    try {
      Method m = applet.getClass().getMethod("callNC", String.class, String.class, String.class);
      m.invoke(applet, "nc.uap.lfw.applet.NCNodeOpener", "appletTabItem", nodecode);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns the nc.jstart.protocol property, or "http" when the property is unset or blank.
   */
  private String getProtocol() {
    String protocol = System.getProperty(NC_JSTART_PROTOCOL);
    if (protocol == null || protocol.trim().length() == 0) {
      protocol = "http";
    }
    return protocol;
  }

  /**
   * Probes the server in two steps and returns true on the first sign of an answer. First it reads
   * one byte from the root URL. If that throws an IOException, it sends a GET to
   * ServiceDispatcherServlet and accepts status 200 to 399, 403 or 500. A null server returns
   * false without any request.
   */
  private static boolean checkServerAvaliable(String protocol, String server, String port) {
    if (protocol == null) {
      protocol = "http";
    }
    if (server == null) {
      return false;
    }
    if (port != null) {
      port = port.trim();
      if (port.length() == 0) {
        port = null;
      }
    }
    String defaultURL =
        protocol + "://" + server + (port == null ? "" : (":" + port));
    String sdURL = defaultURL + "/ServiceDispatcherServlet";
    try {
      URL url = new URL(defaultURL);
      URLConnection conn = url.openConnection();
      InputStream in = conn.getInputStream();
      // Reading a byte forces the connection and the response. Any IOException here, including an
      // HTTP error status raised by HttpURLConnection, falls through to the servlet probe.
      try {
        in.read();
      } finally {
        in.close();
      }
      return true;
    } catch (IOException e1) {
    }
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(sdURL).openConnection();
      connection.setRequestMethod("GET");
      int responseCode = connection.getResponseCode();
      // Every other status, such as 404 or 502, counts as not reachable.
      if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
          || (HttpURLConnection.HTTP_OK <= responseCode && responseCode < HttpURLConnection.HTTP_BAD_REQUEST)
          || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
        return true;
      }
    } catch (IOException e) {
    }
    return false;
  }

  /**
   * Calls a public setParameter(String, String) on the stub's runtime class. Every exception is
   * swallowed, so a stub without that method is left unchanged.
   */
  public void setParameter(AppletStub stub, String key, String v) {
    try {
      Method spMethod =
          stub.getClass().getMethod("setParameter", new Class<?>[] {String.class, String.class});
      spMethod.setAccessible(true);
      spMethod.invoke(stub, key, v);
    } catch (Exception e) {
    }
  }

  /**
   * Reflectively calls a public no-argument clear on the stub; if the stub has no such method, the
   * call silently does nothing.
   */
  public void recoverParameter(AppletStub stub) {
    try {
      Method clearMethod = stub.getClass().getMethod("clear");
      clearMethod.setAccessible(true);
      clearMethod.invoke(stub);
    } catch (Exception e) {
    }
  }

  /**
   * Wakes the server-check loop early; it does nothing before startNC has created the thread.
   */
  public void notifyCheckServer() {
    if (checkServerThread != null) {
      synchronized (checkServerThread) {
        checkServerThread.notifyAll();
      }
    }
  }

  /**
   * The four login-related keys are cleared before the login UI is shown, so the stub no longer
   * carries the previous session's key.
   */
  private void resetToLoginUI() {
    setParameter(this.mas, LOGINKEY, null);
    setParameter(this.mas, SSO_KEY, null);
    setParameter(this.mas, KEY, null);
    setParameter(this.mas, UILOADER, null);
    AppletViewer.showLoginUI(NCClassLoader.getNCClassLoader(), this.applet, null);
  }

  /**
   * Looks up the desktop applet through the NC class loader. If one exists, it clears the login
   * keys and calls the applet's logout; otherwise it shows the login UI. In both cases lastSSOKey
   * and lastHash are reset, so the next enterApp logs in again. Without a loader it returns at
   * once.
   */
  public void logout() {
    NCClassLoader loader = NCClassLoader.getNCClassLoader();
    if (loader == null) {
      return;
    }
    try {
      Class<?> c = loader.loadClass("nc.ui.sm.cmenu.Desktop");
      Method m = c.getMethod("getApplet");
      Object obj = m.invoke(null);
      if (obj != null) {
        setParameter(this.mas, LOGINKEY, null);
        setParameter(this.mas, SSO_KEY, null);
        setParameter(this.mas, KEY, null);
        setParameter(this.mas, UILOADER, null);
        Method logout = obj.getClass().getMethod("logout");
        logout.invoke(obj);
        // for relogin
        this.lastSSOKey = null;
        this.lastHash = 0;
      } else {
        resetToLoginUI();
        // for relogin
        this.lastSSOKey = null;
        this.lastHash = 0;
      }
    } catch (java.lang.Throwable e1) {
      // A throwable whose class name contains "Connect", for example java.net.ConnectException,
      // ends the process with code 555; any other throwable is only printed.
      if (e1.getClass().getName().indexOf("Connect") >= 0) {
        System.exit(555);
      }
      e1.printStackTrace();
    }
    return;
  }

  /**
   * The order of steps matters. It records the start time and baseURL, starts the warm-port thread
   * in ultraspeed mode, and sets the nc.jstarter.start property. It then opens the viewer when the
   * rules below allow it, and starts the checker last.
   */
  private void startNC(final String server, final String port, String ssoKey) {
    now = System.currentTimeMillis();
    this.baseURL = getProtocol() + "://" + server + ":" + port;
    // For https, the checker only probes when the warmable file exists. If the server cannot be
    // reached while the window is visible, it only clears isConnectable, so a later close exits
    // with 9999. If the window is hidden, it retries after 5 s and exits with 5555 when the retry
    // also fails. It then waits up to 3 minutes or until notified, and an interrupt ends the loop.
    Runnable r = new Runnable() {
      public void run() {
        while (true) {
          boolean tocheck = true;
          if ("https".equalsIgnoreCase(getProtocol())) {
            tocheck = hasWarmableFile();
          }
          if (tocheck) {
            boolean available = checkServerAvaliable(getProtocol(), server, port);
            if (!available) {
              if (viewer != null && viewer.isVisible()) {
                // 如果页面已显示，不退出，下次加速时再退出
                isConnectable = false;
              } else {
                try {
                  Thread.sleep(5000);
                } catch (Exception e) {
                }
                available = checkServerAvaliable(getProtocol(), server, port);
                // 发现服务器无法连接时，退出uclient
                if (!available && (viewer == null || !viewer.isVisible())) {
                  System.out.println("server is not connectable, exit for uclient warm");
                  exitApp(5555);
                }
              }
            }
          }
          // checkServerThread is assigned before the thread starts, so inside this loop it is the
          // running thread itself.
          if (checkServerThread != null) {
            synchronized (checkServerThread) {
              try {
                checkServerThread.wait(3 * 60 * 1000);
              } catch (InterruptedException e) {
                return;
              }
            }
          }
        }
      }
    };
    // In ultraspeed mode, a separate thread serves the warm port. The port file is deleted once
    // its accept loop returns, so no one is pointed at a port that no longer listens.
    if (ultraspeed) {
      Thread waitThread = new Thread() {
        public void run() {
          waitForActive();
          // 等待结束后删除端口文件
          new File(getWarmFile()).delete();
        }
      };
      waitThread.start();
    }
    System.setProperty("nc.jstarter.start", "true");
    boolean warmever = hasWarmableFile();
    // The window opens now for http, when the warmable file exists, or when startVisible is set.
    // Otherwise its creation is left to waitForViewer on the first activation.
    if ("http".equalsIgnoreCase(getProtocol()) || warmever || startVisible) {
      // Opening https with no warmable file requires the server to answer now; if it does not, the
      // process exits with 4444.
      if ("https".equalsIgnoreCase(getProtocol()) && !warmever) {
        boolean available = checkServerAvaliable(getProtocol(), server, port);
        // 发现服务器无法连接时，退出uclient
        if (!available) {
          System.out.println("server is not connectable for https");
          exitApp(4444);
        }
      }
      startViewer(ssoKey, startVisible);
    }
    checkServerThread = new Thread(r);
    checkServerThread.setDaemon(true);
    checkServerThread.start();
  }

  /**
   * Returns true only when the trusted certificate store exists under either candidate home and a
   * ".warmable" file exists in the working directory.
   */
  private static boolean hasWarmableFile() {
    String f1 = substitute(U_TRUSTED_JSSE_CERTS_DEF, getUserHome(false), "$USER_HOME");
    String f2 = substitute(U_TRUSTED_JSSE_CERTS_DEF, getUserHome(true), "$USER_HOME");
    if (new File(f1).exists() || new File(f2).exists()) {
      File f = new File(".warmable");
      boolean warmable;
      if (f.exists()) {
        warmable = true;
      } else {
        warmable = false;
      }
      return warmable;
    }
    return false;
  }

  /**
   * Creates the viewer and sets its title and icon while holding viewLock, then queues initialize
   * on the event thread and notifies viewLock waiters. Because the call is invokeLater, a woken
   * waiter sees a viewer that may not be initialized yet.
   */
  private void startViewer(final String ssoKey, final boolean visible) {
    synchronized (viewLock) {
      this.viewer = new AppletViewer();
      String sp = System.getProperty(NC_JSTART_SERVER);
      if (sp != null) {
        String port = System.getProperty(NC_JSTART_PORT);
        if (port != null) {
          sp = sp + ":" + port;
        }
      }
      String title = "Example Client";
      // The title comes from TitleConfigParser when that class loads. Any failure falls back to
      // the default title plus the server, for example "Example Client - host:8080", and a null
      // result keeps the plain default.
      try {
        Class<?> c = Class.forName("nc.starter.ui.TitleConfigParser");
        Object o = c.newInstance();
        Method m = c.getMethod("getTitle");
        Object o1 = m.invoke(o);
        if (o1 != null) {
          title = (String) o1;
        }
        this.viewer.setTitle(title);
      } catch (java.lang.Throwable e) {
        this.viewer.setTitle(title + (sp == null ? "" : (" - " + sp)));
      }
      setLogoIcon();
      Runnable r = new Runnable() {
        public void run() {
          // The window stays hidden only when neither visible nor activeFromWait is set. This lets
          // an activation that arrives before this runnable runs show the window instead of hiding
          // it.
          if (!activeFromWait && !visible) {
            AppletViewer.toBackground();
            initialize(false, ssoKey);
            viewer.setVisible(false);
          } else {
            initialize(true, ssoKey);
            viewer.setLocation(0, 0);
            AppletViewer.toForeground();
            viewer.setVisible(true);
            AppletViewer.setDockImage();
            viewer.toFront();
          }
          PrintStream originalOut = System.out;
          PrintStream originalErr = System.err;
          PrintStream out = System.out;
          PrintStream err = System.err;
          if (out != originalOut && !MyPrintStream.class.isAssignableFrom(out.getClass())) {
            System.setOut(new MyPrintStream(new DualOutputStream(originalOut, System.out)));
          }
          if (err != originalErr && !MyPrintStream.class.isAssignableFrom(err.getClass())) {
            System.setErr(new MyPrintStream(new DualOutputStream(originalErr, System.err)));
          }
        }
      };
      SwingUtilities.invokeLater(r);
      viewLock.notifyAll();
    }
  }

  /**
   * 转化登录参数到Map
   * 
   * @param ssoKey
   * @return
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
    // When nothing parses, the whole trimmed string is taken as a raw key under all three login
    // names; for example, "abc" or "a&b" becomes ssoKey, key and LOGINKEY.
    if (map.size() == 0 && sso.length() > 0) {
      map.put(SSO_KEY, sso);
      map.put(KEY, sso);
      map.put(LOGINKEY, sso);
    }
    return map;
  }

  /**
   * 根据参数初始化appletStub
   * 
   * @param strUrl
   * @param map
   * @return
   * @throws Throwable
   */
  private AppletStub getAppletStub(String strUrl, Map<String, String> map) throws java.lang.Throwable {
    MyAppletStub mas = null;
    InputStream in = null;
    try {
      if (!strUrl.endsWith("/")) {
        strUrl += ("/");
      }
      String servletURL = strUrl + "service/jstarterservlet";
      String query = "";
      for (Iterator<Entry<String, String>> entries = map.entrySet().iterator(); entries.hasNext();) {// 根据参数构造url
        Entry<String, String> e = entries.next();
        query += e.getKey() + "=" + e.getValue() + "&";
      }
      if (query.endsWith("&")) {
        query = query.substring(0, query.length() - 1);
      }
      String sk = getValue(map, SSO_KEY, KEY);
      String nodecode = getValue(map, NODEID, NODECODE);
      System.out.println("getAppletStub with ssoKey: " + sk + ", nodeid: " + nodecode);
      if (query.length() > 0) {
        servletURL += ("?" + query);
      }
      System.out.println("get applet stub: " + servletURL);
      URL url = new URL(servletURL);
      URLConnection con = url.openConnection();
      // Enabling output and closing the stream without writing anything makes HttpURLConnection
      // send a POST with an empty body before the response is read.
      con.setDoOutput(true);
      PrintWriter pw = new PrintWriter(con.getOutputStream());
      pw.close();
      in = con.getInputStream();
      java.io.ObjectInputStream ois = new StubInputStream(in);
      mas = (MyAppletStub) ois.readObject();
      // The screen size is stored as whole-pixel decimal text, for example "1920" and "1080".
      mas.setParameter(USER_WIDTH, (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()
          + "");
      mas.setParameter(USER_HEIGHT, (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight()
          + "");
      applyAppletParameters(map, mas);
    } finally {
      // The response stream is closed even when reading or deserializing fails; the exception
      // still reaches initialize, which then shows the error label.
      if (in != null) {
        in.close();
      }
    }
    return wrapperStub(mas);
  }

  /**
   * When LauncherAppletStub loads from this class's loader, the stub is wrapped through its
   * AppletStub constructor. Any exception returns the original stub instead, and null stays null.
   */
  private AppletStub wrapperStub(AppletStub stub) {
    if (stub == null) {
      return null;
    }
    try {
      Class<?> c = this.getClass().getClassLoader()
          .loadClass("org.granite.launcher.applet.LauncherAppletStub");
      Constructor<AppletStub> ctor = (Constructor<AppletStub>) c
          .getConstructor(new Class<?>[] {AppletStub.class});
      return ctor.newInstance(new Object[] {stub});
    } catch (Exception e) {
      return stub;
    }
  }

  /**
   * 绑定applet stub 参数
   * 
   * @param map 参数
   * @param stub
   */
  private void applyAppletParameters(Map<String, String> map, AppletStub stub) {
    try {
      Method spMethod =
          stub.getClass().getMethod("setParameter", new Class<?>[] {String.class, String.class});
      spMethod.setAccessible(true);
      String v = getValue(map, NC_JSTART_PROTOCOL, null);
      if (v != null) {
        spMethod.invoke(stub, SCHEME, v);
      }
      v = getValue(map, NC_JSTART_SERVER, null);
      if (v != null) {
        spMethod.invoke(stub, SERVER_IP, v);
        spMethod.invoke(stub, SERVER_HOST_NAME, v);
      }
      v = getValue(map, NC_JSTART_PORT, null);
      if (v != null) {
        spMethod.invoke(stub, SERVER_PORT, v);
      }
      v = getValue(map, NC_JSTART_CONTEXT, CONTEXT_PATH);
      if (v != null) {
        spMethod.invoke(stub, CONTEXT_PATH, v);
      }
      v = getValue(map, IS_CLIENT_CACHE_CODE, null);
      if (v != null) {
        spMethod.invoke(stub, IS_CLIENT_CACHE_CODE, v);
      }
      // listFiles returns null when the cache directory is missing or is not a directory. In that
      // case, and when the directory is empty, the working directory and client home are set to
      // empty strings.
      File f = new File("nc_client_home/NCCAHCE");
      File[] fs = f.listFiles();
      if (fs == null || fs.length == 0) {
        spMethod.invoke(stub, SERVER_WORKINGDIR, "");
        spMethod.invoke(stub, CLIENT_HOME, "");
      }
      // The login key from ssoKey or key, or else the LOGINKEY property, is written under all
      // three login names, so each of them reads the same value.
      v = getValue(map, SSO_KEY, KEY);
      if (v == null) {
        v = System.getProperty(LOGINKEY);
      }
      if (v != null) {
        spMethod.invoke(stub, LOGINKEY, v);
        spMethod.invoke(stub, KEY, v);
        spMethod.invoke(stub, SSO_KEY, v);
      }
      v = getValue(map, IS_ADMIN, null);
      if (v != null) {
        spMethod.invoke(stub, IS_ADMIN, v);
      }
      v = getValue(map, UICLSNAME, null);
      if (v != null) {
        spMethod.invoke(stub, UICLSNAME, v);
      }
      v = getValue(map, LOGIN_UI_TYPE, null);
      if (v != null) {
        spMethod.invoke(stub, LOGIN_UI_TYPE, v);
      }
      v = getValue(map, CLIENTTYPE, null);
      if (v != null) {
        spMethod.invoke(stub, CLIENTTYPE, v);
      }
      v = getValue(map, UILOADER, null);
      if (v != null) {
        spMethod.invoke(stub, UILOADER, v);
      }
      v = getValue(map, NODEID, NODECODE);
      if (v != null) {
        System.out.println("set nodeid:" + v);
        spMethod.invoke(stub, NODEID, v);
      }

      // Every raw map entry is copied last under its own key. A map entry such as
      // {SERVER_PORT=9090} therefore overrides the mapped value, and keys such as uclientKey also
      // reach the stub.
      for (Iterator<Entry<String, String>> itr = map.entrySet().iterator(); itr.hasNext();) {
        Entry<String, String> e = itr.next();

        spMethod.invoke(stub, e.getKey(), e.getValue());
      }
      // 替换为本地的IUFO加载器
      if ("nc.ui.iufo.applet.uclient.Loader".equals(stub.getParameter(UILOADER))) {
        spMethod.invoke(stub, UILOADER, IUFOLoader.class.getName());
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Requires the nc.jstart.server and nc.jstart.port properties; the first program argument, if
   * any, is the login string. A missing property exits with 6665, and an exception thrown by
   * startNC exits with 6664.
   */
  public static void main(String[] args) {
    System.setProperty("sun.swing.enableImprovedDragGesture", "");
    try {
      JStarterUClient5 starter = new JStarterUClient5();
      /**
       * 传递的参数
       */
      String server = System.getProperty(NC_JSTART_SERVER);
      String port = System.getProperty(NC_JSTART_PORT);
      String arg = null;
      if (args.length > 0) {
        arg = args[0];
      }
      if (server != null && port != null) {
        try {
          starter.startNC(server, port, arg);
        } catch (Exception e) {
          e.printStackTrace();
          exitApp(6664);
        }
      } else {
        exitApp(6665);
      }
    } catch (java.lang.Throwable exception) {
      exception.printStackTrace(System.out);
    }
  }

  /**
   * Deletes the file named by uclient.procLabel before exiting; getWarmFile uses that same name as
   * the port file when it is set.
   */
  private static void exitApp(int code) {
    String procLabel = System.getProperty("uclient.procLabel");
    if (procLabel != null) {
      File f = new File(procLabel);
      f.delete();
    }
    System.exit(code);
  }

  /**
   * Looks up the value in this order: map[key1], map[key2], property key1, property key2. For
   * example, getValue({key=x}, "ssoKey", "key") returns x even when an ssoKey property exists. A
   * null key2 skips both of its lookups.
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

  /**
   * Null and whitespace-only strings both count as empty.
   */
  public static boolean isEmpty(String s) {
    if (s == null || s.trim().length() == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Waits once, for at most 500 ms, then returns whether or not ready became true, so callers must
   * check ready again.
   */
  void waitForReady() {
    synchronized (readyLock) {
      if (this.ready) {
        return;
      } else {
        try {
          this.readyLock.wait(500);
        } catch (InterruptedException e) {
        }
        return;
      }
    }
  }

  /**
   * 初始化applet及窗口，已初始化时根据参数重新登录或打开节点
   * 
   * @param visible
   * @param args
   */
  public void initialize(final boolean visible, String args) {
    // The hash of the raw argument string, 0 for null, lets enterApp detect changed parameters by
    // comparing it with lastHash.
    int hash = args == null ? 0 : args.hashCode();
    final Map<String, String> map = parseSSOKey(args);
    final String sk = getValue(map, SSO_KEY, KEY);
    final String nodecode = getValue(map, NODEID, NODECODE);
    String uiloader = getValue(map, UILOADER, null);
    System.out.println(
        "initialize with ssoKey: " + sk + ", nodeid: " + nodecode + " uiloader: " + uiloader);
    // On an already initialized client, the work is handed to RunAfterInit, which runs enterApp
    // once ready is true and gives up after 30000 ms.
    if (this.applet != null && this.mas != null) {// 已初始化过
      RunAfterInit ri = new RunAfterInit(new Runnable() {
        public void run() {
          enterApp(map, sk, nodecode, hash);
        }
      }, 30000, "run app with ssoKey: " + sk + ", nodeid: " + nodecode);
      ri.doit();
      return;
    } else {// 第一次的初始化
      // ready is cleared first so that concurrent RunAfterInit calls keep waiting until this setup
      // finishes.
      synchronized (this.readyLock) {
        this.ready = false;
      }
      this.viewer.getContentPane().removeAll();
      try {
        // If the container cannot be created, the process exits with 2, because nothing after this
        // step can run without it.
        Class<?> c = Class.forName("nc.ui.sm.login.AppletContainer"); // applet容器
        applet = (JApplet) c.newInstance();
        this.viewer.addAppletContainer(applet); // 加入到界面中
      } catch (Exception e) {
        e.printStackTrace();
        exitApp(2);
      }
      this.mas = null;
      try {
        // On failure, mas stays null, so the next initialize repeats this first-time branch.
        // Meanwhile the window shows an error label, and closing it exits with 9999.
        mas = getAppletStub(baseURL, map);// 将登陆参数封装成为AppletStub，获得运行环境
      } catch (java.lang.Throwable e) {
        System.out.println("URL:" + baseURL);
        e.printStackTrace(System.out);
        this.isConnectable = false;
        this.viewer.getContentPane().removeAll();
        JLabel label = new JLabel("Error: " + baseURL + " is not avaliable now");
        label.setForeground(Color.RED);
        label.setBorder(new EmptyBorder(0, 20, 0, 0));
        this.viewer.getContentPane().add(label, BorderLayout.CENTER);
        this.viewer.invalidate();
        this.viewer.repaint();
        viewer.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            System.out.println("cant not connet server ,exti with 9999");
            exitApp(9999);
          }
        });
        return;
      }
      this.applet.setStub(mas);// 将环境参数设置到容器(applet).stub中
      // The applet is first sized to the maximum window bounds for init and start, then resized to
      // the viewer's content area. For example, a 1024x768 viewer with insets of top 30 and 8 on
      // the other sides gives 1008x730.
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      Rectangle rect = ge.getMaximumWindowBounds();
      this.applet.setBounds(0, 0, rect.width, rect.height);
      this.applet.setSize(rect.width, rect.height);
      Dimension correctSize = this.viewer.getSize();
      this.applet.setPreferredSize(correctSize);
      this.applet.init();
      this.applet.start();
      Insets vi = this.viewer.getInsets();
      this.applet.setBounds(new Rectangle(0, 0, correctSize.width - (vi.left + vi.right),
          correctSize.height - (vi.top + vi.bottom)));
      this.applet.setPreferredSize(this.applet.getSize());
      this.viewer.setBounds(new Rectangle(0, 0, correctSize.width, correctSize.height));
      this.viewer.setLocation(0, 0);
      this.viewer.pack();
      this.viewer.setExtendedState(Frame.MAXIMIZED_BOTH);
      this.viewer.setLocation(0, 0);
      // Every window listener already registered is removed, so only the close handler added below
      // decides what a close does.
      WindowListener[] wls = this.viewer.getWindowListeners();
      for (int i = 0; i < wls.length; i++) {
        this.viewer.removeWindowListener(wls[i]);
      }
      AppletViewer.setWindowCleaningExcept(NCClassLoader.getNCClassLoader(), AppletViewer.class);
      this.viewer.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      this.viewer.addWindowListener(new WindowEventProcessor() {

        @Override
        public void windowClosing(WindowEvent e) {

          Properties props = new Properties();
          File f = new File("../../setting.cfg");
          FileInputStream fin = null;
          try {
            fin = new FileInputStream(f);
            props.load(fin);
          } catch (Exception e1) {
            props = System.getProperties();
          } finally {
            if (fin != null) {
              try {
                fin.close();
              } catch (IOException e1) {
              }
            }
          }
          if ("1".equals(props.getProperty("uclient.nc.needCloseprompt"))) {
            if (JOptionPane.showConfirmDialog(viewer,
                "请确定是否退出应用?\nAre you sure to exit the Application?",
                UIManager.getString("OptionPane.titleText"),
                JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) {
              return;
            }
          }
          // In ultraspeed mode with a reachable server, the process stays alive but hidden for a
          // later activation. Unless keepLast is set, it also hides the shared performance frame
          // and logs out, and an Error there exits with 4444. Otherwise the window is disposed and
          // the process exits with 0, or with 9999 when the server could not be reached.
          if (ultraspeed && isConnectable) {
            // 如果不是保留上次状态，注销并隐藏相关窗口
            if (!keepLast) {
              NCClassLoader loader = NCClassLoader.getNCClassLoader();
              if (loader != null) {
                try {
                  Class<?> perfView = loader.loadClass("nc.servlet.call.NCPreformanceFrame");
                  Method gpfM = perfView.getMethod("getShareNCPreformanceFrame");
                  Object obj = gpfM.invoke(null);
                  if (obj instanceof java.awt.Component) {
                    AppletViewer.toBackground();
                    ((Component) obj).setVisible(false);
                  }
                } catch (Exception e1) {
                  e1.printStackTrace();
                } catch (Error error) {
                  error.printStackTrace();
                  System.exit(4444);
                }
                run("beforeLogout");
                logout();
                run("afterLogout");
              }
            }
            AppletViewer.toBackground();
            viewer.setVisible(false);
            // Wakes the checker right after hiding, so an unreachable server now ends the hidden
            // process.
            notifyCheckServer();
          } else {
            // 如果是的退出直接关闭
            viewer.dispose();
            if (!isConnectable) {
              System.out.println("cant not connet server ,exti with 9999");
              exitApp(9999); // 如果连接不上服务器
            } else {
              exitApp(0);
            }
          }

        }

      });
      // ready is set only after the close handler is installed; notifyAll releases threads in
      // waitForReady, and RunAfterInit sees the flag on its next check.
      synchronized (this.readyLock) {
        this.ready = true;
        this.readyLock.notifyAll();
      }
      postSetup();
      System.out.println("UClient UILoader: " + this.mas.getParameter(UILOADER));
      // A non-blank uclientKey in the map overrides the login key. With a key present, a node code
      // opens that node. lastSSOKey records the key, so a later enterApp with the same key skips a
      // new login.
      String key = sk;
      String uclientKey = map.get("uclientKey");
      if (!isEmpty(uclientKey)) {
        key = uclientKey;
      }
      if (key != null && key.length() > 0) {
        if (this.applet == null) {
          System.out.println("initialize applet error");
          System.exit(-2);
        }
        if (nodecode != null && nodecode.length() > 0) {
          this.callNC(nodecode);
          this.lastSSOKey = key;
          return;
        }
        this.lastSSOKey = key;
        return;
      }
    }
  }

  /**
   * Runs once per process: the uclient.setup property is set to false before the loader thread
   * starts, so later calls start nothing. Errors in the loading thread are ignored.
   */
  private void postSetup() {
    if ("true".equals(System.getProperty("uclient.setup"))) {
      System.setProperty("uclient.setup", "false");
      new Thread() {
        public void run() {
          try {
            ClassLoader loader = (ClassLoader) System.getProperties().get("nc.classLoader");
            if (loader != null) {
              PostSetup.loadResources(loader, PostSetup.res, true);
            }
          } catch (java.lang.Throwable e) {
          }
        };
      }.start();
    }
  }

  /**
   * Given lastSSOKey "A", a call with key "B" logs out if the window is visible or a previous key
   * exists, clears the container map stored in system properties, applies the parameters, logs in,
   * and records "B" and the hash. A call with key "A" only applies the parameters and then opens
   * the node, or logs in again when the hash differs from lastHash.
   */
  private void enterApp(Map<String, String> map, String sk, String nodecode, int hash) {
    boolean applyed = false;
    String uclientKey = map.get("uclientKey");
    String key = sk;
    if (uclientKey != null && uclientKey.trim().length() > 0) {
      key = uclientKey;
    }
    if (!isEmpty(key)) {
      if (!key.equals(this.lastSSOKey)) {
        if (this.viewer.isVisible() || !isEmpty(this.lastSSOKey)) {
          logout();
          Object aks =
              System.getProperties().get("_$$UFIDA_NC_APPLETCONTAINER_KEY$$_");
          if (aks instanceof Map) {
            ((Map<?, ?>) aks).clear();
          }
        }
        applyAppletParameters(map, this.mas);
        applyed = true;
        AppletViewer.loginToSystem(NCClassLoader.getNCClassLoader(), applet);
        this.lastSSOKey = key;
        this.lastHash = hash;
      }
    }
    if (!applyed) {
      applyAppletParameters(map, this.mas);
    }
    // A node code takes precedence: it opens the node without a new login, even when the hash
    // changed, and leaves lastHash as it was.
    if (!isEmpty(nodecode)) {
      callNC(nodecode);
    } else if (this.lastHash != hash) {
      AppletViewer.loginToSystem(NCClassLoader.getNCClassLoader(), applet);
      this.lastHash = hash;
    }
  }

  /**
   * Returns the port file name, relative to the working directory. This is uclient.procLabel when
   * set; otherwise it is admin_warm.port when isAdmin is "y" or "true" (ignoring case), or
   * warm.port in all other cases.
   */
  private static String getWarmFile() {
    String portName = null;
    String procLabel = System.getProperty("uclient.procLabel");
    if (procLabel == null) {
      String adminProp = System.getProperty(IS_ADMIN);
      if ("y".equalsIgnoreCase(adminProp) || "true".equalsIgnoreCase(adminProp)) {
        portName = "admin_warm.port";
      } else {
        portName = "warm.port";
      }
    } else {
      portName = procLabel;
    }
    return portName;
  }

  /**
   * For https with no viewer yet, it checks the server (exiting with 4444 if it does not answer),
   * starts a visible viewer and wakes the checker, all under viewLock. It then waits on viewLock
   * up to ten times for one second each, so it may return after about 10 s with the viewer still
   * null.
   */
  private void waitForViewer() {
    int count;
    synchronized (viewLock) { // 如是是https连接的方式，由于证书之类的，需要弹出窗口
      if (viewer == null && "https".equalsIgnoreCase(getProtocol()) && !httpsviewStarted) {
        // 先判断网管是否可以连上
        boolean available = checkServerAvaliable(getProtocol(),
            System.getProperty(NC_JSTART_SERVER), System.getProperty(NC_JSTART_PORT));
        if (!available) {
          this.isConnectable = false;
          System.out.println("server is not connectable, exit for https(2)");
          exitApp(4444);
        }
        startViewer(null, true);
        httpsviewStarted = true;
        if (checkServerThread != null) {
          synchronized (checkServerThread) {
            checkServerThread.notify();
          }
        }
      }
      count = 0;
    }
    while (viewer == null && count < 10) {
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
   * 激活后台服务
   */
  private void waitForActive() {
    ServerSocket ss = null;
    String portName = getWarmFile();
    File f = new File(portName);
    FileOutputStream fout = null;
    try {
      ss = newServerSocket();
      int p = ss.getLocalPort();
      System.out.println("warm port: " + p);
      System.out.println("warm port spend tme: " + (System.currentTimeMillis() - now));
      try {
        fout = new FileOutputStream(f);
        fout.write(String.valueOf(p).getBytes("utf-8"));
        fout.flush();
      } catch (java.lang.Exception e2) {
        e2.printStackTrace();
      } finally {
        close(fout);
      }
      while (true) {
        final Socket clientSocket = ss.accept();
        final ServerSocket serverSocket = ss;
        Thread t = new Thread(new Runnable() {

              public void run() {
                // Command 3 is a status query already answered in processClientCommand and does
                // not raise the window. A null result from a failed read, and any other code,
                // still brings the window forward.
                final Cmd cmd = processClientCommand(serverSocket, clientSocket);
                System.out.println("accept process command: " + cmd);
                if (cmd != null && cmd.cmd == 3) {
                  return;
                }
                if (viewer == null) {
                  System.out.println("wait for viewer ready to process command: " + cmd);
                }
                waitForViewer();
                if (viewer == null) {
                  System.out.println("viewer is not read to process command: " + cmd);
                }
                if (viewer != null) {
                  // activeFromWait is set before queueing, so a startViewer runnable that has not
                  // run yet shows the window instead of hiding it.
                  activeFromWait = true;
                  Runnable r = new Runnable() {
                    public void run() {
                      // Only command 2 with a non-empty argument initializes again; for example,
                      // an argument of "?nodeid=101" reaches enterApp and opens that node.
                      if (cmd != null && cmd.cmd == 2) {
                        if (cmd.arg != null && cmd.arg.length() > 0) {
                          initialize(true, cmd.arg);
                        }
                      }
                      AppletViewer.toForeground();
                      viewer.setState(Frame.NORMAL);
                      viewer.setLocation(0, 0);
                      viewer.setVisible(true);
                      AppletViewer.setDockImage();
                      viewer.invalidate();
                      viewer.toFront();
                      viewer.setAlwaysOnTop(false);
                    }
                  };
                  SwingUtilities.invokeLater(r);
                  if (checkServerThread != null) {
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
    } catch (IOException e2) {// 可能被释放了
      close(ss);
      f.delete();
      return;
    } catch (Throwable e2) {
      close(ss);
      throw e2;
    }
  }

  /**
   * Reads a big-endian int command code, then its payload. Code 0 reads an int exit code, closes
   * both sockets and exits with that code. Code 2 reads one string in DataInput's modified UTF-8
   * form. Code 3 writes back a single boolean telling whether the viewer is visible. Any other
   * code reads nothing, and an IOException returns null.
   */
  private Cmd processClientCommand(ServerSocket ss, Socket s) {
    InputStream si = null;
    int cmd = -1;
    try {
      si = s.getInputStream();
      DataInputStream din = new DataInputStream(si);
      cmd = din.readInt();
      String arg = null;
      if (cmd == 0) {
        int exitCode = din.readInt();
        System.out.println("Acccept exit request with exitcode: " + exitCode);
        close(ss);
        close(s);
        exitApp(exitCode);
      } else if (cmd == 2) {
        arg = din.readUTF();
      } else if (cmd == 3) {
        DataOutputStream os = new DataOutputStream(s.getOutputStream());
        os.writeBoolean(viewer != null ? viewer.isVisible() : false);
        os.flush();
      }
      // Closing a socket's input stream also closes the socket, so the status reply for code 3 has
      // to be flushed before this line.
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

  /**
   * Prefers logo.png and then app.png from the working directory; when neither exists, the window
   * keeps its default icon.
   */
  private void setLogoIcon() {
    Image icon = null;
    try {
      File f = new File("logo.png");
      if (f.exists()) {
        icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
      }
      if (icon == null) {
        f = new File("app.png");
        if (f.exists()) {
          icon = Toolkit.getDefaultToolkit().getImage(f.getPath());
        }
      }
      if (icon != null) {
        this.viewer.setIconImage(icon);
      }
    } catch (Exception e) {
    }
    // 两种情况都设置，避免logo文件存在，但图标无效
    if (icon != null) {
      this.viewer.setIconImage(icon);
    }
  }

  /**
   * The close helpers ignore null and print, rather than rethrow, any IOException, so cleanup
   * never interrupts the caller.
   */
  private static void close(Socket fc) {
    try {
      if (fc != null) {
        fc.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void close(ServerSocket fc) {
    try {
      if (fc != null) {
        fc.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void close(Closeable fc) {
    try {
      if (fc != null) {
        fc.close();
      }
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
        if (v <= 1024) {
          v = v + 1024;
        }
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
   * For uclient runs, it returns uclient.home if set. Otherwise it returns the grandparent of
   * user.dir when that path ends with "uclient", ignoring case; for example, "/opt/UClient/apps/x"
   * gives "/opt/UClient". Every other case returns user.home.
   */
  public static String getUserHome(boolean foruclient) {
    if (foruclient) {
      String uclient = System.getProperty("uclient");
      if (Boolean.valueOf(uclient)) {
        String s = System.getProperty("uclient.home");
        if (s != null) {
          return s;
        }
        s = System.getProperty("user.dir");
        File f = new File(s);
        f = f.getParentFile();
        s = f == null ? null : f.getParent();
        if (s != null) {
          String s1 = s.toLowerCase();
          if (s1.endsWith("uclient")) {
            return s;
          }
        }
      }
    }
    return System.getProperty("user.home");
  }

  /**
   * Replaces the first occurrence of p in v with r. For example, ("$USER_HOME/security/x",
   * "/home/u", "$USER_HOME") gives "/home/u/security/x". p must occur in v.
   */
  public static String substitute(String v, String r, String p) {
    int i = v.indexOf(p);
    return v.substring(0, i) + r + v.substring(i + p.length());
  }

  /**
   * Holds a decoded warm-port command: the numeric code, plus a string argument that
   * processClientCommand fills only for code 2.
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

    @Override
    public String toString() {
      return "[" + cmd + ", " + this.arg + "]";
    }
  }

  /**
   * Writes each byte to o1 and then to o2. Only the single-byte write is overridden, so array
   * writes reach both streams through OutputStream's default per-byte loop.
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
      this.o1.write(b);
      this.o2.write(b);
    }
  }

  /**
   * Subclass with no behavior of its own; startViewer's isAssignableFrom checks use it to
   * recognize a stream that is already wrapped.
   */
  static class MyPrintStream extends PrintStream {

    public MyPrintStream(OutputStream out) {
      super(out);
    }
  }

  /**
   * Runs the runnable while holding readyLock once ready is true. Until then it posts itself back
   * to the event thread, and after limit ms from the first attempt it logs "ignore:" and drops the
   * work; with 30000, a request still waiting after 30 s is discarded.
   */
  class RunAfterInit {
    int limit;

    Runnable runnable;

    long start = -1;

    String message;

    RunAfterInit(Runnable r, int limit, String message) {
      this.limit = limit;
      this.runnable = r;
      this.message = message;
    }

    public void doit() {
      // start is recorded only on the first call, so posted retries measure the limit from the
      // original request.
      if (this.start == -1) {
        this.start = System.currentTimeMillis();
      }
      synchronized (readyLock) {
        if (ready) {
          this.runnable.run();
        } else {
          if (System.currentTimeMillis() - start > this.limit) {
            System.out.println("ignore: " + message);
            return;
          } else {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                doit();
              }
            });
          }
        }
      }

    }

  }
}
