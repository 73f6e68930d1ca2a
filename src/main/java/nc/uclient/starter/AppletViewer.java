/*
 * Hosts an applet-style client in a near-full-screen frame and starts the client's login or main
 * UI by reflection, through a class loader the caller supplies. Instances size and maximize
 * themselves in initialize, and keep the last JApplet added so refreshUI can restyle it. The
 * static helpers look up classes by fixed names, read their choices from applet parameters, and on
 * failure replace the applet's content with a centered error label through showErrorInfo. The dock
 * image is loaded once when the class is initialized and is handed to FBUtil.
 */
package nc.uclient.starter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.granite.macosx.FBUtil;

public class AppletViewer extends javax.swing.JFrame {
	private static final long serialVersionUID = 2804882003838534868L;
	/**
	 * Set only when a JApplet is added through addAppletContainer and stays null otherwise;
	 * refreshUI passes it on as is.
	 */
	JApplet applet;
	protected void addAppletContainer(Component container){
		// Any component is added to the content pane, but only a JApplet is remembered, and a
		// later JApplet overwrites the earlier reference.
		if(container instanceof JApplet){
			applet=(JApplet)container;
		}
		
		this.getContentPane().add(container,BorderLayout.CENTER);
	}
	private void handleException(Throwable exception) {
    }
  public AppletViewer() 
  {
    initialize();
  }

