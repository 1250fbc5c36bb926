/*
 * Checks that ExceptionTracingInterceptor logs the method a failure came from and lets the same
 * exception reach the caller.
 */
package com.dordarex.springframework.aop.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class ExceptionTracingInterceptorTest {

	private final LogCapture log = new LogCapture(ExceptionTracingInterceptor.class);

	public interface Store {
		void put(Exception failure) throws Exception;
	}

	@After
	public void stopCapture() {
		log.close();
	}

	/**
	 * Sends the failure through a proxy whose target throws it, and fails unless the caller
	 * receives that very instance.
	 */
	private void putThroughProxy(ExceptionTracingInterceptor advice, Exception failure) {
		ProxyFactory factory = new ProxyFactory(new Store() {
			public void put(Exception failure) throws Exception {
				throw failure;
			}
		});
		factory.addAdvice(advice);
		try {
			((Store) factory.getProxy()).put(failure);
			fail();
		}
		catch (Exception e) {
			assertSame(failure, e);
		}
	}

	@Test
	public void logsThrowingMethodWithStackAndRethrows() {
		IOException failure = new IOException("disk full");

		putThroughProxy(new ExceptionTracingInterceptor(), failure);

		// With stack printing on, the message is the method, an arrow and the exception's text,
		// and the record carries the exception.
		assertEquals(Arrays.asList("ExceptionTracingInterceptorTest.Store.put => java.io.IOException: disk full"),
				log.messages());
		assertSame(failure, log.records.get(0).getThrown());
	}

	@Test
	public void withoutStackOrMessageOnlyTheMethodIsLogged() {
		ExceptionTracingInterceptor advice = new ExceptionTracingInterceptor();
		advice.setPrintStack(false);

		putThroughProxy(advice, new IllegalStateException());

		// With stack printing off and an exception without a message, only the method name is
		// logged and the record carries no exception.
		assertEquals(Arrays.asList("ExceptionTracingInterceptorTest.Store.put"), log.messages());
		assertNull(log.records.get(0).getThrown());
	}

}
