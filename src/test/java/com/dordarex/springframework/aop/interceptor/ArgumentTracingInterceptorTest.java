/*
 * Checks what ArgumentTracingInterceptor logs for a proxied call: only calls to the configured
 * method, only the chosen argument indexes in ascending order, with arrays and maps expanded
 * element by element, and formatters picked by the argument's class name or by an interface its
 * proxy implements. Each test builds its proxy through proxy() and compares the messages
 * LogCapture collected, which is detached after each test.
 */
package com.dordarex.springframework.aop.interceptor;

import static org.junit.Assert.assertEquals;

import com.dordarex.commons.lang.Formatter;

import example.Hello;
import example.HelloImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class ArgumentTracingInterceptorTest {

	/**
	 * Expected messages use the platform line separator, as the interceptor's output does.
	 */
	private static final String NL = System.getProperty("line.separator");

	private final LogCapture log = new LogCapture(ArgumentTracingInterceptor.class);

	public interface Repository {
		void save(Object item, int count, Object extra);

		void find(Object item);
	}

	@After
	public void stopCapture() {
		log.close();
	}

	private Repository proxy(Integer[] tracedArgs, Map<String, Formatter> formatters) throws Exception {
		ArgumentTracingInterceptor interceptor = new ArgumentTracingInterceptor();
		interceptor.setMethodName("save");
		interceptor.setTracedArgs(tracedArgs);
		interceptor.setFormatters(formatters);
		interceptor.afterPropertiesSet();
		ProxyFactory factory = new ProxyFactory(new Repository() {
			public void save(Object item, int count, Object extra) {
			}

			public void find(Object item) {
			}
		});
		factory.addAdvice(interceptor);
		return (Repository) factory.getProxy();
	}

	@Test
	public void logsChosenArgumentsOfMatchingMethodsInIndexOrder() throws Exception {
		// Indexes are given as 2 then 0, yet Arg 0 is logged first, and the int array comes out as
		// a list.
		Repository repository = proxy(new Integer[] { 2, 0 }, null);

		repository.save(new int[] { 4, 5 }, 3, Collections.singletonMap("k", "v"));
		// find is not the configured method, so it adds no message.
		repository.find("ignored");

		assertEquals(Arrays.asList("Arguments for method save:" + NL
				+ "Arg 0: Collection (java.util.ArrayList)" + NL + "[0] : 4" + NL + "[1] : 5" + NL + NL
				+ "Arg 2: Map (java.util.Collections$SingletonMap)" + NL + "key   [0] k" + NL + "value [0] v" + NL + NL),
				log.messages());
	}

	@Test
	public void formatterIsChosenByClassAndByProxiedInterface() throws Exception {
		Map<String, Formatter> formatters = new HashMap<String, Formatter>();
		formatters.put(String.class.getName(), obj -> "text " + obj);
		formatters.put(Hello.class.getName(), obj -> ((Hello) obj).sayHello("proxy"));
		// With no traced indexes set, all three arguments are logged; the int has no formatter and
		// appears as plain 1.
		Repository repository = proxy(null, formatters);
		// The proxy's runtime class is a generated one, so only the Hello interface name can
		// select its formatter.
		Hello helloProxy = (Hello) new ProxyFactory(new HelloImpl()).getProxy();

		repository.save("ann", 1, helloProxy);

		assertEquals(Arrays.asList("Arguments for method save:" + NL
				+ "Arg 0: text ann" + NL + "Arg 1: 1" + NL + "Arg 2: Hello proxy" + NL), log.messages());
	}

}
