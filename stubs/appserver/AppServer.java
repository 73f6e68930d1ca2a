/*
 * Stand-in for the application server: serves the launchers' start servlets, the waiting images
 * and the code-sync servlet over HTTP from a resource directory. Each request's method and path
 * (never its query, which carries the login key) is printed.
 *
 * Usage: java appserver.AppServer <port> [resource dir]
 */
package appserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nc.vo.starter.MyAppletStub;

public class AppServer {

	private final File dir;

	private AppServer(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("application server stand-in listening on port " + args[0]);
	}

	public static HttpServer start(int port, File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final AppServer app = new AppServer(dir);
		server.createContext("/", ex -> {
			try {
				app.handle(ex);
			} finally {
				ex.close();
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		System.out.println(ex.getRequestMethod() + " " + path);
		if (path.equals("/") || path.equals("/ServiceDispatcherServlet")) {
			send(ex, 200, "ok".getBytes("UTF-8"));
		} else if (path.equals("/service/ncstarterservlet") || path.equals("/service/jstarterservlet")) {
			send(ex, 200, stub(ex));
		} else if (path.startsWith("/logo/images/") && path.endsWith(".gif")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "gif", out);
			send(ex, 200, out.toByteArray());
		} else if (path.equals("/CodeSynServlet")) {
			send(ex, 200, list().getBytes("UTF-8"));
		} else if (path.startsWith("/CodeSynServlet/") && dir != null
				&& new File(dir, path.substring(16)).isFile()) {
			send(ex, 200, Files.readAllBytes(new File(dir, path.substring(16)).toPath()));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	private byte[] stub(HttpExchange ex) throws IOException {
		MyAppletStub stub = new MyAppletStub();
		String host = ex.getRequestHeaders().getFirst("Host");
		stub.setParameter("SCHEME", "http");
		stub.setParameter("SERVER_IP", host.replaceAll(":\\d+$", ""));
		stub.setParameter("SERVER_PORT", String.valueOf(ex.getLocalAddress().getPort()));
		put(stub, ex.getRequestURI().getRawQuery());
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			put(stub, body.toString("UTF-8"));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(stub);
		}
		return out.toByteArray();
	}

	private static void put(MyAppletStub stub, String query) throws IOException {
		if (query == null) {
			return;
		}
		for (String kv : query.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				stub.setParameter(URLDecoder.decode(kv.substring(0, i), "UTF-8"),
						URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
	}

	private String list() throws IOException {
		if (dir == null || !dir.isDirectory()) {
			return "";
		}
		final Path root = dir.toPath();
		try (Stream<Path> files = Files.walk(root)) {
			return files.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace(File.separatorChar, '/') + "\n")
					.collect(Collectors.joining());
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
