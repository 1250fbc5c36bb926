package com.dordarex.springframework.aop.interceptor;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tracing interceptor that can be configured 
 * to enhance readability of the logs.
 */
public class ConfigurableTracingInterceptor implements MethodInterceptor {

	protected static final String DEFAULT_END = "<-- ";
	protected static final String DEFAULT_START = "--> ";
	protected static final int DEFAULT_STEP = 2;

	/**
	 * The nesting depth in spaces, kept per thread. It is static, so every instance on a thread
	 * adds its own step to the same level.
	 */
	private static ThreadLocal level = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new Integer(0);
		}
	};

	private static final Log log = LogFactory.getLog(
		ConfigurableTracingInterceptor.class);

	private String end;
	private String start;
	private int step;

	public static int getLevel() {
		return ((Integer)level.get()).intValue();
	}

	protected static void decreaseLevel(int step) {
		int newLevel = getLevel() - step;
		level.set(new Integer(newLevel));
	}

	protected static void increaseLevel(int step) {
		int newLevel = getLevel() + step;
		level.set(new Integer(newLevel));
	}

	/**
	 * The defaults are a step of 2, "--> " on entry and "<-- " on exit.
	 */
	public ConfigurableTracingInterceptor() {
		this(DEFAULT_STEP, DEFAULT_START, DEFAULT_END);
	}

	public ConfigurableTracingInterceptor(int step) {
		this(step, DEFAULT_START, DEFAULT_END);
	}

	public ConfigurableTracingInterceptor(int step, String start, String end) {
		this.step = step;
		this.start = start;
		this.end = end;
	}

	public ConfigurableTracingInterceptor(String start, String end) {
		this(DEFAULT_STEP, start, end);
	}

	/**
	 * Returns the string that is printed before the method name upon
	 * exiting it.
	 */
	public String getEnd() {
		return end;
	}

	/**
	 * Returns the string that is printed before the method name upon
	 * entrance to it.
	 */
	public String getStart() {
		return start;
	}

	public int getStep() {
		return step;
	}

	/**
	 * The level is raised for the nested call and lowered in finally, so it returns to its earlier
	 * value even when the call throws.
	 */
	public Object invoke(MethodInvocation invocation) throws Throwable {
		String className = getClassName(invocation);
		String methodName = getMethodName(invocation);

		StringBuffer startstr = new StringBuffer().append(indent()).append(start)
			.append(className).append(".")
			.append(methodName);
		// Entry is logged before the level rises, so entry and exit lines of one call share the
		// same indentation.
		log.info(startstr);

		increaseLevel(step);

		Object result = null;
		try {
			result = invocation.proceed();
		} finally {
			// The level is lowered before the exit line is built, so that line lines up with its
			// entry line.
			decreaseLevel(step);

			StringBuffer endstr = new StringBuffer().append(indent()).append(end)
				.append(className).append(".")
				.append(methodName);
			log.info(endstr);
		}
		return result;
	}

	/**
	 * Sets the string that is to precede the method name upon exiting
	 * it. Default value is <code>DEFAULT_END</code>.
	 * 
	 * @param end String
	 */
	public void setEnd(String end) {
		this.end = end;
	}

	/**
	 * Sets the string that is to precede the method name upon entering it.
	 * Default value is <code>DEFAULT_START</code>.
	 * 
	 * @param start String
	 */
	public void setStart(String start) {
		this.start = start;
	}

	/**
	 * Sets the number of the spaces to indent the method name at each
	 * logging level. Default value is <code>DEFAULT_STEP</code>.
	 * 
	 * @param step int
	 */
	public void setStep(int step) {
		this.step = step;
	}

	protected String getClassName(MethodInvocation invocation) {
		String className = invocation.getMethod().getDeclaringClass()
			.getName();

		// Strip the package name from the class name.
		className = ClassUtils.getShortClassName(className);

		return className;
	}

	protected String getMethodName(MethodInvocation invocation) {
		String methodName = invocation.getMethod().getName();
		return methodName;
	}

	/**
	 * Returns level + 1 spaces. With step 2, a call nested two deep is at level 4 and gets 5
	 * spaces, as in "     --> Foo.bar".
	 */
	protected char[] indent() {
		char[] chars = new char[getLevel() + 1];

		for (int i = 0; i < chars.length; i++)
			chars[i] = ' ';

		return chars;
	}

}
