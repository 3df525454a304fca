package com.beldenia.redline.logger;

/**
 * The module's logger; hands each call on to SLF4J.
 */
public class Logger {

	private final org.slf4j.Logger logger;

	Logger(org.slf4j.Logger logger) {
		this.logger = logger;
	}

	public void error(String message) {
		logger.error(message);
	}

	/**
	 * A Throwable argument is logged as the exception, any other value fills the message's {}.
	 */
	public void error(String message, Object argument) {
		logger.error(message, argument);
	}

	public void debug(String message) {
		logger.debug(message);
	}
}
