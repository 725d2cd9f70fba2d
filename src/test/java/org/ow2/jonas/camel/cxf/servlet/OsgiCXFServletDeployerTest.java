/*
 * Unit tests for OsgiCXFServletDeployer against Mockito mocks of HttpService, BundleContext and
 * the iPOJO InstanceManager. plain builds the deployer with its public constructor and setters.
 * managed uses the constructor that takes an InstanceManager, so field values come from onGet, and
 * start and stop are bracketed by onEntry and either onExit or onError. The stubbed
 * registerServlet initialises the servlet, which creates its Bus. This lets the tests check that
 * the Bus is published with a name property only after the alias is registered, and that it is
 * withdrawn on stop or failure.
 */
package org.ow2.jonas.camel.cxf.servlet;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.lang.reflect.Constructor;
import java.util.*;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;

import org.apache.cxf.Bus;
import org.apache.felix.ipojo.InstanceManager;
import org.junit.*;
import org.mockito.InOrder;
import org.osgi.framework.*;
import org.osgi.service.http.*;

public class OsgiCXFServletDeployerTest {
	private final HttpService http = mock(HttpService.class);
	private final HttpContext httpContext = mock(HttpContext.class);
	private final BundleContext bundleContext = mock(BundleContext.class);
	private final ServiceRegistration registration = mock(ServiceRegistration.class);
	private final InstanceManager manager = mock(InstanceManager.class);

	@Before
	public void setUp() throws Exception {
		// The deployer must pass this context to registerServlet, as the first test verifies.
		when(http.createDefaultHttpContext()).thenReturn(httpContext);
		// As the real HttpService does, registering the servlet initialises it, which creates its Bus.
		doAnswer(call -> {
			// Argument 1 of registerServlet is the servlet; the other arguments are the alias,
			// init parameters and context.
			call.getArgument(1, Servlet.class).init(mock(ServletConfig.class));
			return null;
		}).when(http).registerServlet(any(), any(), any(), any());
		// Returning the mock registration lets the tests verify that stop unregisters the Bus.
		when(bundleContext.registerService(anyString(), any(), any())).thenReturn(registration);
	}

	private OsgiCXFServletDeployer plain() {
		OsgiCXFServletDeployer deployer = new OsgiCXFServletDeployer(bundleContext);
		deployer.setM_httpService(http);
		deployer.setM_servletPath("/cxf");
		deployer.setM_busName("cxf");
		return deployer;
	}

	private OsgiCXFServletDeployer managed(String busName) throws Exception {
		// Only fields and methods the manager reports as registered are routed through onGet and
		// the entry and exit callbacks.
		when(manager.getRegistredFields()).thenReturn(new HashSet<>(Arrays.asList("m_httpService", "m_servletPath", "m_busName")));
		when(manager.getRegistredMethods()).thenReturn(new HashSet<>(Arrays.asList("start", "stop")));
		Constructor<OsgiCXFServletDeployer> constructor =
				OsgiCXFServletDeployer.class.getDeclaredConstructor(InstanceManager.class, BundleContext.class);
		// setAccessible lets the test call this constructor whatever its access modifier.
		constructor.setAccessible(true);
		OsgiCXFServletDeployer deployer = constructor.newInstance(manager, bundleContext);
		// These stubs need the constructed deployer as an argument, so they can only be set after
		// construction.
		when(manager.onGet(deployer, "m_httpService")).thenReturn(http);
		when(manager.onGet(deployer, "m_servletPath")).thenReturn("/cxf");
		when(manager.onGet(deployer, "m_busName")).thenReturn(busName);
		return deployer;
	}

	@Test
	public void deploysAndUndeploysWithoutInstanceManager() throws Throwable {
		OsgiCXFServletDeployer deployer = plain();
		deployer.start();
		OsgiHttpServiceCXFServlet servlet = deployer.getCxf();
		assertNotNull(servlet.getBus());
		verify(http).registerServlet("/cxf", servlet, null, httpContext);
		verify(bundleContext).registerService(eq(Bus.class.getName()), same(servlet.getBus()),
				argThat(properties -> "cxf".equals(properties.get("name"))));
		deployer.stop();
		verify(http).unregister("/cxf");
		verify(registration).unregister();
	}

	@Test
	public void startAndStopRunBetweenTheManagersCallbacksOnItsValues() throws Throwable {
		OsgiCXFServletDeployer deployer = managed("cxf");
		deployer.start();
		deployer.stop();
		// A single InOrder over all four mocks checks that each method's work happens strictly
		// between its onEntry and its onExit.
		InOrder order = inOrder(manager, http, bundleContext, registration);
		order.verify(manager).onEntry(same(deployer), eq("start"), any());
		order.verify(http).registerServlet(eq("/cxf"), any(), any(), any());
		order.verify(bundleContext).registerService(eq(Bus.class.getName()), any(),
				argThat(properties -> "cxf".equals(properties.get("name"))));
		// start returns void, so onExit receives null as its result.
		order.verify(manager).onExit(deployer, "start", null);
		order.verify(manager).onEntry(same(deployer), eq("stop"), any());
		order.verify(http).unregister("/cxf");
		order.verify(registration).unregister();
		order.verify(manager).onExit(deployer, "stop", null);
	}

	@Test
	public void startWithoutBusNameIsReportedThroughOnErrorAndPublishesNoBus() throws Exception {
		OsgiCXFServletDeployer deployer = managed(null);
		// With a null busName, building the Bus name property fails after the servlet is already
		// registered.
		NullPointerException error = assertThrows(NullPointerException.class, deployer::start);
		verify(manager).onError(deployer, "start", error);
		verify(manager, never()).onExit(any(), any(), any());
		verify(bundleContext, never()).registerService(anyString(), any(), any());
		// The alias registered before the failure is withdrawn again, so nothing stays deployed.
		verify(http).unregister("/cxf");
	}

	@Test
	public void failedServletRegistrationIsRethrownAndPublishesNoBus() throws Exception {
		NamespaceException taken = new NamespaceException("alias taken");
		doThrow(taken).when(http).registerServlet(any(), any(), any(), any());
		// The same exception instance reaches the caller unchanged.
		assertSame(taken, assertThrows(NamespaceException.class, plain()::start));
		verify(bundleContext, never()).registerService(anyString(), any(), any());
		// The alias was never taken, so there is nothing to unregister.
		verify(http, never()).unregister(any());
	}
}
