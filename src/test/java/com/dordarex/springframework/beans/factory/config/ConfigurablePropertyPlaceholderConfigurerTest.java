/*
 * Checks that the configurer trims the resolved value of the port placeholder when trimming is on
 * and keeps its spaces when it is off.
 */
package com.dordarex.springframework.beans.factory.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

public class ConfigurablePropertyPlaceholderConfigurerTest {

	private static final String CONTEXT = "com/dordarex/springframework/beans/factory/config/placeholder-context.xml";

	@Test
	public void placeholderValueIsTrimmedWhenTrimmingIsOn() {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT);

		assertEquals("8080", context.getBean("port"));
		context.close();
	}

	@Test
	public void placeholderValueIsKeptWhenTrimmingIsOff() {
		// A plain XmlBeanFactory does not run bean factory post-processors by itself, so the
		// configurer is fetched, changed and applied by hand.
		XmlBeanFactory factory = new XmlBeanFactory(new ClassPathResource(CONTEXT));
		ConfigurablePropertyPlaceholderConfigurer configurer =
				(ConfigurablePropertyPlaceholderConfigurer) factory.getBean("configurer");
		configurer.setTrimPropertyValue(false);
		configurer.postProcessBeanFactory(factory);

		assertEquals(" 8080 ", factory.getBean("port"));
	}

}
