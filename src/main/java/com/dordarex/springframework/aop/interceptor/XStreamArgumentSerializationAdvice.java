/*
 * Serializes each argument of an intercepted call to XML with XStream, one document per argument,
 * each followed by the platform line separator. The parent class then writes the result to a file.
 */
package com.dordarex.springframework.aop.interceptor;

import com.thoughtworks.xstream.XStream;

import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

public class XStreamArgumentSerializationAdvice extends ArgumentSerializationAdvice 
		implements InitializingBean {
	
	protected Map<String, String> aliases;
	
	protected XStream xstream = new XStream();

	/**
	 * Each entry maps an alias to a fully qualified class name. aliases must be set before this
	 * runs, and a class name that cannot be loaded makes initialization fail.
	 */
	public void afterPropertiesSet() throws Exception {
		for(Map.Entry<String,String> alias : aliases.entrySet()) {
			xstream.alias(alias.getKey(), Class.forName(alias.getValue()));
		}
	}
	
	@Override
	protected String creteTextContent(Object[] args, String id) throws Exception {

		StringBuilder sb = new StringBuilder();
		
		for (Object object : args) {
			sb.append(xstream.toXML(object)).append(NEW_LINE);
		}
		
		return sb.toString();
		
	}
	
	public void setAliases(Map<String, String> aliases) {
		this.aliases = aliases;
	}

}
