/*
 * Checks that CopyOfServiceExporter, given an application context and several URL mappings, serves
 * that context's Hello bean over HTTP invoker under each mapping.
 */
package com.dordarex.springframework.remoting.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class CopyOfServiceExporterTest {

	@Test
	public void everyMappingReachesTheExportedBean() throws Exception {
		// The example context gets a port of its own so its exporter does not clash with the one
		// tested here.
		ClassPathXmlApplicationContext context = ServiceExporterTest.exampleContext(ServiceExporterTest.freePort());
		int port = ServiceExporterTest.freePort();
		CopyOfServiceExporter exporter = new CopyOfServiceExporter();
		exporter.setPort(port);
		exporter.setMappings(new String[] { "*.service", "/remote/*" });
		exporter.setApplicationContext(context);
		try {
			exporter.afterPropertiesSet();

			String url = "http://localhost:" + port + "/export/";
			assertEquals("Hello Ann", ServiceExporterTest.client(url + "hello.service").sayHello("Ann"));
			assertEquals("Hello Bob", ServiceExporterTest.client(url + "remote/hello.service").sayHello("Bob"));
		}
		finally {
			// Destroying in finally frees the port even when an assertion fails.
			exporter.destroy();
			context.close();
		}
	}

}
