/*
 * Wraps the SLF4J logger for the given class in the module's Logger.
 */
package com.beldenia.redline.logger;

public class LoggerFactory {

	public static Logger getLogger(Class<?> type) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(type));
	}
}
