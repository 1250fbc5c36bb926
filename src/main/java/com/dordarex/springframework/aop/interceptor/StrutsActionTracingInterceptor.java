/*
 * Entry and exit tracing inherited from ConfigurableTracingInterceptor. The class is shown as the
 * short name of the intercepted method's declaring class, e.g. com.example.LoginAction becomes
 * LoginAction. The constructors pass on the step and the start and end markers, using the defaults
 * for any left out.
 */
package com.dordarex.springframework.aop.interceptor;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.ClassUtils;

public class StrutsActionTracingInterceptor extends ConfigurableTracingInterceptor {

	public StrutsActionTracingInterceptor() {
		this(DEFAULT_STEP, DEFAULT_START, DEFAULT_END);
	}

	public StrutsActionTracingInterceptor(int step, String start, String end) {
		super(step, start, end);
	}

	public StrutsActionTracingInterceptor(String start, String end) {
		this(DEFAULT_STEP, start, end);
	}
	
	@Override
	protected String getClassName(MethodInvocation invocation) {
		
		Class targetClass = invocation.getMethod().getDeclaringClass();
		String className = targetClass.getName();

		// Strip the package name from the class name.
		className = ClassUtils.getShortClassName(className);

		return className;
	}

}
