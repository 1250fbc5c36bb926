/*
 * Joins Spring's factory bean contract with the context and bean-name callbacks the mock factories
 * need.
 */
package com.dordarex.springframework.scripting;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContextAware;

public interface ScriptedMockFactoryBean extends ApplicationContextAware, BeanNameAware, FactoryBean {

}
