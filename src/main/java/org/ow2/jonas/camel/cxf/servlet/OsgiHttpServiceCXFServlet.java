package org.ow2.jonas.camel.cxf.servlet;

import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

/**
 * The CXF servlet registered by OsgiCXFServletDeployer. The HttpService calls init() while
 * registering it, which creates its Bus; CXF routes each request on its pathInfo.
 */
public class OsgiHttpServiceCXFServlet extends CXFNonSpringServlet {
	/**
	 * Requests are routed on their pathInfo alone, so servletPath is not stored.
	 */
	public OsgiHttpServiceCXFServlet(String servletPath) {
	}
}
