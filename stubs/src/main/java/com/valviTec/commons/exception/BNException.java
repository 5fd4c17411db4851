/*
 * Stand-in for the maker's own commons library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.commons.exception;

/**
 * Root of the checked exceptions of the commons library and of filterbuilder.
 */
public class BNException extends Exception {
	private static final long serialVersionUID = 1L;

	public BNException(String message) {
		super(message);
	}

	public BNException(String message, Throwable cause) {
		super(message, cause);
	}
}
