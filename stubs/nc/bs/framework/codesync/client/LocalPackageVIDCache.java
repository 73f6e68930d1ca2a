/*
 * Stand-in for the vendor framework's package version cache: reads the list of client packages
 * that the application server holds. An unreachable server throws.
 */
package nc.bs.framework.codesync.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LocalPackageVIDCache {

	private static final LocalPackageVIDCache instance = new LocalPackageVIDCache();

	private final List<String> packages = new ArrayList<String>();

	public static LocalPackageVIDCache getInstance() {
		return instance;
	}

	public synchronized void initPackageVIDCache(String url) throws IOException {
		packages.clear();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
			for (String line; (line = r.readLine()) != null;) {
				packages.add(line);
			}
		}
	}
}
