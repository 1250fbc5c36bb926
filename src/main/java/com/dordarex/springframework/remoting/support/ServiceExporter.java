/*
 * Publishes one servlet backed by the Spring application context inside an embedded Jetty server.
 * Spring injects the context and properties, then calls afterPropertiesSet. That method fills in
 * defaults (SimpleDispatcherServlet, name serviceExporter, mapping *.service, context export, port
 * 7070) and adds a listener on the port unless one exists. It then stores a wrapper of the
 * application context as the Jetty context's root web application context, registers the servlet
 * and starts the server; destroy stops the server if one is set.
 */
package com.dordarex.springframework.remoting.support;

import com.dordarex.springframework.web.context.support.WebApplicationContextWrapper;
import com.dordarex.springframework.web.servlet.SimpleDispatcherServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.http.HttpListener;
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
public class ServiceExporter implements ApplicationContextAware, InitializingBean, DisposableBean {

  private final static Log log = LogFactory.getLog(ServiceExporter.class);

  private ApplicationContext applicationContext;

  private String contextName;

  private String mapping;

  private int port = 7070;

  private Server server;

  private String servletClass;

  private String servletName;

  public ServiceExporter() {
  }

  public void afterPropertiesSet() throws Exception {
    if (servletClass == null || servletClass.length() == 0) {
      setServletClass(SimpleDispatcherServlet.class.getName());
    }
    if (servletName == null || servletName.length() == 0) {
      setServletName("serviceExporter");
    }
    if (mapping == null || mapping.length() == 0) {
      setMapping("*.service");
    }
    if (contextName == null || contextName.length() == 0) {
      setContextName("export");
    }
    // Ports under 1024 are raised by 10000, so 80 becomes 10080.
    if (port < 1024) {
      setPort(port + 10000);
    }
    // A server given through setServer may be shared with other exporters; otherwise each exporter
    // creates and starts its own.
    if (server == null) {
      setServer(new Server());
    }
    boolean listenerOnPortAlreadyAdded = false;
    // The existing listeners are scanned so that a shared server does not get a second listener on
    // the same port.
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
    // Only the first exporter on this context stores its wrapper, so a later exporter sharing the
    // server and context name leaves the earlier application context in place.
    if (context.getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE) == null) {
      WebApplicationContextWrapper contextWrapper = new WebApplicationContextWrapper(applicationContext, context.getServletContext());
      context.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, contextWrapper);
    }
    log.info("Mapping is '" + mapping + "'");
    // The mapping is a single servlet path spec such as "*.service", passed unchanged to Jetty.
    context.addServlet(servletName, mapping, servletClass);
    server.start();
  }

  public void destroy() throws Exception {
    // Stops the server whether it was created in afterPropertiesSet or injected.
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

  public void setMapping(String mapping) {
    this.mapping = mapping;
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
