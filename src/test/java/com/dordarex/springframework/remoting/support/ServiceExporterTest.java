/*
 * Starts the example context with its exporter's port passed in a system property and calls the
 * exported Hello bean over HTTP invoker; the static helpers are also used by
 * CopyOfServiceExporterTest.
 */
package com.dordarex.springframework.remoting.support;

import static org.junit.Assert.assertEquals;

import example.Hello;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public class ServiceExporterTest {

	private ClassPathXmlApplicationContext context;

	static boolean isFree(int port) {
		try {
			new ServerSocket(port).close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed so the caller can bind it.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	static Hello client(String url) throws Exception {
		HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		factory.setServiceUrl(url);
		factory.setServiceInterface(Hello.class);
		factory.afterPropertiesSet();
		return (Hello) factory.getObject();
	}

	/** Starts the README's example context, whose exporter listens on the given port. */
	static ClassPathXmlApplicationContext exampleContext(int port) {
		// The property only needs to exist while the context is built, since it is cleared right
		// after.
		System.setProperty("hello.port", String.valueOf(port));
		try {
			return new ClassPathXmlApplicationContext("example/hello-context.xml");
		}
		finally {
			System.clearProperty("hello.port");
		}
	}

	@After
	public void closeContext() {
		context.close();
	}

	@Test
	public void exportedBeanAnswersOverHttp() throws Exception {
		context = exampleContext(freePort());
		Hello hello = (Hello) context.getBean("helloClient");

		assertEquals("Hello Ann", hello.sayHello("Ann"));
		assertEquals("Hello Bob", hello.sayHello("Bob"));
	}

	@Test
	public void portUnder1024IsMovedUpBy10000() throws Exception {
		int port = 10000;
		while (!isFree(port)) {
			port++;
		}
		// Given a port under 1024 the exporter listens 10000 higher: if 10000 is free, 0 is passed
		// and the client calls 10000; if 10005 is the first free one, 5 is passed.
		context = exampleContext(port - 10000);

		assertEquals("Hello Ann", client("http://localhost:" + port + "/export/hello.service").sayHello("Ann"));
	}

}
