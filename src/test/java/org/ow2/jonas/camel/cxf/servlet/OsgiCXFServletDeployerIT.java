/*
 * Integration tests that boot a Felix framework with every jar in target/bundles and check the
 * deployer end to end, over HTTP and through the service registry. startFelix picks a free
 * loopback port, passes it to the HTTP service through framework properties, and installs all jars
 * before starting any bundle. Each test then polls with await until the deployment is visible. get
 * reports the HTTP status and buses counts registered org.apache.cxf.Bus services, so every test
 * checks that the servlet alias and its published Bus appear and disappear together.
 */
package org.ow2.jonas.camel.cxf.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.net.*;
import java.util.*;
import java.util.concurrent.Callable;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.*;
import org.osgi.framework.*;
import org.osgi.framework.launch.Framework;

/** Runs target/bundles in a real Felix framework, as the README's start does. */
public class OsgiCXFServletDeployerIT {
	private Framework framework;
	private int port;

	@Before
	public void startFelix() throws Exception {
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so the HTTP
		// service can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/it-felix-cache");
		// Wipes target/it-felix-cache on the framework's first init, so each test starts without
		// bundles left from an earlier run.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("org.osgi.service.http.port", String.valueOf(port));
		config.put("org.apache.felix.http.host", "127.0.0.1");
		config.put("gosh.args", "--nointeractive");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		// Installing every jar before starting any lets bundles resolve against each other
		// whatever order listFiles returns; the directory must exist, or listFiles returns null.
		for (File jar : new File("target/bundles").listFiles()) {
			context().installBundle(jar.toURI().toString());
		}
		// getBundles includes the already active system bundle, and starting it again does
		// nothing.
		for (Bundle bundle : context().getBundles()) {
			bundle.start();
		}
	}

	@After
	public void stopFelix() throws Exception {
		framework.stop();
		framework.waitForStop(20000);
	}

	@Test
	public void deploysAndUndeploysWithItsBundle() throws Exception {
		// The services page only lists that text once the servlet answers at /cxf.
		await(() -> get("/cxf/services").contains("No services have been found."));
		assertEquals(1, buses("(name=cxf)"));
		bundle("org.ow2.jonas.camel.cxf.servlet").stop();
		assertEquals("404", get("/cxf/services"));
		// A null filter counts every Bus, not just the one named cxf.
		assertEquals(0, buses(null));
	}

	@Test
	public void undeploysWhenTheHttpServiceGoesAway() throws Exception {
		await(() -> buses("(name=cxf)") == 1);
		// This bundle provides the HttpService, so stopping it must take the deployment's Bus with
		// it.
		bundle("org.apache.felix.http.jetty").stop();
		assertEquals(0, buses(null));
	}

	@Test
	public void eachInstanceDeploysAndUndeploysItsOwnServletAndBus() throws Exception {
		await(() -> buses("(name=cxf)") == 1);
		Object factory = context().getService(
				context().getServiceReferences("org.apache.felix.ipojo.Factory", "(factory.name=OsgiCXFServletDeployer)")[0]);
		Hashtable<String, String> configuration = new Hashtable<>();
		configuration.put("servletPath", "/other");
		configuration.put("busName", "other");
		// The factory service is called reflectively, so the test needs no compile-time link to
		// the factory's class.
		Object other = factory.getClass().getMethod("createComponentInstance", Dictionary.class).invoke(factory, configuration);
		await(() -> get("/other/services").startsWith("200") && get("/cxf/services").startsWith("200"));
		assertEquals(1, buses("(name=cxf)"));
		assertEquals(1, buses("(name=other)"));
		other.getClass().getMethod("dispose").invoke(other);
		assertEquals("404", get("/other/services"));
		assertEquals(0, buses("(name=other)"));
		assertTrue(get("/cxf/services").startsWith("200"));
	}

	private BundleContext context() {
		return framework.getBundleContext();
	}

	private Bundle bundle(String symbolicName) {
		// Throws NoSuchElementException when no installed bundle has that symbolic name.
		return Arrays.stream(context().getBundles()).filter(b -> symbolicName.equals(b.getSymbolicName())).findFirst().get();
	}

	private int buses(String filter) throws Exception {
		ServiceReference<?>[] references = context().getAllServiceReferences("org.apache.cxf.Bus", filter);
		// The registry returns null rather than an empty array when nothing matches.
		return references == null ? 0 : references.length;
	}

	/** The status code, followed by the page when it is 200. */
	private String get(String path) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
			int status = connection.getResponseCode();
			// The \A delimiter makes the first token the whole stream; for example a 404 yields
			// "404", and a 200 yields "200" followed by the page.
			return status + (status == 200 ? new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next() : "");
		} catch (Exception e) {
			// A refused connection becomes a string instead of an exception, so await keeps
			// polling.
			return e.toString();
		}
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			// Fails with "timed out" once 30 seconds have passed; an exception thrown by the
			// condition ends the wait at once.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}
}
