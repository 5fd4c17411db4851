/*
 * Stand-in for the maker's own commons library, which no registry serves: only the members
 * filterbuilder calls, written from their callers.
 */
package com.valviTec.commons.exception;

/**
 * A parser could not be set up or could not read its input.
 */
public class XMLParseException extends XMLException {
	private static final long serialVersionUID = 1L;

	public XMLParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
