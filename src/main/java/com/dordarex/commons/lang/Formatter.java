package com.dordarex.commons.lang;

/**
 * Turns an object into the text that is logged for it. Implementations are handed in by the
 * library's callers, keyed by class or interface name.
 */
public interface Formatter {

	String format(Object obj);

}
