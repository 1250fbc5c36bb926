/*
 * Publishes a servlet backed by the Spring application context inside an embedded Jetty server.
 * Spring calls setApplicationContext and the setters, then afterPropertiesSet, which fills in
 * defaults, makes sure the server listens on the port, exposes the application context to one HTTP
 * context, registers the servlet under all mappings, adds a resource handler and starts the
 * server; destroy stops it. A Server passed in through setServer may be shared, so the listener
 * and the context attribute are added only when they are absent.
 */
package com.dordarex.springframework.remoting.support;

import com.dordarex.springframework.web.context.support.WebApplicationContextWrapper;
import com.dordarex.springframework.web.servlet.SimpleDispatcherServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.http.HttpListener;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHttpContext;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.WebApplicationContext;

/**
 * Service exporter, which allows to register Spring managed services in an embedded Jetty instance (via a Jetty Servlet).
 */
public class CopyOfServiceExporter implements ApplicationContextAware, InitializingBean, DisposableBean {

  private final static Log log = LogFactory.getLog(CopyOfServiceExporter.class);

  private ApplicationContext applicationContext;

  private String contextName;

  private String[] mappings;

  /**
   * Default port; afterPropertiesSet raises any value below 1024 by 10000.
   */
  private int port = 7070;

  private Server server;

  private String servletClass;

  private String servletName;

  public CopyOfServiceExporter() {
  }

  public void afterPropertiesSet() throws Exception {
    if (servletClass == null || servletClass.length() == 0) {
      setServletClass(SimpleDispatcherServlet.class.getName());
    }
    if (servletName == null || servletName.length() == 0) {
      setServletName("serviceExporter");
    }
    if (mappings == null || mappings.length == 0) {
      setMappings(new String[] { "*.service" });
    }
    if (contextName == null || contextName.length() == 0) {
      setContextName("export");
    }
    // For example, 80 becomes 10080 and 0 becomes 10000.
    if (port < 1024) {
      setPort(port + 10000);
    }
    if (server == null) {
      setServer(new Server());
    }
    // The existing listeners are scanned first so that a shared server does not get a second
    // listener on a port it already uses.
    boolean listenerOnPortAlreadyAdded = false;
    HttpListener[] httpListeners = server.getListeners();
    for (HttpListener element : httpListeners) {
      if (element.getPort() == port) {
        listenerOnPortAlreadyAdded = true;
        break;
      }
    }
    if (!listenerOnPortAlreadyAdded) {
      server.addListener(":" + String.valueOf(port));
    }
    log.info("Listening on http://localhost:" + port + "/" + contextName);
    ServletHttpContext context = (ServletHttpContext) server.getContext("/" + contextName);
    // Only the first exporter on this context stores its wrapper; a later exporter with the same
    // server and context name reuses it, so that exporter's own application context is not
    // exposed.
    if (context.getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE) == null) {
      WebApplicationContextWrapper contextWrapper = new WebApplicationContextWrapper(applicationContext, context.getServletContext());
      context.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, contextWrapper);
    }
    StringBuilder sb = new StringBuilder();
    for (String path : mappings) {
      sb.append(path).append(',');
    }
    // Joins the mappings with commas and drops the trailing one, e.g. {"*.service", "*.rpc"} gives
    // "*.service,*.rpc"; the default set above guarantees at least one entry.
    String mapping = sb.substring(0, sb.length() - 1);
    log.info("Mapping is '" + mapping + "'");
    context.addServlet(servletName, mapping, servletClass);
    context.addHandler(new ResourceHandler());
    server.start();
  }

  public void destroy() throws Exception {
    if (server != null) {
      server.stop();
    }
  }

  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  public void setContextName(String contextName) {
    this.contextName = contextName;
  }

  public void setMappings(String[] mappings) {
    this.mappings = mappings;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setServer(Server server) {
    this.server = server;
  }

  public void setServletClass(String servletClass) {
    this.servletClass = servletClass;
  }

  public void setServletName(String servletName) {
    this.servletName = servletName;
  }

}
