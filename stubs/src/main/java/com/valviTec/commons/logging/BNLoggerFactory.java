/*
 * Stand-in for the maker's own commons library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.commons.logging;

import java.util.logging.Logger;

/**
 * Hands out loggers backed by java.util.logging, one per class name.
 */
public final class BNLoggerFactory {
	private BNLoggerFactory() {
	}

	public static BNLogger getLogger(Class<?> clazz) {
		return new BNLogger(Logger.getLogger(clazz.getName()));
	}
}
