/*
 * Stand-in for the vendor framework's ServiceConfig: holds the application server's base URL and
 * the local folder where fetched client code is cached.
 */
package nc.bs.framework;

public class ServiceConfig {

	private static String fileBase;

	private static String baseHttpURL;

	public static void setFileBase(String base) {
		fileBase = base;
	}

	public static String getFileBase() {
		return fileBase;
	}

	public static void setBaseHttpURL(String url) {
		baseHttpURL = url;
	}

	public static String getBaseHttpURL() {
		return baseHttpURL;
	}
}
