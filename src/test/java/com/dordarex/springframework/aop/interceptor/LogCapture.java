/*
 * Collects, as a java.util.logging handler, every record logged under one class's logger, for
 * tests to read back; close detaches it.
 */
package com.dordarex.springframework.aop.interceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Records what a class logs through commons-logging, which hands on to java.util.logging here.
 */
class LogCapture extends Handler {

	final List<LogRecord> records = new ArrayList<LogRecord>();

	/**
	 * Held so the logger, and the handler added to it, stay reachable for as long as this capture
	 * is.
	 */
	private final Logger logger;

	LogCapture(Class type) {
		logger = Logger.getLogger(type.getName());
		logger.addHandler(this);
	}

	List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for (LogRecord record : records) {
			messages.add(record.getMessage());
		}
		return messages;
	}

	public synchronized void publish(LogRecord record) {
		records.add(record);
	}

	public void flush() {
	}

	public void close() {
		logger.removeHandler(this);
	}

}
