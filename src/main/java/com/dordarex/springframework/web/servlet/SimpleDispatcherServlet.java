package com.dordarex.springframework.web.servlet;

import org.springframework.beans.BeansException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Dispatcher servlet that uses the parent web application context
 * instead of creating its own.
 */
public class SimpleDispatcherServlet extends DispatcherServlet {

	private static final long serialVersionUID = -373888076624170434L;

	
	@Override
	protected WebApplicationContext createWebApplicationContext(
			WebApplicationContext parent) throws BeansException {
		return parent;
	}


	

}
