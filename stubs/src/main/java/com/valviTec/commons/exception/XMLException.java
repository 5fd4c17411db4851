/*
 * Stand-in for the maker's own commons library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.commons.exception;

/**
 * An XML document could not be built, parsed or written.
 */
public class XMLException extends BNException {
	private static final long serialVersionUID = 1L;

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
