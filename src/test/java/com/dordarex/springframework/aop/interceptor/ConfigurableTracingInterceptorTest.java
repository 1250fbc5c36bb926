/*
 * Checks the entry and exit lines of ConfigurableTracingInterceptor and its Struts subclass by
 * calling an outer proxy whose target calls an inner proxy, both advised by one interceptor. Inner
 * lines carry more leading spaces, and the level must be back at zero once a call ends, even by an
 * exception.
 */
package com.dordarex.springframework.aop.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.After;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class ConfigurableTracingInterceptorTest {

	private static final String PREFIX = "ConfigurableTracingInterceptorTest.";

	private final LogCapture log = new LogCapture(ConfigurableTracingInterceptor.class);

	public interface Inner {
		String work(boolean fail);
	}

	public interface Outer {
		String run(boolean fail);
	}

	@After
	public void stopCapture() {
		log.close();
	}

	/**
	 * Sharing one interceptor lets the inner call see the level raised by the outer one.
	 */
	private Outer proxies(MethodInterceptor interceptor) {
		ProxyFactory innerFactory = new ProxyFactory(new Inner() {
			public String work(boolean fail) {
				if (fail) {
					throw new IllegalStateException("failed");
				}
				return "done";
			}
		});
		innerFactory.addAdvice(interceptor);
		final Inner inner = (Inner) innerFactory.getProxy();
		ProxyFactory outerFactory = new ProxyFactory(new Outer() {
			public String run(boolean fail) {
				return inner.work(fail);
			}
		});
		outerFactory.addAdvice(interceptor);
		return (Outer) outerFactory.getProxy();
	}

	@Test
	public void nestedCallsAreIndentedByLevel() {
		assertEquals("done", proxies(new ConfigurableTracingInterceptor()).run(false));

		// Default step 2: the outer line has one space before the marker, the inner one 1 + 2 = 3.
		assertEquals(Arrays.asList(
				" --> " + PREFIX + "Outer.run",
				"   --> " + PREFIX + "Inner.work",
				"   <-- " + PREFIX + "Inner.work",
				" <-- " + PREFIX + "Outer.run"), log.messages());
	}

	@Test
	public void strutsActionTracingTakesStepAndMarksAndRestoresLevelAfterThrow() {
		StrutsActionTracingInterceptor interceptor = new StrutsActionTracingInterceptor(">> ", "<< ");
		interceptor.setStep(4);
		try {
			proxies(interceptor).run(true);
			fail();
		}
		catch (IllegalStateException expected) {
		}

		// The exception escaped both proxies, yet the level, read through a static method rather
		// than this instance, is back at 0.
		assertEquals(0, ConfigurableTracingInterceptor.getLevel());
		assertEquals(Arrays.asList(
				" >> " + PREFIX + "Outer.run",
				"     >> " + PREFIX + "Inner.work",
				"     << " + PREFIX + "Inner.work",
				" << " + PREFIX + "Outer.run"), log.messages());
	}

}
