package com.dordarex.springframework.beans.factory.config;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Extends PropertyPlaceholderConfigurer by optionally trimming property values.
 */
public class ConfigurablePropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

	private boolean trimPropertyValue;

	/**
	 * @param trimPropertyValue
	 *          whether property values are trimmed
	 */
	public void setTrimPropertyValue(boolean trimPropertyValue) {
		this.trimPropertyValue = trimPropertyValue;
	}

	protected String convertPropertyValue(String value) {
		if (trimPropertyValue) {
			// Applies only when enabled, since the default is false. Null passes through
			// unchanged. For example, " 8080 " becomes "8080".
			value = value != null ? value.trim() : value;
		}
		return value;
	}

}
