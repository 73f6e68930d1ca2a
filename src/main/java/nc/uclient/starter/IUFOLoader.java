/*
 * Starts a client UI from an applet by reflection: the constructor picks a class loader, prepare
 * registers the applet with a stub instance and configures a runtime environment object for
 * client-side use, and init then constructs the Loader class with the applet. Failures inside
 * prepare are printed and skipped, so init still runs; failures in the class loader lookup or in
 * init propagate to the caller.
 */
package nc.uclient.starter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JApplet;

public class IUFOLoader  {
	
	    private Object getRuntimeObject(ClassLoader classLoader) throws Exception{
            Class<?> runtimeEnvClass = classLoader.loadClass("nc.bs.framework.common.RuntimeEnv");
            Method getInstance = runtimeEnvClass.getMethod("getInstance");
       	    return getInstance.invoke(null);
	    }
	    private String getBaseHttpURL(JApplet jApplet){ 
	        StringBuffer baseUrl = new StringBuffer();
	    	baseUrl.append(jApplet.getParameter("SCHEME"));
	        baseUrl.append("://");
	        baseUrl.append(jApplet.getParameter("SERVER_IP"));
	        baseUrl.append(":");
	        baseUrl.append(jApplet.getParameter("SERVER_PORT"));
	    	return baseUrl.toString();	    	
	    }
	    public  IUFOLoader(JApplet jApplet) throws Exception{
	            ClassLoader classLoader;
	            Class<?> ncClassLoaderClass = null;
	    		// The property holds an object rather than a string, so it is read through
	    		// getProperties and cast; when it is absent, the loader comes from the static
	    		// getNCClassLoader.
	    		classLoader = (ClassLoader)System.getProperties().get("nc.classLoader");
	    		if(classLoader==null){
	    			//使用新的classLoader;
		        	ncClassLoaderClass = Class.forName("nc.bs.framework.codesync.client.NCClassLoader"); 
		            Method m = ncClassLoaderClass.getMethod("getNCClassLoader");
		            classLoader =(ClassLoader)m.invoke(null);
	    		}
	            prepare(jApplet,classLoader);
	            init(classLoader,jApplet);
	    }
	    private void prepare(JApplet jApplet,ClassLoader classLoader){
	        Method method =null;
	    	try{
	    		Class<?> stubClass = classLoader.loadClass("nc.ui.sm.login.NCAppletStub");
	            method = stubClass.getMethod("getInstance");
	            Object stub = method.invoke(null);
	            // setAppletContainer is looked up as a declared method and made accessible, so a
	            // non-public method can be called.
	            method = stubClass.getDeclaredMethod("setAppletContainer",new Class[]{JApplet.class});
	            method.setAccessible(true);
	            method.invoke(stub, new Object[]{jApplet});
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	try{
		        Object runtimeObj = getRuntimeObject(classLoader);
		        
		        // Boolean.TYPE matches a primitive boolean parameter.
		        method = runtimeObj.getClass().getMethod("setRunningInServer", new Class[] { Boolean.TYPE });
		        method.invoke(runtimeObj, new Object[] { Boolean.valueOf(false) }); 
	         	
	        	method = runtimeObj.getClass().getMethod("setProperty", new Class[] { String.class,String.class });
	        	String sBaseUrl=getBaseHttpURL(jApplet);
				method.invoke(runtimeObj, new Object[] { "CLIENT_COMMUNICATOR","nc.bs.framework.comn.cli.JavaURLCommunicator" });
				method.invoke(runtimeObj, new Object[] { "SERVICELOOKUP_URL",(sBaseUrl+"/ServiceLookuperServlet") });
				method.invoke(runtimeObj, new Object[] { "SERVICEDISPATCH_URL",(sBaseUrl+"/ServiceDispatcherServlet") });
			}catch(Exception e){
				e.printStackTrace();
			} 
	    }
	    public void init(ClassLoader classLoader,JApplet jApplet) throws Exception{
			Class<?> clazz = classLoader.loadClass("nc.ui.iufo.applet.uclient.Loader");
			Class<?>[] parameterTypes={JApplet.class};
			Constructor<?> constructor = clazz.getConstructor(parameterTypes);
			Object[] arguments={jApplet};
			constructor.newInstance(arguments);
           
	    }
	    
}