  public AppletViewer(String title) 
  {
    super(title);
    
    initialize();
  }
  public void initialize()
  {
    try 
    {
    	// Uses the runtime class name, so a subclass records its own name in appMode.
    	System.setProperty("appMode", this.getClass().getName());
       this.setName("AppletViewer");
       this.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
       
       GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
       Rectangle  rect = ge.getMaximumWindowBounds();
       // Width is the whole screen and height is the usable height from the maximum window bounds;
       // for example, a 1920x1080 screen with a 40-pixel taskbar gives 1920x1040.
       this.setSize((int)Toolkit.getDefaultToolkit().getScreenSize().getWidth(), rect.height);
       // The preferred size matches, so the later pack() keeps this size instead of shrinking to
       // the empty content.
       this.setPreferredSize( this.getSize() );
       // Tries full maximizing first and then falls back to one axis; the one-axis cases OR the
       // bit into the current state so that other state flags are kept.
       if (Toolkit.getDefaultToolkit().isFrameStateSupported( java.awt.Frame.MAXIMIZED_BOTH )){
           this.setExtendedState(javax.swing.JFrame.MAXIMIZED_BOTH);
       }else if ( Toolkit.getDefaultToolkit().isFrameStateSupported( java.awt.Frame.MAXIMIZED_VERT )){
           this.setExtendedState(getExtendedState() | javax.swing.JFrame.MAXIMIZED_VERT);
       }else if (Toolkit.getDefaultToolkit().isFrameStateSupported( java.awt.Frame.MAXIMIZED_HORIZ )){
           this.setExtendedState(getExtendedState() | javax.swing.JFrame.MAXIMIZED_HORIZ);
       }
 
       // The content pane is replaced by a plain JPanel with a zero-width empty border.
       JPanel contentPane = new  JPanel();
       Border margin = BorderFactory.createEmptyBorder(0,0,0,0);
       contentPane.setBorder(margin);
       this.setContentPane(contentPane);
      
       this.pack();
    }
    catch (Throwable exception) 
    {
      handleException(exception);
    }
  }
/**
 * Reports a fixed 25-pixel top inset and none on the other sides, whatever the real frame
 * decoration is.
 */
@Override
public Insets getInsets() {
	return new Insets(25,0,0,0);
}

/**
 * This is the older AWT name for getInsets; it returns the same values, so callers of either
 * method agree.
 */
public Insets insets() {
	return new Insets(25,0,0,0);
}
  public void refreshUI(){
	  SwingUtilities.updateComponentTreeUI(applet); 
  }
  /**
   * Loads the class in the given loader, gets its instance through static getInstance, then calls
   * getLoginCompsPanelRect on it; any failure, including a result that is not a Rectangle, yields
   * null.
   */
  public static Rectangle getLoginCompsPanelRect(ClassLoader parentClassloader){
    	 try{
    		Class<?> configClass = parentClassloader.loadClass("nc.ui.sm.login.ClientUIConfig");
    		Method getInstance=configClass.getMethod("getInstance");
    		Object config =getInstance.invoke(null);
    		
    	 	Method m = configClass.getMethod("getLoginCompsPanelRect");  
    	 	return (Rectangle)m.invoke(config);
    	 }catch(Throwable t){
    	 	return null;
    	 }
    }
    public static JPanel getLoginCompPanel(ClassLoader parentClassloader,Object loader){
    	try{
    	 	// getDeclaredMethod finds only a method declared on the loader's own class, not an
    	 	// inherited one, and setAccessible lets a non-public one be called; any failure
    	 	// returns null.
    	 	Method m = loader.getClass().getDeclaredMethod("getCompPanel");  
    	 	m.setAccessible(true);
    	 	return (JPanel)m.invoke(loader);
    	 }catch(Throwable t){
    	 	return null;
    	 }
    }
   /**
    * Clears the applet's content pane and shows sErr centered; updating the tree UI makes the new
    * label render in the current look and feel.
    */
   public static void showErrorInfo(JApplet jApplet,String sErr){
    	Container container = jApplet.getContentPane();
    	container.removeAll();
    	container.setLayout(new BorderLayout());
    	JLabel lblMessage = new JLabel(sErr,SwingConstants.CENTER);
    	container.add(lblMessage, BorderLayout.CENTER);
    	SwingUtilities.updateComponentTreeUI(jApplet); 
    }
    public static void showLoginUI(ClassLoader classLoader,JApplet jApplet,String loginUIType){
    	String className = "nc.ui.sm.login.Loader";
    	// A null loginUIType falls back to the applet's LoginUIType parameter, while an empty
    	// string is passed on unchanged.
    	if(loginUIType==null){
    		loginUIType=jApplet.getParameter("LoginUIType");
    	}
    	try{
        	Class<?> uiLoaderCls = classLoader.loadClass(className);
        	// Calls the static showLoginUI(JApplet, String) of the loaded class; errors are
        	// printed and shown in the applet instead of being thrown.
        	Method showLoginUI=uiLoaderCls.getMethod("showLoginUI",new Class[] { JApplet.class,String.class });
        	showLoginUI.invoke(null, new Object[] { jApplet ,loginUIType});
        }
        catch(Throwable t){
        	String sErr = "showLoginUI error : "+t.getMessage();
        	t.printStackTrace();
    		showErrorInfo(jApplet,sErr);
        	
        }
    }
    public static void startUI(ClassLoader classLoader,String clsUIName,JApplet jApplet){
    	Class<?> clazz = null;
    	try{
    		System.out.println("restartUI ui :"+clsUIName);
			// Loads and initializes UILoader in the given loader; constructing it with the applet
			// and the class name is the whole start step, and the instance is not kept.
			clazz = Class.forName("nc.ui.sm.login.UILoader",true,classLoader);
			Constructor constructor = clazz.getConstructor(new Class[]{JApplet.class,String.class});
			constructor.newInstance(new Object[]{jApplet,clsUIName});
    	}catch(Throwable t){
			t.printStackTrace();
			String sErr = "restart ui err:  '"+(clsUIName)+"'  Exception: "+t.getMessage();
    		showErrorInfo(jApplet,sErr);
    	}
    }
    public static void loaderUI(ClassLoader classLoader,String loaderClsName,JApplet jApplet){
    	Class<?> clazz = null;
    	try{
    		// A null name throws here and is caught, and the message then reads UILoader: 'null'.
    		loaderClsName=loaderClsName.trim();
			clazz = Class.forName(loaderClsName,true,classLoader);
			Constructor constructor = clazz.getConstructor(new Class[]{JApplet.class});
			constructor.newInstance(new Object[]{jApplet});
    	}catch(Throwable t){
			t.printStackTrace();
			String sErr = "UILoader: '"+(loaderClsName)+"'  Exception: "+t.getMessage();
    		showErrorInfo(jApplet,sErr);
    	}
    }
    /**
     * These starters let exceptions reach the caller, and loginToSystem catches them and shows the
     * error.
     */
    public static void startDescktop(ClassLoader classLoader,JApplet jApplet,String loginUIType) throws Exception{
		Class<?> clazz = Class.forName("nc.ui.sm.login.Loader",true,classLoader);
		Constructor constructor = clazz.getConstructor(new Class[]{JApplet.class,String.class});
		constructor.newInstance(new Object[]{jApplet,loginUIType});
    }
    public static void startDescktop2(ClassLoader classLoader,JApplet jApplet,String key) throws Exception{
		Class<?> clazz = Class.forName("nc.ui.sm.login.Loader3",true,classLoader);
		Constructor constructor = clazz.getConstructor(new Class[]{JApplet.class,String.class});
		constructor.newInstance(new Object[]{jApplet,key});
    }
    public static void startDesktopU8C(ClassLoader classLoader,JApplet jApplet,String sUclientKey,String sUserCode) throws Exception{
		Class<?> clazz = Class.forName("nc.ui.sm.login.Loader4",true,classLoader);
		Constructor constructor = clazz.getConstructor(new Class[]{JApplet.class,String.class,String.class});
		// The constructor receives sUserCode before sUclientKey, the reverse of this method's
		// parameter order.
		constructor.newInstance(new Object[]{jApplet,sUserCode,sUclientKey});
    }
    /**
     * Picks the starter from applet parameters in a fixed order: a nonblank uiclsname first, then
     * a nonblank uiloader, then the isClientCacheCode branch.
     */
    public static void loginToSystem(ClassLoader classLoader,JApplet jApplet){
    	try{
          String clsUIName = jApplet.getParameter("uiclsname");
          String uiLoaderClsName = jApplet.getParameter("uiloader");
          if(clsUIName!=null&&clsUIName.trim().length()>0){
            	startUI(classLoader,(clsUIName.trim()),jApplet);
          }else if(uiLoaderClsName!=null&&uiLoaderClsName.trim().length()>0){
            	loaderUI(classLoader,uiLoaderClsName,jApplet);
          }else{
            	String clientCacheCode = jApplet.getParameter("isClientCacheCode");
            	boolean isClientCacheCode = true;
            	// An absent isClientCacheCode means true; otherwise only Y or y gives true, so N
            	// or any other text selects Loader2.
            	if(clientCacheCode == null)
            		isClientCacheCode = true;
            	else
            		isClientCacheCode = clientCacheCode.equalsIgnoreCase("Y");
            	if(isClientCacheCode){
            		String logKey = jApplet.getParameter("LOGINKEY");
            		String uclientKey = jApplet.getParameter("uclientKey");
            		String userCode = jApplet.getParameter("usercode");
            		// In this branch a nonblank uclientKey wins over a nonblank LOGINKEY; with
            		// neither, Loader starts with LoginUIType, which may be null.
            		if(uclientKey!=null && uclientKey.trim().length()>0)
            			startDesktopU8C(classLoader,jApplet,uclientKey,userCode);
            		else if(logKey !=null && logKey.trim().length()>0 )
            			startDescktop2(classLoader,jApplet,logKey);
            		else
            		{
            			String loginUIType = jApplet.getParameter("LoginUIType");
            			startDescktop(classLoader,jApplet,loginUIType);
            		}
            	}else{
            		loaderUI(classLoader,"nc.ui.sm.login.Loader2",jApplet);
            	}
          }
          
        }catch(Throwable t){
        	t.printStackTrace();
        	String sErr = "Login to system error, exception: "+t.getMessage();
    		showErrorInfo(jApplet,sErr);
        }
    } 
    /**
     * Appends cls to the static classes array of WindowCleaner by building a copy one slot longer
     * and writing it back; duplicates are not checked, and a failure before the write, such as a
     * missing field or a null array, leaves the array unchanged and is ignored.
     */
    public static void setWindowCleaningExcept(ClassLoader classLoader,Class<?> cls){ 
    	try{
    		Class<?> cleanerClass = classLoader.loadClass("nc.ui.pub.WindowCleaner");
    		Field fi =cleanerClass.getDeclaredField("classes");
    		fi.setAccessible(true);
    		Class<?>[] v = (Class<?>[])fi.get(null);
    		Class<?>[] classes = new Class<?>[v.length+1];
    		System.arraycopy(v, 0, classes, 0, v.length);
    		classes[v.length]=cls;
			fi.set(null, classes);
    		
    	}catch(Throwable t){
    	}
    }
    /**
     * Loaded once when this class is initialized, before any dock call uses it.
     */
    static Image dockImage =getLogo();
    public static Image getLogo(){
    	try{
        	// Relative paths resolve against the working directory: logo.png is preferred, then
        	// app.png, then logo.icon through the toolkit, and null is returned only when an
        	// exception is caught.
        	File f = new File("logo.png");
        	if(!f.exists()){
        		f = new File("app.png");
        	}
        	if(f.exists()){
        		return Toolkit.getDefaultToolkit().getImage(f.getPath());
        	}else{
        		return Toolkit.getDefaultToolkit().getImage("logo.icon");
        	}
    	}catch(Throwable t){
    		t.printStackTrace();
    	}
    	return null;
     }
	 public static void toForeground(){
		 // Sets the dock image first so it is in place when the application comes forward.
		 FBUtil.setDockImage(dockImage);
		 FBUtil.toForeground();
	 }
	 public static void toBackground(){
		 FBUtil.toBackground();
	 }
	 public static void setDockImage(){
		 FBUtil.setDockImage(dockImage);
	 }
}
