/*
 * Stand-in for the vendor framework's RuntimeEnv: the client's run mode and its runtime
 * properties.
 */
package nc.bs.framework.common;

import java.util.Properties;

public class RuntimeEnv {

	private static final RuntimeEnv instance = new RuntimeEnv();

	private final Properties props = new Properties();

	private boolean runningInServer = true;

	public static RuntimeEnv getInstance() {
		return instance;
	}

	public void setRunningInServer(boolean b) {
		runningInServer = b;
	}

	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}
}
