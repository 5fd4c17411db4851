/*
 * Stand-in for the maker's own commons library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.commons.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging: debug is FINE, warn is WARNING, error and fatal are SEVERE. A
 * Throwable given as the message is logged with its stack trace.
 */
public final class BNLogger {
	private final Logger logger;

	BNLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public boolean isWarnEnabled() {
		return logger.isLoggable(Level.WARNING);
	}

	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}

	public boolean isFatalEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}

	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void warn(Object message) {
		log(Level.WARNING, message, null);
	}

	public void error(Object message) {
		log(Level.SEVERE, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	public void fatal(Object message) {
		log(Level.SEVERE, message, null);
	}

	public void fatal(Object message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	private void log(Level level, Object message, Throwable t) {
		if (null == t && message instanceof Throwable) {
			t = (Throwable) message;
		}
		logger.logp(level, logger.getName(), null, String.valueOf(message), t);
	}
}
