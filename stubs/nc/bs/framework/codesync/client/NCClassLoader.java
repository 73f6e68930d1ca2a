/*
 * Stand-in for the vendor framework's code-sync class loader. Parent first; what the parent lacks
 * is fetched from the application server at <baseHttpURL>/CodeSynServlet/<path>, cached under
 * ServiceConfig's file base and served from that cache afterwards. A 404 or an unreachable server
 * means not found.
 */
package nc.bs.framework.codesync.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import nc.bs.framework.ServiceConfig;

public class NCClassLoader extends ClassLoader {

	private static NCClassLoader instance;

	private NCClassLoader(ClassLoader parent) {
		super(parent);
	}

	public static synchronized NCClassLoader getNCClassLoader() {
		if (instance == null && ServiceConfig.getBaseHttpURL() != null) {
			instance = new NCClassLoader(NCClassLoader.class.getClassLoader());
		}
		return instance;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		File f = fetch(name.replace('.', '/') + ".class");
		if (f == null) {
			throw new ClassNotFoundException(name);
		}
		try {
			byte[] b = Files.readAllBytes(f.toPath());
			return defineClass(name, b, 0, b.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	@Override
	protected URL findResource(String name) {
		File f = fetch(name);
		try {
			return f == null ? null : f.toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	private synchronized File fetch(String path) {
		File f = new File(ServiceConfig.getFileBase(), path);
		if (f.isFile()) {
			return f;
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(ServiceConfig.getBaseHttpURL() + "/CodeSynServlet/"
					+ path).openConnection();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			f.getParentFile().mkdirs();
			try (InputStream in = con.getInputStream()) {
				Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return f;
		} catch (IOException e) {
			f.delete();
			return null;
		}
	}
}
