/*
 * Presents a plain application context as a web application context. Bean lookups, messages,
 * resources, events, display name, startup date and parents are all passed unchanged to the
 * wrapped context, so the wrapper answers exactly as that context does. Only two answers come from
 * here: getServletContext returns the servlet context given to the constructor, and getTheme asks
 * a theme source resolved once from the wrapped context at construction. All three fields are
 * final and set only in the constructor.
 */
package com.dordarex.springframework.web.context.support;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.core.io.Resource;
import org.springframework.ui.context.Theme;
import org.springframework.ui.context.ThemeSource;
import org.springframework.ui.context.support.UiApplicationContextUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * Web application context that hands every call on to a plain application context, so that a
 * dispatcher servlet in an embedded servlet container finds the application's own beans.
 */
public class WebApplicationContextWrapper implements WebApplicationContext {

	/**
	 * Context that answers every bean, message, resource and event call; the wrapper adds no beans
	 * of its own.
	 */
	private final ApplicationContext applicationContext;

	/**
	 * Returned as is by getServletContext; the wrapped context is never given it, so it plays no
	 * part in bean or resource lookups.
	 */
	private final ServletContext servletContext;

	private final ThemeSource themeSource;

	public WebApplicationContextWrapper(ApplicationContext applicationContext, ServletContext servletContext) {
		this.applicationContext = applicationContext;
		this.servletContext = servletContext;
		// Resolved once here from the wrapped context and kept, so the lookup is not repeated on
		// each getTheme call.
		this.themeSource = UiApplicationContextUtils.initThemeSource(applicationContext);
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public Theme getTheme(String themeName) {
		return themeSource.getTheme(themeName);
	}

	/**
	 * Reports the wrapped context's parent, not the wrapped context itself, so the wrapper sits
	 * beside it in the hierarchy rather than below it.
	 */
	public ApplicationContext getParent() {
		return applicationContext.getParent();
	}

	public String getDisplayName() {
		return applicationContext.getDisplayName();
	}

	public long getStartupDate() {
		return applicationContext.getStartupDate();
	}

	/**
	 * Events reach the listeners registered in the wrapped context; the wrapper keeps no listeners
	 * of its own.
	 */
	public void publishEvent(ApplicationEvent event) {
		applicationContext.publishEvent(event);
	}

	public boolean containsBeanDefinition(String beanName) {
		return applicationContext.containsBeanDefinition(beanName);
	}

	public int getBeanDefinitionCount() {
		return applicationContext.getBeanDefinitionCount();
	}

	public String[] getBeanDefinitionNames() {
		return applicationContext.getBeanDefinitionNames();
	}

	public String[] getBeanDefinitionNames(Class type) {
		return applicationContext.getBeanDefinitionNames(type);
	}

	public String[] getBeanNamesForType(Class type) {
		return applicationContext.getBeanNamesForType(type);
	}

	public String[] getBeanNamesForType(Class type, boolean includePrototypes, boolean includeFactoryBeans) {
		return applicationContext.getBeanNamesForType(type, includePrototypes, includeFactoryBeans);
	}

	public Map getBeansOfType(Class type) throws BeansException {
		return applicationContext.getBeansOfType(type);
	}

	public Map getBeansOfType(Class type, boolean includePrototypes, boolean includeFactoryBeans)
			throws BeansException {
		return applicationContext.getBeansOfType(type, includePrototypes, includeFactoryBeans);
	}

	public Object getBean(String name) throws BeansException {
		return applicationContext.getBean(name);
	}

	public Object getBean(String name, Class requiredType) throws BeansException {
		return applicationContext.getBean(name, requiredType);
	}

	public boolean containsBean(String name) {
		return applicationContext.containsBean(name);
	}

	public boolean isSingleton(String name) {
		return applicationContext.isSingleton(name);
	}

	public Class getType(String name) {
		return applicationContext.getType(name);
	}

	public String[] getAliases(String name) {
		return applicationContext.getAliases(name);
	}

	public BeanFactory getParentBeanFactory() {
		return applicationContext.getParentBeanFactory();
	}

	/**
	 * Local here means local to the wrapped context, since the wrapper has no bean factory of its
	 * own.
	 */
	public boolean containsLocalBean(String name) {
		return applicationContext.containsLocalBean(name);
	}

	public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
		return applicationContext.getMessage(code, args, defaultMessage, locale);
	}

	public String getMessage(String code, Object[] args, Locale locale) {
		return applicationContext.getMessage(code, args, locale);
	}

	public String getMessage(MessageSourceResolvable resolvable, Locale locale) {
		return applicationContext.getMessage(resolvable, locale);
	}

	/**
	 * Patterns are resolved by the wrapped context's own loader; the servlet context held here
	 * plays no part.
	 */
	public Resource[] getResources(String locationPattern) throws IOException {
		return applicationContext.getResources(locationPattern);
	}

	public Resource getResource(String location) {
		return applicationContext.getResource(location);
	}

}
