/*
 * Builds a Greeter mock from an init script in BeanShell and in Groovy and checks its answers. It
 * then sends a redefinition of sayHello to the mock's remote port, waits until the mock answers
 * with it, and checks that resetEnv brings back the init script's answer.
 */
package com.dordarex.springframework.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ScriptedMockFactoryBeanTest {

	/**
	 * The language name is appended, giving greeter.bsh or greeter.groovy.
	 */
	private static final String SCRIPTS = "com/dordarex/springframework/scripting/greeter.";

	/** A port that is free, with the one after it free too. */
	private static int freePorts() throws IOException {
		// Keeps the first port bound while trying the next one, and starts again from a new port
		// when the next one is taken.
		while (true) {
			ServerSocket first = new ServerSocket(0);
			try {
				new ServerSocket(first.getLocalPort() + 1).close();
				return first.getLocalPort();
			}
			catch (IOException taken) {
			}
			finally {
				first.close();
			}
		}
	}

	/** Connects to the mock's remote hook, waiting a while for it to start listening. */
	private static Socket connect(int port) throws Exception {
		// Gives up after 51 refused attempts 100 ms apart, about five seconds.
		for (int tries = 0;; tries++) {
			try {
				return new Socket("localhost", port);
			}
			catch (IOException notYetListening) {
				if (tries == 50) {
					throw notYetListening;
				}
				Thread.sleep(100);
			}
		}
	}

	private void checkMock(AbstractScriptedMockFactoryBean factory, String language, int remotePort,
			String redefinition) throws Exception {
		factory.setServiceInterface(Greeter.class);
		factory.setInitScriptName(SCRIPTS + language);
		Greeter greeter = (Greeter) factory.getObject();

		assertEquals("Hello Ann", greeter.sayHello("Ann"));
		assertEquals("Hello Bob", greeter.sayHello("Bob"));
		assertNull(greeter.nothing());
		assertEquals(2, greeter.count(new String[] { "Ann", "Bob" }));
		assertFalse(greeter.same("Ann", "Ann"));
		try {
			greeter.refuse("closed");
			fail();
		}
		catch (IOException e) {
			assertEquals("refused: closed", e.getMessage());
		}

		Socket remote = connect(remotePort);
		remote.getOutputStream().write((redefinition + "\n").getBytes("UTF-8"));
		// The redefinition takes effect asynchronously, so sayHello is polled for up to 50 tries
		// before the final check.
		for (int tries = 0; tries < 50 && !"Hi Ann".equals(greeter.sayHello("Ann")); tries++) {
			Thread.sleep(100);
		}
		remote.close();
		assertEquals("Hi Ann", greeter.sayHello("Ann"));

		// Discards the redefinition; the init script's answer must come back.
		factory.resetEnv();
		assertEquals("Hello Ann", greeter.sayHello("Ann"));
	}

	@Test
	public void beanShellMockAnswersFromInitScript() throws Exception {
		BeanShellMockBeanFactory factory = new BeanShellMockBeanFactory();
		int port = freePorts();
		factory.setPort(port);

		// BeanShell's session server listens on the port after the given one
		checkMock(factory, "bsh", port + 1, "sayHello_String(String name) { return \"Hi \" + name; }");
	}

	@Test
	public void groovyMockAnswersFromInitScript() throws Exception {
		GroovylMockBeanFactory factory = new GroovylMockBeanFactory();
		int port = freePorts();
		factory.setPort(port);

		// Groovy's remote hook listens on the given port itself.
		checkMock(factory, "groovy", port, "sayHello_String = { String name -> \"Hi \" + name }");
	}

}
