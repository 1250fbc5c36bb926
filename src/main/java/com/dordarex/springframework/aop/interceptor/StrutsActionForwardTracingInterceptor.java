/*
 * After-returning advice that logs at info level the short declaring class name, the returned
 * forward's name in brackets, and its path, e.g. LoginAction [success] /home.jsp. A null result
 * logs nothing.
 */
package com.dordarex.springframework.aop.interceptor;

import java.lang.reflect.Method;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;
import org.springframework.aop.AfterReturningAdvice;

public class StrutsActionForwardTracingInterceptor implements AfterReturningAdvice {
	
	private static final Log log = LogFactory.getLog(
			StrutsActionForwardTracingInterceptor.class);
	
	public void afterReturning(Object result, Method method, Object[] args, Object target) throws Throwable {
		
		String className = getClassName(method, target);

		// The advised methods must return an ActionForward or null, because this cast accepts
		// nothing else.
		ActionForward actionForward = (ActionForward)result;
		
		if( actionForward != null ) {
			StringBuffer forward = new StringBuffer().append(className)
				.append(" [").append(actionForward.getName()).append("] ")
				.append(actionForward.getPath());
			
			log.info(forward);
			
		}
		
	}

	protected String getClassName(Method method, Object target) {
		String className = method.getDeclaringClass().getName();

		// Strip the package name from the class name.
		className = ClassUtils.getShortClassName(className);

		return className;
	}

}
