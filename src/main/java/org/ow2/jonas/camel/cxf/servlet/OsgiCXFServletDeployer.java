/*
 * Deploys a CXF servlet on an OSGi HttpService at a configured path and publishes that servlet's
 * CXF Bus as an OSGi service carrying a "name" property. Each stored value is read and written
 * through a getter/setter pair that uses the plain field unless the iPOJO InstanceManager lists
 * that field as registered, in which case the access goes through the manager's onGet/onSet. start
 * and stop likewise run doStart/doStop either directly or wrapped in onEntry/onExit/onError
 * callbacks. All managed flags are decided once, in the constructor, by setInstanceManager.
 */
package org.ow2.jonas.camel.cxf.servlet;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Set;

import org.apache.cxf.Bus;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

//Each instance of the component has its own nested component instance manager
public class OsgiCXFServletDeployer implements Pojo{
	private InstanceManager instanceManager;
	/**
	 * Field Interception for cxf
	 */
	private boolean cxfManaged;
	//Field interception
	OsgiHttpServiceCXFServlet getCxf() {
		// When the manager registered "cxf", the read is delegated to onGet and the local field is
		// not consulted; the other accessors follow the same pattern.
		if (!cxfManaged) {
			return cxf;
		} else {
			return (OsgiHttpServiceCXFServlet) instanceManager.onGet(this, "cxf");
		}
	}
	//Field interception
	void setCxf(OsgiHttpServiceCXFServlet cxf) {
		if (!cxfManaged) {
			this.cxf = cxf;
		} else {
			instanceManager.onSet(this, "cxf", cxf);
		}
	}
	private OsgiHttpServiceCXFServlet cxf;
	/**
	 * Field Interception for m_httpService
	 */
	private boolean httpServiceManaged;
	//Field interception
	HttpService getM_httpService() {
		if (!httpServiceManaged) {
			return m_httpService;
		} else {
			return (HttpService) instanceManager.onGet(this, "m_httpService");
		}
	}
	//Field interception
	void setM_httpService(HttpService m_httpService) {
		if (!httpServiceManaged) {
			this.m_httpService = m_httpService;
		} else {
			instanceManager.onSet(this, "m_httpService", m_httpService);
		}
	}
	private HttpService m_httpService;
	//Field Interception for m_servletPath
	private boolean servletPathManaged;
	//Field interception
	String getM_servletPath() {
		if (!servletPathManaged) {
			return m_servletPath;
		} else {
			return (String) instanceManager.onGet(this, "m_servletPath");
		}
	}
	//Field interception
	void setM_servletPath(String m_servletPath) {
		if (!servletPathManaged) {
			this.m_servletPath = m_servletPath;
		} else {
			instanceManager.onSet(this, "m_servletPath", m_servletPath);
		}
	}
	private String m_servletPath;
	//Field Interception for busName
	private boolean busNameManaged;
	//Field interception
	String getM_busName() {
		if (!busNameManaged) {
			return m_busName;
		} else {
			return (String) instanceManager.onGet(this, "m_busName");
		}
	}
	//Field interception
	void setM_busName(String busName) {
		if (!busNameManaged) {
			this.m_busName = busName;
		} else {
			instanceManager.onSet(this, "m_busName", busName);			
		}
	}
	private String m_busName;
	//Field Interception for bundleContext
	private boolean bundleContextManaged;
	//field interception
	BundleContext getBundleContext() {
		if (!bundleContextManaged) {
			return bundleContext;
		} else {
			return (BundleContext) instanceManager.onGet(this, "bundleContext");
		}
	}
	//field interception
	void setBundleContext(BundleContext bundleContext) {
		if (!bundleContextManaged) {
			this.bundleContext = bundleContext;
		} else {
			instanceManager.onSet(this, "bundleContext", bundleContext);			
		}
	}
	private BundleContext bundleContext;
	//Field Interception for serviceRegistration
	private boolean serviceRegistrationManaged;
	//Field interception
	ServiceRegistration getServiceRegistration() {
		if (!serviceRegistrationManaged) {
			return serviceRegistration;
		} else {
			return (ServiceRegistration) instanceManager.onGet(this, "serviceRegistration");
		}
	}
	//Field interception
	void setServiceRegistration(ServiceRegistration serviceRegistration) {
		if (!serviceRegistrationManaged) {
			this.serviceRegistration = serviceRegistration;
		} else {
			instanceManager.onSet(this, "serviceRegistration", serviceRegistration);			
		}
	}
	private ServiceRegistration serviceRegistration;

	public OsgiCXFServletDeployer(BundleContext bundleContext) {
		// A null manager makes setInstanceManager return early, so every managed flag stays false
		// and all accessors use the plain fields.
		this(null, bundleContext);
	}

