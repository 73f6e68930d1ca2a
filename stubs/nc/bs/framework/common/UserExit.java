/*
 * Stand-in for the vendor framework's UserExit: remembers the base URL of the application server
 * that the client applet was started with.
 */
package nc.bs.framework.common;

public class UserExit {

	private static final UserExit instance = new UserExit();

	private String serverBaseURL;

	public static UserExit getInstance() {
		return instance;
	}

	public String getServerBaseURL() {
		return serverBaseURL;
	}

	public void setServerBaseURL(String url) {
		serverBaseURL = url;
	}
}
