/*
 * Checks that StrutsActionForwardTracingInterceptor logs the interface, forward name and path of a
 * returned ActionForward.
 */
package com.dordarex.springframework.aop.interceptor;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.struts.action.ActionForward;
import org.junit.After;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class StrutsActionForwardTracingInterceptorTest {

	private final LogCapture log = new LogCapture(StrutsActionForwardTracingInterceptor.class);

	public interface Navigator {
		ActionForward next(String name);
	}

	@After
	public void stopCapture() {
		log.close();
	}

	@Test
	public void logsWhereAnActionForwards() {
		ProxyFactory factory = new ProxyFactory(new Navigator() {
			public ActionForward next(String name) {
				// A null name gives a null forward, to test the no-forward case.
				return name == null ? null : new ActionForward(name, "/" + name + ".jsp", false);
			}
		});
		factory.addAdvice(new StrutsActionForwardTracingInterceptor());
		Navigator navigator = (Navigator) factory.getProxy();

		navigator.next("success");
		navigator.next(null);

		// One line per forward as type, name in brackets, then path; the call returning null adds
		// nothing.
		assertEquals(Arrays.asList("StrutsActionForwardTracingInterceptorTest.Navigator [success] /success.jsp"),
				log.messages());
	}

}