	private OsgiCXFServletDeployer(InstanceManager instanceManager,
			BundleContext bundleContext) {
		// The manager must be set first, because setBundleContext checks bundleContextManaged to
		// choose between the local field and onSet.
		setInstanceManager(instanceManager);
		setBundleContext(bundleContext);
	}
	
	/**
	 * Method Interception for start()
	 */
	private boolean startManaged;
	public void start() throws java.lang.Throwable{
		//Method interception
		if (!startManaged) {
			doStart();
		}
		else {
			try {
				// start takes no arguments, so onEntry gets an empty array, and onExit gets null
				// because start returns nothing.
				instanceManager.onEntry(this, "start", new Object[]{});
				doStart();
				instanceManager.onExit(this, "start", null);
			} catch (Throwable t) {
				instanceManager.onError(this, "start",t);
				// Rethrowing after onError keeps the failure visible to the caller, not only to
				// the manager.
				throw t;
			}
		}
	}
	private void doStart() throws java.lang.Throwable {
		// Tracks whether registerServlet succeeded, so the rollback below only unregisters an
		// alias this call actually registered.
		boolean servletRegistered = false;
		try {
			//set up a new CXF servlet and register it with the HTTP service
			setCxf(new OsgiHttpServiceCXFServlet(getM_servletPath()));
			HttpContext httpContext = getM_httpService().createDefaultHttpContext();
			// The servlet path serves both as the HttpService alias and as the servlet's
			// constructor argument; no init parameters are passed.
			getM_httpService().registerServlet(getM_servletPath(), getCxf(), null, httpContext);
			servletRegistered = true;
			
			//register the bus in the Services Registry
			Bus bus = getCxf().getBus();
			Dictionary properties = new Hashtable();
			properties.put("name", getM_busName());
			// The registration is kept so doStop can withdraw the Bus service.
			setServiceRegistration(getBundleContext().registerService(Bus.class.getName(), bus, properties));
		} catch (Throwable t) {
			t.printStackTrace();
			// For example, if registerService throws after the servlet was registered, the alias
			// is removed again so the servlet is not left behind from a half-finished start.
			if (servletRegistered) {
				getM_httpService().unregister(getM_servletPath());
			}
			throw t;
		}
	}
	/**
	 * Method Interception for stop()
	 */
	private boolean stopManaged;
	public void stop() throws java.lang.Throwable{
		//Method interception
		if (!stopManaged) {
			doStop();
		}
		else {
			try {
				instanceManager.onEntry(this, "stop", new Object[]{});
				doStop();
				instanceManager.onExit(this, "stop", null);
			} catch (Throwable t) {
				instanceManager.onError(this, "stop",t);
				throw t;
			}
		}
	}
	private void doStop() throws java.lang.Throwable {
		try {
            // These null checks let stop run when no HttpService was set or when start failed
            // before the Bus was registered.
            if (getM_httpService() != null) {
            	getM_httpService().unregister(getM_servletPath());
            }
            if (getServiceRegistration() != null) {
            	getServiceRegistration().unregister();
            }
		} catch (Throwable t) {
			t.printStackTrace();
			// The error is printed and then rethrown, so stop still fails for the caller; if
			// unregistering the servlet throws, the Bus registration is not withdrawn.
			throw t;
		}
	}
	/**
	 * Set the instance manager to this manipulated component. 
	 */
	private void setInstanceManager(InstanceManager IM) {
		//Management for null InstanceManager
		if (IM == null) {return;}
		//Instance manager reference
		instanceManager = IM;
		//Test which fields are intercepted
		Set set = instanceManager.getRegistredFields();
		// A null field set from the manager leaves every field flag false, so all fields are then
		// accessed directly.
		if (set != null) {
			if (set.contains("cxf")) {cxfManaged = true;}
			if (set.contains("m_httpService")) {httpServiceManaged = true;}
			if (set.contains("m_busName")) {busNameManaged = true;}
			if (set.contains("serviceRegistration")) {serviceRegistrationManaged = true;}
			if (set.contains("m_servletPath")) {servletPathManaged = true;}
			if(set.contains("bundleContext")) {bundleContextManaged = true;}
		}
		//Test which methods are intercepted
		set = instanceManager.getRegistredMethods();
		// Only "start" and "stop" are checked here, so these are the only methods whose calls can
		// be reported to the manager.
		if (set != null) {
			if (set.contains("start")) {startManaged = true;}
			if (set.contains("stop")) {stopManaged = true;}
		}
	}

	/**
	 * Returns the stored manager, which is null for objects built with the public constructor.
	 */
	public ComponentInstance getComponentInstance() {
		return this.instanceManager;
	}
}
