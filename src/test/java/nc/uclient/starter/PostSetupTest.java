/*
 * Runs PostSetup in child JVMs with nc.url and nc.client.location set, and checks exit codes, the
 * cache it writes and the requests the shared server logged. The last test calls loadResources
 * directly, with a class loader that only records what it is asked for and finds nothing.
 */
package nc.uclient.starter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uclient.Launch;

/** Program C: preloading the resource list through the code-sync class loader. */
public class PostSetupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String MAIN = "nc.uclient.starter.PostSetup";

	@Test
	public void setupFetchesAndCachesWhatTheServerHolds() throws Exception {
		Launch server = Launch.sharedServer();
		File home = new File(tmp.getRoot(), "home");
		// nc.client.location, not user.home, is expected to decide where NCCACHE is written.
		Launch l = Launch.java(tmp.newFolder("run"), "-Dnc.url=http://localhost:" + server.port(),
				"-Dnc.client.location=" + home, MAIN, "setup");
		assertEquals(0, l.exitCode());
		Path code = home.toPath().resolve("NCCACHE/localhost_" + server.port() + "/CODE");
		try (Stream<Path> files = Files.walk(code)) {
			List<Path> cached = files.filter(Files::isRegularFile).collect(Collectors.toList());
			// The server holds one file, so exactly one file must end up in the cache, at the RES
			// path.
			assertEquals(1, cached.size());
			assertEquals(code.resolve(Launch.RES), cached.get(0));
		}
		// The newline proves that the bare list path was requested, not only paths below it.
		assertTrue(server.out().contains("GET /CodeSynServlet\n"));
		// This entry is requested too, but the server holds no such file and answers 404, so it is
		// not cached.
		assertTrue(server.out().contains("GET /CodeSynServlet/lang/simpchn/common/2011_v55_templet_res.properties"));
		assertTrue(new File(l.dir, "postSetup.log").exists());
	}

	@Test
	public void withoutUrlPrintsUsageAndOtherArgumentsDoNothing() throws Exception {
		Launch l = Launch.java(tmp.newFolder(), "-Duclient.useConsole=true", MAIN);
		assertEquals(0, l.exitCode());
		assertTrue(l.out(), l.out().contains("Usage: PostSetup [setup]"));
		// With a URL given, an argument other than setup must end with 0 and print nothing.
		l = Launch.java(tmp.newFolder(), "-Duclient.useConsole=true", "-Dnc.url=http://localhost:1", MAIN, "other");
		assertEquals(0, l.exitCode());
		assertEquals("", l.out());
	}

	@Test
	public void unreachableServerExits1() throws Exception {
		Launch l = Launch.java(tmp.newFolder(), "-Duclient.useConsole=true",
				"-Dnc.url=http://localhost:" + Launch.freePort(), MAIN, "setup");
		// A free port with nothing listening must make the setup end with exit code 1.
		assertEquals(1, l.exitCode());
	}

	@Test
	public void classEntriesAreLoadedOnlyWhenResolving() {
		final List<String> asked = new ArrayList<String>();
		// A null parent keeps the system class loader out of lookups, so every request reaches
		// these overrides, which record it and find nothing.
		ClassLoader loader = new ClassLoader(null) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				asked.add("class " + name);
				throw new ClassNotFoundException(name);
			}

			public URL getResource(String name) {
				asked.add("resource " + name);
				return null;
			}
		};
		String[] res = {"a/b/C.class", "x.properties"};
		PostSetup.loadResources(loader, res, true);
		// With resolve true, a .class entry becomes the binary name a.b.C and goes to loadClass,
		// while other entries go to getResource.
		assertArrayEquals(new Object[] {"class a.b.C", "resource x.properties"}, asked.toArray());
		asked.clear();
		PostSetup.loadResources(loader, res, false);
		// With resolve false, every entry, .class files included, is looked up as a resource path.
		assertArrayEquals(new Object[] {"resource a/b/C.class", "resource x.properties"}, asked.toArray());
	}
}
