/*
 * This throws advice logs at error level the short declaring class name and method name of a call
 * that threw, as ClassName.method. When the throwable has a message, the exception class and
 * message are added after " => ". With a null message only the method is named. printStack, true
 * by default, decides whether the throwable is passed to the logger so its stack trace is printed.
 * The advice only logs, and the exception still reaches the caller.
 */
package com.dordarex.springframework.aop.interceptor;

import java.lang.reflect.Method;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.ThrowsAdvice;

public class ExceptionTracingInterceptor implements ThrowsAdvice {

	private static final Log log = LogFactory.getLog(
			ExceptionTracingInterceptor.class);
	
	private boolean printStack = true;
	
	public void afterThrowing(Method method, Object[] args, Object target, Throwable throwable) {
		String className = getClassName(method, target);
		String methodName = getMethodName(method ,args, target);

		StringBuffer error = new StringBuffer().append(className).append(".")
				.append(methodName);
		
		String message = throwable.getMessage();
		
		if( message != null ) {
			error.append(" => ").append(throwable.getClass().getName())
				.append(": ").append(message);
		}
		
		if(printStack) {
			log.error(error, throwable);
		}
		else {
			log.error(error);
		}
		
	}

	protected String getClassName(Method method, Object target) {
		String className = method.getDeclaringClass().getName();

		// Strip the package name from the class name.
		className = ClassUtils.getShortClassName(className);

		return className;
	}

	protected String getMethodName(Method method, Object[] args, Object target) {
		String methodName = method.getName();
		return methodName;
	}

	public boolean isPrintStack() {
		return printStack;
	}

	public void setPrintStack(boolean printStack) {
		this.printStack = printStack;
	}
	
	
}
